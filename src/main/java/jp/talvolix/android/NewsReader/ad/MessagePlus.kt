/*
 * Plain mutable holder for one ad message's fields, all defaulting to empty or false; @JvmField
 * exposes them to Java as fields without accessors.
 */
package jp.talvolix.android.NewsReader.ad

class MessagePlus {
    var version = ""
    var status = ""
    @JvmField
    var adTitle = ""
    @JvmField
    var adAbstract = ""
    @JvmField
    var adThumbnail = ""
    @JvmField
    var adLink = ""
    @JvmField
    var adBody = ""
    @JvmField
    var adtype = ""
    @JvmField
    var isMessagePlus = false

    @Suppress("unused")
    companion object {
        @JvmField
        var AD_TYPE_MP = "AD_TYPE_MP"
        @JvmField
        var AD_TYPE_DP = "AD_TYPE_DP"
    }
}
