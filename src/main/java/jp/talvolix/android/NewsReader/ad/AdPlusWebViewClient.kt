/*
 * Decides whether a loaded ad page should fall back to AdMob, and turns link navigation into click
 * callbacks. The constructor styles the view and registers this object as the JavaScript object
 * Android. When a page whose URL is about:blank finishes, a script hands the html element's
 * innerHTML back to getInnerHtml, which scans it for noad markers and calls onItmAds. isLoaded,
 * set in onPageStarted and onPageFinished, lets shouldOverrideUrlLoading pass the initial load
 * through but route later navigations to onClickItmAd. Subclasses override onItmAds and
 * onClickItmAd, which do nothing here.
 */
package jp.talvolix.android.NewsReader.ad

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.regex.Pattern

open class AdPlusWebViewClient @SuppressLint("AddJavascriptInterface") constructor(view: WebView) : WebViewClient() {

    private val mWebView: WebView
    private var isLoaded = false

    init {
        view.setBackgroundColor(Color.BLACK)
        view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        view.addJavascriptInterface(this, "Android")
        mWebView = view
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun getInnerHtml(innerHtml: String?) {
        val patternKTB = Pattern.compile(
                "<!--\\s*st\\s*=\\s*noad\\s*:\\s*id\\s*=\\s*\\S+\\s*:\\s*pos\\s*=\\s*" + AD_POS + "\\s*-->",
                Pattern.MULTILINE or Pattern.CASE_INSENSITIVE)
        val patternN = Pattern.compile("<!--\\s*st\\s*=\\s*noad\\s*:\\s*id\\s*=\\s*\\S+\\s*:\\s*pos\\s*=\\s*N\\s*-->",
                Pattern.MULTILINE or Pattern.CASE_INSENSITIVE)
        // A noad comment with pos=KTB picks AdMob, and so does the absence of any pos=N noad
        // comment. For example, a page holding only <!-- st=noad:id=x:pos=N --> yields false,
        // while a page with neither marker yields true.
        var isAdMob = patternKTB.matcher(innerHtml).find()
        if (!patternN.matcher(innerHtml).find()) {
            isAdMob = true
        }
        // An empty page, or one with only empty head and body tags, always counts as AdMob.
        onItmAds(if (innerHtml == null || innerHtml == "" || innerHtml == "<head></head><body></body>") true else isAdMob, mWebView)
    }

    override fun onPageFinished(view: WebView, url: String) {//ページが読み込み終わったら呼び出される
        super.onPageFinished(view, url)
        if (url == "about:blank") {
            view.loadUrl("javascript:Android.getInnerHtml(document.getElementsByTagName('html')[0].innerHTML)")
        }
        isLoaded = true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isLoaded = false
    }

    open fun onItmAds(isAdMob: Boolean, view: WebView?){
    }

    open fun onClickItmAd(url:String?){
    }

    /**
     * Once a page has finished loading, any request other than about:blank is stopped and reported
     * as an ad click. It returns true so the WebView does not follow it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        var result = false
        if (isLoaded && request.url.toString() != "about:blank") {
            view.stopLoading()
            onClickItmAd(request.url.toString())
            result = true
        } else {
            result = super.shouldOverrideUrlLoading(view, request)
        }
        return result
    }

    override
    /**
     * Older-API variant with the same rule; unlike the request form, it returns false rather than
     * deferring to super when it does not intercept.
     */
    fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        var result = false
        if (isLoaded && url != null && url != "about:blank") {
            if (view != null) {
                view.stopLoading()
            }
            onClickItmAd(url)
            result = true
        }
        return result
    }

    companion object {
        private const val AD_POS = "KTB"
    }
}
