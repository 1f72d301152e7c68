/*
 * Holds one constant, the web address of an OPML document.
 */
package jp.talvolix.android.NewsReader.util

object OpmlValue {
    const val URL = "https://ipn.talvolix.co.jp/targa/opml/OPML_talvolix_android_v7.xml"
}
