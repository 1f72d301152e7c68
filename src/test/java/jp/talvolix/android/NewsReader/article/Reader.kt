package jp.talvolix.android.NewsReader.article

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.fragment.UpdateFragment
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.view.ArticleWebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The article screen as a user reaches it: the main screen after an update, then a list row. */
object Reader {
    /**
     * After a test: the app's database helper is one per process, but the next test is a new app
     * on a new disk, so the helper bound to this one's goes.
     */
    fun reset() {
        Host.resetDatabase()
    }

    /** Launcher, terms (agree), the updated dialog, then the main screen once its update has ended. */
    fun main(): FirstActivity {
        val first = Host.openMain()
        val update = first.supportFragmentManager.findFragmentById(R.id.activity_update_fragment) as UpdateFragment
        Host.waitUntil { !update.isUpdate && first.findViewById<View>(R.id.activity_first_contents_layout).visibility == View.VISIBLE }
        Host.idle(1500)
        return first
    }

    /** Taps the mode switch (ranking, the first mode, <-> new arrivals). */
    fun switchMode(first: FirstActivity) {
        first.findViewById<View>(R.id.activity_first_switch).performClick()
        Host.idle(2000)
    }

    /** Shows the main screen's page [page] (tab order). */
    fun tab(first: FirstActivity, page: Int) {
        first.findViewById<ViewPager>(R.id.activity_first_pager).currentItem = page
        Host.idle(1500)
    }

    /** The last screen [tap] opened: its intent and its controller. */
    var lastIntent: Intent? = null
    var lastController: ActivityController<out ArticleActivity>? = null

    /** The list and the position of the main screen's row of [subject], once it shows. */
    private fun find(first: FirstActivity, subject: String): Pair<ListView, Int> {
        var found: Pair<ListView, Int>? = null
        Host.waitUntil {
            for (lv in lists(first.window.decorView)) for (i in 0 until (lv.adapter?.count ?: 0)) {
                val item = lv.adapter.getItem(i)
                if (item is Article && item.subject == subject) found = Pair(lv, i)
            }
            found != null
        }
        return found ?: throw IllegalStateException("no row $subject")
    }

    /** The article of the main screen's row of [subject]. */
    fun row(first: FirstActivity, subject: String): Article = find(first, subject).let { it.first.adapter.getItem(it.second) as Article }

    /** Taps the list row of [subject] on the main screen and opens the screen it starts. */
    fun <T : ArticleActivity> tap(first: FirstActivity, subject: String, type: Class<T>): T {
        val (list, position) = find(first, subject)
        list.performItemClick(null, position, 0)
        val intent = shadowOf(first).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        lastIntent = intent
        lastController = Robolectric.buildActivity(type, intent).setup()
        val article = lastController!!.get() as T
        Host.waitUntil { article.mVerticalViewPager != null }
        Host.idle(1000)
        return article
    }

    private fun lists(view: View): List<ListView> {
        val found = ArrayList<ListView>()
        if (view is ListView) found.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) found.addAll(lists(view.getChildAt(i)))
        return found
    }

    /** The WebView of the page at [position] (the page shown by default). */
    fun page(activity: ArticleActivity, position: Int = activity.mVerticalViewPager!!.currentItem): ArticleWebView =
        activity.mArticleVerticalPagerAdapter!!.instantiateItem(activity.mVerticalViewPager!!, position).webView

    /** The WebView's client as a tapped link reaches it. */
    fun tapLink(webView: WebView, url: String): Boolean = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    })

    /** The HTML the page's WebView was given. */
    fun html(activity: ArticleActivity, position: Int = activity.mVerticalViewPager!!.currentItem): String =
        shadowOf(page(activity, position)).lastLoadDataWithBaseURL?.data ?: ""
}
