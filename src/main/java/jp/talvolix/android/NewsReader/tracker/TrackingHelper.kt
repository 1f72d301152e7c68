/*
 * Reports app launches and article, image and index views to a shared tracker. The constructor
 * creates the process-wide Tracker instance once. Each view method builds an "it:"-prefixed URL
 * and two comma-joined parameters, "x-dp" and "x-ch", from a category id, then passes them to
 * Tracker.trackEvent. The launch method instead queues a LaunchEventTask with an empty map and the
 * current time on Tracker.executor.
 */
package jp.talvolix.android.NewsReader.tracker

import app.tracker.LaunchEventTask
import app.tracker.AppTracker as Tracker
import android.content.Context
import java.util.Collections
import java.util.Date
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel

class TrackingHelper {

    constructor(context: Context) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        // The shared tracker instance is created only once
        synchronized(Tracker::class.java) {
            // The null check runs inside the class-object lock, so two helpers built on different
            // threads at once cannot both find it null here.
            if (Tracker.instance == null) {
                Tracker.instance = Tracker(context)
            }
        }
    }

    fun trackAppLaunch() {
        val params = Collections.emptyMap<String, String>()
        // Throws IllegalStateException when no TrackingHelper has been constructed yet to create
        // the instance.
        if (Tracker.instance == null) {
            throw IllegalStateException("Tracker is not initialized. Please call `setContext()` before.")
        }
        Tracker.executor.execute(LaunchEventTask(params, Date()))
    }

    fun trackShowArticle(article: Article, category: Channel) {
        val url: String = String.format("it:%s", article.link)
        val categoryId: String = category.sc_category_id

        val params = HashMap<String?, String?>()
        // With categoryId "tech", x-dp is "app,it,android,tech,article", x-ch is "it,tech" and the
        // URL is "it:" plus the article link.
        params["x-dp"] = String.format("app,it,android,%s,article", categoryId)
        params["x-ch"] = String.format("it,%s", categoryId)
        Tracker.trackEvent(url, params)
    }

    fun trackShowImage(imageUrl: String, categoryId: String) {
        val url: String = String.format("it:%s", imageUrl)

        val params = HashMap<String?, String?>()
        params["x-dp"] = String.format("app,it,android,%s,article,exp_img", categoryId)
        params["x-ch"] = String.format("it,%s", categoryId)
        Tracker.trackEvent(url, params)
    }

    fun trackShowIndex(category: Channel) {
        val categoryId: String = category.sc_category_id
        val xmlUrl: String = category.xmlUrl
        // A channel with an empty XML URL is reported under its category id instead, so the URL
        // becomes "it:tech" rather than "it:" plus the feed URL.
        val key: String = if (xmlUrl.isEmpty()) categoryId else xmlUrl
        trackShowIndex(categoryId, key)
    }

    private fun trackShowIndex(categoryId: String, key: String) {
        val url: String = String.format("it:%s", key)

        val params = HashMap<String?, String?>()
        params["x-dp"] = String.format("app,it,android,%s,index", categoryId)
        params["x-ch"] = String.format("it,%s", categoryId)
        Tracker.trackEvent(url, params)
    }

}
