/*
 * Shows a web page inside a WebView, coloured and titled from the Channel passed in the intent,
 * and keeps its back and forward arrows in step with the page history. The companion startActivity
 * packs the channel, URL and flags into an intent, and onCreate reads the channel and URL back
 * with the same keys. onCreate then configures the WebView and loads the URL with a Referer header
 * taken from a string resource. The WebViewClient shows the progress bar when a page starts and
 * fades it out when the page finishes, then tints each arrow by whether history allows that step.
 */
package jp.talvolix.android.NewsReader

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.util.AnimationUtil
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.view.BaseActivity

/**
 * 外部サイト等を表示するActivity。
 */
class ExternalWebActivity : BaseActivity() {

	@SuppressLint("SetJavaScriptEnabled")
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_external)

		// Android 13 (TIRAMISU) added the typed getSerializableExtra and older versions need the
		// deprecated untyped one; in both branches the cast throws if the extra is absent, so
		// callers must pass a non-null Channel.
		val channel =
			@Suppress("DEPRECATION")
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				intent.getSerializableExtra(
					INTENT_ARTICLE_CHANNEL,
					Channel::class.java
				) as Channel
			} else {
				intent.getSerializableExtra(INTENT_ARTICLE_CHANNEL) as Channel
			}
		window.statusBarColor = channel.statusColor
		title = channel.title
		val progressBar = findViewById<ProgressBar>(R.id.activity_external_progressbar)
		// The !! turns a missing URL extra into a crash here, although startActivity accepts a
		// nullable url, so callers must supply one.
		val urlExternal = intent.getStringExtra(INTENT_WEB_URL)!!
		val webView = findViewById<WebView>(R.id.activity_external_webview)
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
		// WebView rejects third-party cookies by default on Lollipop and later; this lets content
		// embedded in the page set them.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
		val settings = webView.settings
		settings.builtInZoomControls = false
		@Suppress("DEPRECATION")
		settings.setSupportZoom(false)
		settings.javaScriptEnabled = true
		settings.domStorageEnabled = true
		settings.loadWithOverviewMode = true
		settings.useWideViewPort = true
		// Only URLs that AppUtil.isTalvoLix accepts stay inside this WebView. Every other link is
		// handed to the system with ACTION_VIEW and is never loaded here.
		webView.webViewClient = object : WebViewClient() {
			override fun onPageFinished(view: WebView, url: String) {
				AnimationUtil.fadeOut(this@ExternalWebActivity, progressBar, null)
				if (view.canGoBack()) {
					findViewById<ImageView>(R.id.activity_external_prev).setColorFilter(null)
				} else {
					findViewById<ImageView>(R.id.activity_external_prev).setColorFilter(
						NAVIGATION_FAINT_COLOR,
						PorterDuff.Mode.SRC_IN
					)
				}
				if (view.canGoForward()) {
					findViewById<ImageView>(R.id.activity_external_next).setColorFilter(null)
				} else {
					findViewById<ImageView>(R.id.activity_external_next).setColorFilter(
						NAVIGATION_FAINT_COLOR,
						PorterDuff.Mode.SRC_IN
					)
				}
			}

			override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
				// Progress is reset before the bar fades in so it does not briefly show the
				// previous page's final value.
				progressBar.progress = 0
				AnimationUtil.fadeIn(this@ExternalWebActivity, progressBar, null)
			}

			override fun shouldOverrideUrlLoading(
				view: WebView?,
				request: WebResourceRequest?
			): Boolean {
				val url = request?.url.toString()
				if (AppUtil.isTalvoLix(url)) {
					return false
				}
				this@ExternalWebActivity.startActivity(
					Intent(
						Intent.ACTION_VIEW,
						Uri.parse(url)
					)
				)
				// Returning true tells the WebView the navigation was handled, so it keeps showing
				// the current page while the system opens the link.
				return true
			}
		}
		webView.webChromeClient = object : WebChromeClient() {
			override fun onProgressChanged(view: WebView, progress: Int) {
				// WebChromeClient reports progress from 0 to 100, and the value goes straight into
				// the bar.
				progressBar.progress = progress
			}
		}
		val extraHeaders = HashMap<String, String>()
		extraHeaders["Referer"] = getString(R.string.activity_externalweb_referer)
		webView.loadUrl(
			urlExternal,
			extraHeaders
		)
		// Both arrows start faint because a freshly loaded WebView has no history yet;
		// onPageFinished repaints them after each page.
		findViewById<ImageView>(R.id.activity_external_prev).setColorFilter(
			NAVIGATION_FAINT_COLOR,
			PorterDuff.Mode.SRC_IN
		)
		findViewById<ImageView>(R.id.activity_external_next).setColorFilter(
			NAVIGATION_FAINT_COLOR,
			PorterDuff.Mode.SRC_IN
		)
		// The handlers look the WebView up again by id, and the canGoBack and canGoForward checks
		// make a tap with no history do nothing.
		findViewById<View>(R.id.activity_external_prev).setOnClickListener {
			val webView = findViewById<WebView>(R.id.activity_external_webview)
			if (webView.canGoBack()) {
				webView.goBack()
			}
		}
		findViewById<View>(R.id.activity_external_next).setOnClickListener {
			val webView = findViewById<WebView>(R.id.activity_external_webview)
			if (webView.canGoForward()) {
				webView.goForward()
			}
		}
	}

	companion object {

		// Intent用定数
		private const val INTENT_ARTICLE_CHANNEL = "INTENT_ARTICLE_CHANNEL"
		private const val INTENT_WEB_URL = "INTENT_WEB_URL"
		private const val INTENT_WEB_PC = "INTENT_WEB_PC"
		private const val INTENT_WEB_REFERER = "INTENT_WEB_REFERER"

		/**
		 * Used with PorterDuff SRC_IN, so each arrow icon takes this colour while keeping its own
		 * alpha; setting the filter back to null restores the icon's own colours.
		 */
		private const val NAVIGATION_FAINT_COLOR = -0x444445

		@JvmStatic
		fun startActivity(
			context: Context,
			channel: Channel?,
			url: String?,
			isPc: Boolean,
			referer: String?
		) {
			val intent = Intent(context, ExternalWebActivity::class.java)
			intent.putExtra(INTENT_ARTICLE_CHANNEL, channel)
			intent.putExtra(INTENT_WEB_URL, url)
			// The PC flag is only put when true, so a reader of the intent sees its absence as
			// false.
			if (isPc) {
				intent.putExtra(INTENT_WEB_PC, true)
			}
			intent.putExtra(INTENT_WEB_REFERER, referer)
			context.startActivity(intent)
		}
	}
}
