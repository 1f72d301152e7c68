package jp.talvolix.android.NewsReader.view

import LambergaR.VerticalViewPager.ExtendedWebView

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.ad.MessagePlus
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.ArticleHtml
import jp.talvolix.android.NewsReader.tracker.CXHelper
import jp.talvolix.android.NewsReader.tracker.CXHelper.TrackingArea
import jp.talvolix.android.NewsReader.util.ArticleHtmlUtil
import jp.talvolix.android.NewsReader.util.DeviceEthernet
import jp.talvolix.android.NewsReader.util.Share
import ui.ArticleWebViewAction

class ArticleWebView : ExtendedWebView {

    /**
     * Optional. Every use checks it for null except onImageClick.
     */
    internal var webViewListener: WebViewListener? = null
    private lateinit var cxHelper: CXHelper

    /**
     * While false, onTouchEvent returns true for every event without passing it on to the web
     * view.
     */
    private var isLoaded = false
    /**
     * Set by page JavaScript through onTouchTable and cleared on each ACTION_UP. A swipe that
     * starts on a table never counts as a fling.
     */
    private var isTableTouched = false
    private var mArticle: Article? = null
    // Both are read and written by the touch (main) thread and the counting thread.
    @Volatile private var mDebugCount: Long = 0
    /**
     * Seconds left in the tap-counting window. 0 means no window is open.
     */
    @Volatile private var mDebugTime: Long = 0

    private var mOnScrollChangedListener: OnScrollChangedListener? = null
    /**
     * ACTION_DOWN position, reset to 0 on ACTION_UP. ACTION_MOVE tests mOldEventX != 0, so a touch
     * that starts exactly at x = 0 is also skipped.
     */
    private var mOldEventX: Float = 0F
    private var mOldEventY: Float = 0F
    private var touchTime: Long = 0
    private var mBaseTextSize: Int = 14
    private var mLink = ""
    private var mTitle = ""
    private val mHtmlButtonBorderColor = "#e60012"
    private var mHtmlButtonBackColor = "#f9cfba"
    /**
     * The color passed to setArticle. getArticleHtml uses mRead instead when article.is_read is
     * true.
     */
    private var mUnRead = ""
    private var mRead = ""
    /**
     * Image URLs from the last built ArticleHtml, possibly with repeats. onImageClick removes the
     * repeats before passing them on.
     */
    private var mUrls = ArrayList<String>()
    private lateinit var mHandler: Handler
    private var captions = HashMap<String, String>()

    interface OnScrollChangedListener {
        fun onScroll(webView: ArticleWebView, l: Int, t: Int, oldl: Int, oldt: Int)
    }

    interface WebViewListener {
        fun onFling(direction: Int)

        fun onTouchImage(urls: ArrayList<String>, captions: HashMap<String, String>, url: String?)

        fun onProgress(article: Article?, progress: Int)

        fun onChildWindow(view: WebView?)

        fun onChildWindowClose()

        fun onBrowser(url: String?, referer: String?)

        fun onPcBrowser(url: String, referer: String)
    }

    /**
     * Builds markup for a non-ad article. As a side effect it replaces mUrls and captions with
     * this article's image URLs and captions, which onImageClick later hands to the listener. It
     * throws if the builder yields null urls or ArticleHtmlUtil.getInstance returns null.
     */
    private fun getArticleHtml(article: Article): String {
        mArticle = article
        mUrls = ArrayList<String>()
        val html = ArticleHtml.Builder()
            .context(context)
            .item(article)
            .textSize(this.mBaseTextSize)
            .borderColor(if (article.is_read) mRead else this.mUnRead)
            .backColor(mHtmlButtonBackColor)
            .build()
        mUrls = html.urls!!
        captions = html.captions
        return ArticleHtmlUtil.getInstance(context)!!.getHtml(html)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isLoaded) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mOldEventY = event.y
                mOldEventX = event.x
                touchTime = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP -> {
                mOldEventX = 0F
                mOldEventY = 0F
                // Each release opens the counting window if none is running, then counts one.
                // startDebugWindow resets the count first, so the first release counts as 1.
                startDebugWindow()
                mDebugCount++
                isTableTouched = false
            }
            MotionEvent.ACTION_MOVE -> {
                val moveTime = System.currentTimeMillis() - touchTime
                if (mOldEventX != 0f) {
                    if ((event.x - mOldEventX > 300) && Math.abs(event.y - mOldEventY) < 50) {
                        if (webViewListener != null && !isTableTouched && moveTime < TOUCH_DURATION_THRESHOLD) {
                            webViewListener!!.onFling(FLING_LEFT)
                        }
                    } else if ((event.x - mOldEventX) < -200 && Math.abs(event.y - mOldEventY) < 50) {
                        if (webViewListener != null && !isTableTouched && moveTime < TOUCH_DURATION_THRESHOLD) {
                            webViewListener!!.onFling(FLING_RIGHT)
                        }
                    }
                }
            }
        }
        super.onTouchEvent(event)
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        mHandler = Handler(Looper.getMainLooper())
        this.cxHelper = CXHelper(context)
        val webSettings = settings
        webSettings.setBuiltInZoomControls(false)
        webSettings.setSupportZoom(false)
        this.isHorizontalScrollBarEnabled = false
        this.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY


        setWebChromeClient(object : WebChromeClient() {
            fun onSelectionStart(view: WebView?) {
            }

            override fun onProgressChanged(view: WebView, progress: Int) {
                if (webViewListener != null) {
                    webViewListener!!.onProgress(mArticle, progress)
                }
                // Ad pages of the AD_TYPE_DP category open touch at 95% progress. mArticle!!
                // throws if progress arrives before setArticle.
                if (mArticle!!.is_pr && mArticle!!.category == MessagePlus.AD_TYPE_DP && 95 <= progress) {
                    isLoaded = true
                }
            }

            // If the hit test under the touch has an extra, that value goes to an outside
            // browsable app, and false tells the web view that no window was made. Otherwise a
            // full-size child WebView is returned through the WebViewTransport in resultMsg, and
            // sendToTarget completes the request. The child shares this chrome client, so its own
            // window requests and closes come back here.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                var result = true
                val hitTestResult = view.hitTestResult
                if (hitTestResult.extra == null) {
                    val newWebView = WebView(context)
                    val webSettings = newWebView.settings
                    webSettings.javaScriptEnabled = true
                    newWebView.webChromeClient = this
                    newWebView.setWebViewClient(object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            val url = request!!.getUrl().toString()
                            if (url.startsWith(SCHEME_DEBUGGER)) {
                                if (webViewListener != null) {
                                    webViewListener!!.onChildWindow(view)
                                }
                            } else {
                                context.startActivity(
                                    browsableViewIntent(request.getUrl().toString())
                                )
                            }
                            return true
                        }

                        override fun onLoadResource(webView: WebView, url: String) {
                            // パスの確認(そのパスの場合だけ本物の登録画面か何かを開く
                            if (url.startsWith("http://pocket.livedwango.com/subscribes/add?")) {
                                // A resource load under this fixed prefix also launches an outside
                                // browsable view. The load itself is not blocked.
                                val intent = browsableViewIntent(url)
                                context.startActivity(intent)
                            }
                        }
                    })
                    newWebView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    val transport = resultMsg.obj as WebView.WebViewTransport
                    transport.webView = newWebView
                    resultMsg.sendToTarget()
                } else {
                    context.startActivity(
                        browsableViewIntent(hitTestResult.extra)
                    )
                    result = false
                }
                return result
            }

            override fun onCloseWindow(window: WebView) {
                if (webViewListener != null) {
                    webViewListener!!.onChildWindowClose()
                }
            }
        })
        val webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                // ArticleWebViewAction with code 1 runs at once on the current thread rather than
                // being posted.
                ArticleWebViewAction(this@ArticleWebView, 1).run()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request!!.getUrl().toString()
                if (url.startsWith(SCHEME)) {
                    onShare(request.getUrl().toString())
                } else {
                    if (webViewListener != null) {
                        webViewListener!!.onBrowser(request.getUrl().toString(), view!!.url)
                    }
                }

                return true
            }
        }
        setWebViewClient(webViewClient)
        // Only the read color comes from resources. The unread color arrives later through
        // setArticle.
        this.mRead = context.getString(R.string.webview_title_line_color_readed_s)
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.back_color))
    }

    /**
     * Clearing component and selector leaves the intent to resolve only by its URI and the
     * BROWSABLE category. startActivity throws ActivityNotFoundException if nothing can handle it.
     */
    private fun browsableViewIntent(url: String?): Intent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    @JavascriptInterface
    fun onDocumentReady() {
        mHandler.post(ArticleWebViewAction(this, 3))
        mHandler.postDelayed(ArticleWebViewAction(this, 0), 100)

    }

    @JavascriptInterface
    fun onImageClick(url: String?) {
        mHandler.post {
            val listener = webViewListener!!
            val list = ArrayList<String>(LinkedHashSet(mUrls))
            listener.onTouchImage(list, captions, url)
        }
    }

    @JavascriptInterface
    fun onTouchTable() {
        // Blocks flings until the next ACTION_UP.
        isTableTouched = true
    }

    private fun onShare(url: String) {
        when (url) {
            SHARE_FACEBOOK -> {
                this.cxHelper.trackArticleAction("it_facebook", mArticle)
                Share.intentFacebook(context, mLink)
            }
            SHARE_TWITTER -> {
                this.cxHelper.trackArticleAction("it_twitter", mArticle)
                // trimIndent leaves the title and the link on separate lines.
                Share.intentTwitter(
                    context, """
     $mTitle
     $mLink
     """.trimIndent()
                )
            }
            SHARE_HATENA -> {
                this.cxHelper.trackArticleAction("it_hatena", mArticle)
                Share.intentHatena(context, mLink)
            }
            SHARE_LINE -> {
                this.cxHelper.trackArticleAction("it_line", mArticle)
                Share.intentLine(context, mLink)
            }
            SHARE_BROWSER -> {
                this.cxHelper.trackArticleAction("it_web", mArticle)
                if (webViewListener != null) {
                    webViewListener!!.onBrowser(mLink, mLink)
                }
            }
            SHARE_BROWSER_PC -> if (webViewListener != null) {
                webViewListener!!.onPcBrowser(mLink, mLink)
            }
            SCHEME_RELOAD -> if (mArticle != null) {
                setArticle(mArticle!!, mUnRead, true)
            }
        }
    }

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    fun setArticle(article: Article?, color: String, enabledJS: Boolean) {
        if (article != null) {
            stopLoading()
            this.mUnRead = color
            this.mHtmlButtonBackColor = color
            mLink = article.link
            mTitle = article.title
            mArticle = article
            val webSettings = settings
            webSettings.javaScriptEnabled = enabledJS

            var url = "file:///android_asset/error.html"
            if (article.is_pr && article.category == MessagePlus.AD_TYPE_DP) {
                webSettings.javaScriptCanOpenWindowsAutomatically = true
                webSettings.setSupportMultipleWindows(true)
                webSettings.domStorageEnabled = true
                webSettings.databaseEnabled = true
                if (DeviceEthernet.networkOk(context)) {
                    loadDataWithBaseURL(
                        mLink,
                        article.encoded,
                        "text/html",
                        "UTF-8",
                        null
                    )
                } else {
                    loadUrl(url)
                }
            } else {
                val userAgent = webSettings.userAgentString + " " + context.getString(R.string.user_agent_web_viewer)
                // A later call for the same view finds the suffix already there.
                if (!webSettings.userAgentString.endsWith(" " + context.getString(R.string.user_agent_web_viewer))) {
                    webSettings.userAgentString = userAgent
                }

                url = (Uri.parse(article.link).scheme
                        + "://" + Uri.parse(article.link).host)
                loadDataWithBaseURL(
                    url,
                    getArticleHtml(article),
                    "text/html",
                    "UTF-8",
                    null
                )
                // Page script can then call onDocumentReady, onImageClick and onTouchTable through
                // the name "open".
                addJavascriptInterface(this, "open")
            }
        }
    }

    fun setWebViewListener(listener: WebViewListener?) {
        this.webViewListener = listener
    }

    /**
     * Starts only for ad articles and only when no window is running. A background thread then
     * wakes once a second for 2 seconds and checks the count each time. If the count has reached
     * 10 releases, SC_OPEN_WINDOW is loaded on the main thread. Nine releases let both wakes pass,
     * and then both fields reset. mArticle!! throws if this is called before setArticle.
     */
    private fun startDebugWindow() {
        if (mDebugTime == 0L && mArticle!!.is_pr) {
            mDebugTime = 2
            mDebugCount = 0
            Thread(Runnable {
                try {
                    while (mDebugTime > 0) {
                        Thread.sleep(1000)
                        mDebugTime--
                        if (mDebugCount >= 10) {
                            mHandler.post { loadUrl(SC_OPEN_WINDOW) }
                            break
                        } else {
                            Log.e(
                                "debug",
                                "DebugTime=" + mDebugTime + " DebugCount=" + mDebugCount
                            )
                        }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
                // Clearing both fields lets the next release start a new window.
                mDebugTime = 0
                mDebugCount = 0
            }).start()
        }
    }

    public override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener!!.onScroll(this, l, t, oldl, oldt)
        }
    }

    /**
     * Returns ONE_SCREEN when all of the content fits in the view. Otherwise the rate is the
     * offset divided by the scrollable distance. Example: range 3000, height 1000 and offset 500
     * give 500 / 2000 = 0.25, which goes to TrackingArea.forScrollRate.
     */
    fun getScrollArea(): TrackingArea {
        val scrollOffset = this.computeVerticalScrollOffset()
        val viewHeight = this.height
        val scrollRange = this.computeVerticalScrollRange()
        if (viewHeight >= scrollRange) {
            return TrackingArea.ONE_SCREEN
        }

        return TrackingArea.forScrollRate(scrollOffset / (scrollRange - viewHeight).toDouble())
    }

    /**
     * Stored for the next build. Non-ad articles are rebuilt at once with the current unread color
     * and JavaScript on, while ads keep their own markup.
     */
    fun setBaseTextSize(baseTextSize: Int) {
        mBaseTextSize = baseTextSize

        if (mArticle == null) return

        if (!mArticle!!.is_pr) {
            setArticle(mArticle, mUnRead, true)
        }
    }

    // --- constructor --- //

    constructor(context: Context?) : super(context!!) {
        init()
    }

    /**
     * context and attrs are forced non-null with !!, so a null argument throws before init runs.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context!!, attrs!!, defStyleAttr) {
        init()
    }

    /**
     * Reloads the stored article's encoded markup with its link as base, without the settings that
     * setArticle applies. It throws if no article is set.
     */
    fun test() {
        loadDataWithBaseURL(
            mArticle!!.link,
            mArticle!!.encoded,
            "text/html",
            "UTF-8",
            null
        )
    }

    companion object {
        /** Layout reset once the document is ready. */
        @JvmStatic fun handleContentResized(webView: ArticleWebView) { webView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) }
        /** Touches open once the document is ready. */
        @JvmStatic fun handlePageFinished(webView: ArticleWebView) { webView.isLoaded = true }
        /** A new page keeps touches closed until its document is ready. */
        @JvmStatic fun handlePageStarted(webView: ArticleWebView) { webView.isLoaded = false }
        /** Reports the current scroll position to the scroll listener. */
        @JvmStatic fun handleScrollChanged(webView: ArticleWebView) {
            // The current position is passed as both the new and the old values, so the listener
            // sees no delta.
            webView.mOnScrollChangedListener?.onScroll(webView, webView.scrollX, webView.scrollY, webView.scrollX, webView.scrollY)
        }

        /**
         * FLING_LEFT is reported for a rightward swipe and FLING_RIGHT for a leftward one, as
         * onTouchEvent decides.
         */
        const val FLING_LEFT = 1
        private const val FLING_RIGHT = 2

        /**
         * Page links with this prefix are handled in the app by onShare and are never loaded.
         */
        private const val SCHEME = "itm://"
        private const val SHARE_FACEBOOK = SCHEME + "share/facebook"
        private const val SHARE_TWITTER = SCHEME + "share/twitter"
        private const val SHARE_HATENA = SCHEME + "share/hatena"
        private const val SHARE_LINE = SCHEME + "share/line"
        private const val SHARE_BROWSER = SCHEME + "share/browser"
        private const val SHARE_BROWSER_PC = SCHEME + "share/browserpc"
        private const val SCHEME_RELOAD = SCHEME + "reload"

        /**
         * Child-window navigation to this URL is handed to onChildWindow instead of being loaded.
         */
        private const val SCHEME_DEBUGGER = SCHEME + "debugger"
        /**
         * A javascript: URL that opens a child window at SCHEME_DEBUGGER and writes a script tag
         * into it. startDebugWindow loads it after ten releases.
         */
        private const val SC_OPEN_WINDOW = "" +
                "javascript:void(" +
                "window.open(" +
                "\"" + SCHEME_DEBUGGER + "\"," +
                "\"dp_debugger\"," +
                "\"width=600,height=600,location=0,menubar=0,status=1," +
                "toolbar=0,resizable=1,scrollbars=1\"" +
                ")" +
                ".document.write(\"<script language='JavaScript' id=dbg src='https://www.adobetag.com/d1/digitalpulsedebugger/live/DPD.js'></\"+\"script>\"))" + ";"
        /**
         * Milliseconds after ACTION_DOWN within which a swipe still counts as a fling.
         */
        const private val TOUCH_DURATION_THRESHOLD = 200
    }
}
