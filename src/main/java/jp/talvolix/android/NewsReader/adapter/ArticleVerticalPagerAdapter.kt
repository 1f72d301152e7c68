/*
 * Builds pages for a vertical pager directly as ArticleView instances, one per article, rather
 * than as fragments. Each page's ArticleWebView reports to the shared mWebViewListener, which
 * forwards events to the VerticalListener set by the host; a left fling becomes activityFinish.
 * Pages are tagged with "android:switcher:<container id>:<position>", and instantiateItem reuses a
 * page already attached under that tag. Text size is read only when a page is built, so
 * setTextSize affects pages created afterwards.
 */
package jp.talvolix.android.NewsReader.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager.widget.PagerAdapter
import jp.talvolix.android.NewsReader.ad.MessagePlus
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.view.ArticleView
import jp.talvolix.android.NewsReader.view.ArticleWebView

/**
 * initList may be null. getCount dereferences mArticles with !!, so it throws until a list is
 * supplied here or through addItem.
 */
class ArticleVerticalPagerAdapter(initList: ArrayList<Article>?, color: String) : PagerAdapter() {

    private var mArticles: ArrayList<Article>? = null
    private var mColor = ""
    private var textSize = 0
    private var verticalListener: VerticalListener? = null
    /**
     * Each callback uses ?. on verticalListener, so events arriving before setVerticalListener is
     * called are dropped.
     */
    private val mWebViewListener = object : ArticleWebView.WebViewListener {
        override fun onBrowser(url: String?, referer: String?) {
            verticalListener?.onBrowser(url, referer)
        }

        override fun onChildWindow(webView: WebView?) {
            verticalListener?.onChildWindow(webView)
        }

        override fun onChildWindowClose() {
            verticalListener?.onChildWindowClose()
        }

        override fun onFling(direction: Int) {
            // Only a left fling is acted on; other directions do nothing.
            if (direction == ArticleWebView.FLING_LEFT) {
                verticalListener?.activityFinish()
            }
        }

        override fun onPcBrowser(url: String, referer: String) {
            verticalListener?.onPcBrowser(url, referer)
        }

        override fun onProgress(article: Article?, progress: Int) {
            verticalListener?.onProgress(article, progress)
        }

        override fun onTouchImage(urls: ArrayList<String>, captions: HashMap<String, String>, url: String?) {
            verticalListener?.touchImage(urls, captions, url)
        }
    }

    companion object {
        /**
         * For example, container id 5 and index 3 give "android:switcher:5:3".
         */
        private fun makeFragmentName(viewId: Int, index: Long): String {
            return "android:switcher:$viewId:$index"
        }
    }

    init {
        mArticles = initList
        mColor = color
    }

    interface VerticalListener {
        fun activityFinish()
        fun onBrowser(url: String?, referer: String?)
        fun onChildWindow(view: WebView?)
        fun onChildWindowClose()
        fun onPcBrowser(url: String?, referer: String?)
        fun onProgress(article: Article?, progress: Int)
        fun touchImage(imageList: ArrayList<String>?, captions: HashMap<String, String>?, touchUrl: String?)
    }

    /**
     * A new view is built on every call. A position past the end of the list gets an empty Article
     * instead of throwing.
     */
    private fun getItem(context: Context, position: Int): ArticleView {
        val view = ArticleView(context)
        view.webView.setBaseTextSize(textSize)
        view.webView.setWebViewListener(mWebViewListener)

        val article = if (mArticles!!.size > position) mArticles!![position] else Article()
        // Ads of category MessagePlus.AD_TYPE_DP are loaded with the flag false and given the PR
        // height. Every other article is loaded with the flag true.
        if (article.is_pr && article.category == MessagePlus.AD_TYPE_DP) {
            view.webView.setArticle(article, mColor, false)
            view.setPrHeight()
        } else {
            view.webView.setArticle(article, mColor, true)
        }

        return view
    }

    /**
     * When a list already exists, the new items are appended to it, so list must then be non-null.
     * Otherwise the passed list itself becomes the backing list.
     */
    fun addItem(list: ArrayList<Article>?) {
        if (mArticles != null) {
            mArticles!!.addAll(list!!)
        } else {
            mArticles = list
        }
    }

    /**
     * Besides removing the page, its web view is paused and its loading stopped, so a destroyed
     * page keeps no active load.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        val view = obj as ArticleView
        view.webView.onPause()
        view.webView.stopLoading()
    }

    override fun getCount(): Int {
        return mArticles!!.size
    }

    fun setTextSize(size: Int) {
        textSize = size
    }

    fun setVerticalListener(listener: VerticalListener) {
        verticalListener = listener
    }

    /**
     * A page still attached under the same container id and position is returned as is, so its web
     * view is not rebuilt.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): ArticleView {
        return if (container != null) {
            val name = makeFragmentName(container.id, position.toLong())
            // Reuse a page already attached under the same tag
            var view = container.findViewWithTag<View>(name)
            if (view == null) {
                view = getItem(container.context, position)
                view.tag = name
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            view as ArticleView
        } else {
            null
        }!!
    }

    /**
     * Pages are their own keys, because instantiateItem returns the view itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
