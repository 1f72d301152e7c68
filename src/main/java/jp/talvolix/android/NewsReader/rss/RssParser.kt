/*
 * Turns an RSS string into Article objects, one per item element, each ranked by its position.
 * parseRss walks a pull parser over the document and hands each item start tag to addItem, which
 * reads child elements until isEndItemTag sees </item>. All three methods share mEventType, the
 * last event the parser returned. parseRss returns the mArticles field itself, so the next call on
 * the same instance clears the list a caller already holds.
 */
package jp.talvolix.android.NewsReader.rss

import android.util.Xml
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import jp.talvolix.android.NewsReader.model.Article
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class RssParser(private val mAppCategory: Int) {

    private val mArticles: ArrayList<Article>
    /**
     * Last parser event, shared by all three methods so that a next() inside addItem is seen by
     * the loop that called it.
     */
    private var mEventType: Int = 0

    init {
        mArticles = ArrayList()
    }

    /**
     * Fills one Article from an item's children, starting on the item start tag. On a parse or IO
     * error only this article is dropped and the error recorded; parseRss then reads on from
     * wherever the parser stopped.
     */
    private fun addItem(xmlPullParser: XmlPullParser, linkUrl: String?) {

        var item: Article? = Article()
        item!!.group = mAppCategory.toString()

        val crashlytics = FirebaseCrashlytics.getInstance()
        try {
            while (true) {
                if (isEndItemTag(xmlPullParser)) {
                    break
                }
                // A document that ends inside an item never reaches </item>: the item is dropped.
                if (mEventType == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("no </item>")
                if (mEventType != XmlPullParser.START_TAG) {
                    continue
                }

                val tagName = xmlPullParser.name.toString()

                // linkのあとにあるはずなので上書き
                if (linkUrl != null) {
                    // Set on every start tag, so an item attribute always wins over a link
                    // element; the link branch below is then skipped too.
                    item.link = linkUrl
                }

                // Each known tag advances one event and reads its text, so <title>Foo</title>
                // gives "Foo"; unknown tags are passed over.
                if (tagName == "title") {
                    mEventType = xmlPullParser.next()
                    item.title = xmlPullParser.text
                } else if (tagName == "link" && linkUrl == null) {
                    mEventType = xmlPullParser.next()
                    item.link = xmlPullParser.text
                } else if (tagName == "thumbnail") {
                    mEventType = xmlPullParser.next()
                    item.thumbnail = xmlPullParser.text
                } else if (tagName == "thumbnail_240") {
                    mEventType = xmlPullParser.next()
                    item.thumbnail_240 = xmlPullParser.text
                } else if (tagName == "description") {
                    mEventType = xmlPullParser.next()
                    item.description = xmlPullParser.text
                } else if (tagName == "subject") {
                    mEventType = xmlPullParser.next()
                    item.subject = xmlPullParser.text
                } else if (tagName == "creator") {
                    mEventType = xmlPullParser.next()
                    item.creator = xmlPullParser.text
                } else if (tagName == "encoded") {
                    mEventType = xmlPullParser.next()
                    item.encoded = xmlPullParser.text
                } else if (tagName == "date") {
                    mEventType = xmlPullParser.next()
                    item.date = xmlPullParser.text
                } else if (tagName == "category") {
                    mEventType = xmlPullParser.next()
                    item.category = xmlPullParser.text
                }
            }

        } catch (ex: XmlPullParserException) {
            ex.printStackTrace()
            crashlytics.recordException(ex)
            item = null
        } catch (ex: IOException) {
            ex.printStackTrace()
            crashlytics.recordException(ex)
            item = null
        }

        if (item != null) {
            mArticles.add(item)
        }
    }

    /**
     * Advances the parser by one event even when it returns false.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun isEndItemTag(xmlPullParser: XmlPullParser): Boolean {
        mEventType = xmlPullParser.next()
        return mEventType == XmlPullParser.END_TAG && "item" == xmlPullParser.name
    }

    /**
     * On an error, returns the articles added before it, without the ranking loop having run.
     */
    fun parseRss(rss: String): ArrayList<Article> {

        val crashlytics = FirebaseCrashlytics.getInstance()
        try {
            val xmlPullParser = Xml.newPullParser()
            val utf8 = Charset.forName("utf-8")
            xmlPullParser.setInput(ByteArrayInputStream(rss.toByteArray(utf8)), "UTF-8")
            mEventType = xmlPullParser.eventType
            mArticles.clear()

            while (true) {
                mEventType = xmlPullParser.next()
                if (mEventType == XmlPullParser.END_DOCUMENT) {
                    break
                }

                if (mEventType == XmlPullParser.START_TAG && "item" == xmlPullParser.name) {
                    // linkがある場合は保持
                    val linkUrl = if (xmlPullParser.attributeCount > 0) xmlPullParser.getAttributeValue(0) else null
                    // Takes the value of the first attribute, whatever its name; with no
                    // attributes, null makes addItem read the link element instead.
                    addItem(xmlPullParser, linkUrl)
                }
            }

            // ランキング表示用の順番を設定
            val len = mArticles.size
            for (k in 0..len - 1) {
                // Zero-based document order: the third item gets rank 2.
                mArticles[k].rank = k
            }
        } catch (ex: XmlPullParserException) {
            ex.printStackTrace()
            crashlytics.recordException(ex)
        } catch (ex: UnsupportedEncodingException) {
            ex.printStackTrace()
            crashlytics.recordException(ex)
        } catch (ex: IOException) {
            ex.printStackTrace()
            crashlytics.recordException(ex)
        }

        return mArticles
    }

}
