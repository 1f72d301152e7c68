/*
 * Runs a banner area that alternates between an AdMob AdView and two AdWebViews, where one WebView
 * is shown while the other is loaded. checkAd and reload hand the hidden WebView to AdPlus. AdPlus
 * calls back either to load AdMob or to report a WebView ad, which is then faded in over whatever
 * was showing. After a WebView ad appears, a background countdown of about 30 seconds posts to a
 * main-looper handler, which calls reload if that kind of ad is still displayed and the fragment
 * is resumed. mIsCheckLoad makes checkAd and reload return early until the previous check has
 * settled, and both return at once when DeviceType.isMobile is false.
 */
package jp.talvolix.android.NewsReader.fragment

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.crashlytics.FirebaseCrashlytics

import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.ad.AdAnimationListener
import jp.talvolix.android.NewsReader.ad.AdPlus
import jp.talvolix.android.NewsReader.util.DeviceType
import jp.talvolix.android.NewsReader.view.AdWebView

/**
 * 広告表示とADメディア広告の表示制御を行う
 */
class AdFragment : Fragment() {

    private var mAdPlus: AdPlus? = null
    /**
     * Set true in onResume and false in onPause. The countdown handler and the AdMob retry act
     * only while it is true.
     */
    internal var mIsActive = false // 表示中かどうか

    private var mAdFrameLayout: FrameLayout? = null // 広告一括removeのためレイアウトを取得する用
    internal var mAdView: AdView? = null
    private var mAdRequest: AdRequest? = null
    private var mRequestConfiguration: RequestConfiguration? = null
    internal var mWebView1: AdWebView? = null
    internal var mWebView2: AdWebView? = null

    /**
     * Starts at 0, which matches neither constant, so until an AdPlus callback sets it the handler
     * does not reload and onResume does not resume the AdView.
     */
    private var DISP_AD_NO = 0 // 表示中の広告種別
    /**
     * Decremented by the countdown thread and reset on the main thread by timeStart and onAdMob.
     */
    private var TIMER_COUNTER = 0 // 広告再読み込みまでの残り秒数
    /**
     * Counts AdMob load failures since the last success or onResume; retries stop once it reaches
     * 5.
     */
    internal var ERROR_COUNTER = 0

    /**
     * Set when checkAd or reload starts a check. Cleared when an ad has faded in, when a loaded
     * AdMob ad was already visible, or when AdMob stops retrying.
     */
    private var mIsCheckLoad = false // チェック処理に入っているかどうか

    // タイマー終了時にメディア広告を再読み込みするハンドラー
    private val mHandler: Handler
    private val mRunnable: Runnable = Runnable {
        // タイマーがマイナスになるまで
        while (TIMER_COUNTER >= 0) {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
            }

            TIMER_COUNTER--
        }
        // thread内でhandlerするため
        mHandler.sendMessage(Message.obtain())
    }

    init {
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // By the time the countdown ends, an AdMob ad may have replaced the WebView ad or
                // the fragment may be paused; in either case nothing reloads.
                if (DISP_AD_NO == DISP_AD_TALVOLIX && mIsActive) {
                    reload()
                }
            }
        }
    }

    internal fun adAnimation(showAd: Boolean) {
        // The AdView is resumed as it fades in and paused as it fades out.
        if (showAd) mAdView!!.resume() else mAdView!!.pause()
        // Showing fades alpha from 0 to 1 and hiding from 1 to 0, each over 1000 ms.
        val start = if (showAd) 0.0f else 1.0f
        val stop = if (showAd) 1.0f else 0.0f
        val fadeInOut = AlphaAnimation(start, stop).apply {
            duration = 1000
            setAnimationListener(object : AdAnimationListener() {
                override fun onAnimationEnd(animation: Animation) {
                    // The view is set GONE only once it has fully faded out. A finished fade-in
                    // ends the check, so new checks are allowed again.
                    if (!showAd) {
                        mAdView!!.visibility = View.GONE
                    } else {
                        mIsCheckLoad = false
                    }
                }
            })
        }
        mAdView!!.startAnimation(fadeInOut)
        if (showAd) {
            mAdView!!.visibility = View.VISIBLE
        }
    }

    /**
     * admob広告表示
     */
    internal fun showAdmob() {
        try {
            // Stops any WebView ad that is still loading before the AdMob request goes out.
            mWebView1?.stopLoading()
            mWebView2?.stopLoading()
            mAdView!!.loadAd(mAdRequest!!)
            MobileAds.setRequestConfiguration(mRequestConfiguration!!)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * イメージ広告表示
     * @param webView
     */
    private fun showItmdeiaAds(webView: WebView) {
        // When AdMob is on screen it fades out in favour of the WebView. Otherwise the other
        // WebView fades out; for example, if webView is mWebView2, mWebView1 is hidden.
        if (mAdView!!.visibility == View.VISIBLE) {
            adAnimation(false)
            timAdAnimation(true, webView)
        } else {
            val hideWebView = if (webView === mWebView1) mWebView2 else mWebView1
            timAdAnimation(false, hideWebView)
            timAdAnimation(true, webView)
        }
        // Starts or restarts the countdown to the next reload.
        timeStart()
    }

    /**
     * メディア広告用のアニメ―ション
     * @param showAd
     * @param webView
     */
    internal fun timAdAnimation(showAd: Boolean, webView: WebView?) {
        // Uses the same fades as adAnimation, but applies them to the given WebView and does not
        // pause or resume anything.
        val start = if (showAd) 0.0f else 1.0f
        val stop = if (showAd) 1.0f else 0.0f
        val fadeInOut = AlphaAnimation(start, stop).apply {
            duration = 1000
            setAnimationListener(object : AdAnimationListener() {
                override fun onAnimationEnd(animation: Animation) {
                    if (!showAd) {
                        webView!!.visibility = View.GONE
                    } else {
                        mIsCheckLoad = false
                    }
                }
            })
        }
        webView!!.startAnimation(fadeInOut)
        if (showAd) {
            webView.visibility = View.VISIBLE
        }
    }

    /**
     * 広告表示する用にタイマーをスタートさせる
     */
    private fun timeStart() {
        // Starts a thread only when the counter is exactly 30 or at most 0. Otherwise a countdown
        // is already running, and resetting the counter to 30 makes it wait the full time again;
        // for example, at 12 no thread starts and the running one counts down from 30.
        if (TIMER_COUNTER == 30 || TIMER_COUNTER <= 0) {
            Thread(mRunnable).start()
        }
        TIMER_COUNTER = 30
    }

    fun checkAd(mediaLinkImage: String?, mediaLinkUrl: String?) {
        // タブレット表示の場合
        if (!DeviceType.isMobile(activity)) {
            return
        }
        // すでにチェック中の場合
        if (mIsCheckLoad) {
            return
        }
        mIsCheckLoad = true
        // The WebView that is not on screen receives the next ad. If mWebView1 is visible that is
        // mWebView2; otherwise it is mWebView1, including when neither is visible.
        val hiddenWebView = if (mWebView1!!.visibility == View.VISIBLE) {
            mWebView2
        } else {
            mWebView1
        }
        // All three arguments are non-null asserted, so a null image or URL throws here.
        mAdPlus!!.checkItmAds(hiddenWebView!!, mediaLinkImage!!, mediaLinkUrl!!)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // From API 28 one WebView data directory cannot be shared between processes, so a non-main
        // process gets its own suffix. It is set before the layout inflates the WebViews, since it
        // cannot be set once WebView is in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (context?.packageName != processName) {
                // Web Viewのデータディレクトリを分ける処理
                WebView.setDataDirectorySuffix(processName)
            }
        }

        // ルートをinflateする
        val view = inflater.inflate(R.layout.fragment_ad, container, false)
        mAdFrameLayout = view.findViewById(R.id.fragment_ad_layout)
        // The Mobile Ads SDK is initialized before the AdView below is set up.
        MobileAds.initialize(requireContext())

        // admob初期化
        mAdView = view.findViewById(R.id.fragment_ad_adview)
        mAdRequest = AdRequest.Builder().build()
        mAdView!!.adListener = (object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                Log.e("admob", "onAdFailedToLoad=$ERROR_COUNTER")
                Log.e("admob", "${adError.code}${adError.message}")
                // Retries every 30 seconds, at most 5 times, and only while resumed. The counter
                // is reset on a successful load and in onResume. Without a retry the check is
                // over, so later checkAd and reload calls run again.
                if (ERROR_COUNTER < 5 && mIsActive) {
                    Handler(Looper.getMainLooper()).postDelayed({ showAdmob() }, 30000)
                } else {
                    mIsCheckLoad = false
                }
                ERROR_COUNTER++
            }

            override fun onAdLoaded() {
                Log.e("admob", "onAdLoaded")
                // A success clears the failure count, so a later failure gets all five retries
                // again.
                ERROR_COUNTER = 0
                // A GONE AdView means a WebView ad or nothing was showing, so the AdView fades in
                // and the flag clears when the fade ends. An AdView that is already visible only
                // needs the flag cleared.
                if (mAdView!!.visibility == View.GONE) {
                    adAnimation(true)
                } else {
                    mIsCheckLoad = false
                }
                // Both WebViews are faded out after an AdMob load, even one that is already
                // hidden.
                timAdAnimation(false, mWebView1)
                timAdAnimation(false, mWebView2)
            }
        })
        mRequestConfiguration = RequestConfiguration.Builder().build()

        // メディア広告初期化
        mWebView1 = view.findViewById(R.id.fragment_ad_webview1)
        mWebView2 = view.findViewById(R.id.fragment_ad_webview2)
        mWebView1!!.visibility = View.GONE
        mWebView1!!.settings.javaScriptEnabled = true
        mWebView1!!.isHorizontalScrollBarEnabled = false
        mWebView1!!.settings.userAgentString = getString(R.string.user_agent_web_viewer)
        mWebView2!!.visibility = View.GONE
        mWebView2!!.settings.javaScriptEnabled = true
        mWebView2!!.isHorizontalScrollBarEnabled = false
        mWebView2!!.settings.userAgentString = getString(R.string.user_agent_web_viewer) // userAgent設定
        // AdPlus works with both WebViews, and its callback decides which kind of ad is shown
        // next.
        mAdPlus = AdPlus(requireActivity(), mWebView1!!, mWebView2!!).setItmAdsListener(
            object : AdPlus.ItmAdsListener {
                override fun onAdMob() {
                    DISP_AD_NO = DISP_AD_ADMOB
                    // Zeroing the counter lets a running countdown end after its next tick. Its
                    // message then finds DISP_AD_NO set to AdMob and does not reload.
                    TIMER_COUNTER = 0
                    showAdmob()
                }

                override fun onTalvolixAd(webView: WebView) {
                    DISP_AD_NO = DISP_AD_TALVOLIX
                    showItmdeiaAds(webView)
                }
            })
        return view
    }

    override fun onDestroyView() {
        // Each WebView is taken out of the layout and its children are removed before it is
        // destroyed.
        if (mWebView1 != null) {
            val webView = mWebView1!!
            mAdFrameLayout!!.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        if (mWebView2 != null) {
            val webView2 = mWebView2!!
            mAdFrameLayout!!.removeView(webView2)
            webView2.removeAllViews()
            webView2.destroy()
        }
        mAdView!!.destroy()
        super.onDestroyView()
    }

    override fun onPause() {
        mAdView!!.pause()
        super.onPause()
        // Cleared after pausing, so a pending countdown message or AdMob retry does nothing while
        // the fragment is paused.
        mIsActive = false
    }

    override fun onResume() {
        super.onResume()
        // onPause paused the AdView; it runs again if it is the ad shown.
        if (DISP_AD_NO == DISP_AD_ADMOB) mAdView!!.resume()
        mIsActive = true
        // Each resume restarts the failure count and the countdown.
        ERROR_COUNTER = 0
        timeStart()
    }

    /**
     * ADメディア広告表示
     */
    fun reload() {
        // タブレット表示の場合
        if (!DeviceType.isMobile(activity)) {
            return
        }
        // すでにチェック中の場合
        if (mIsCheckLoad) {
            return
        }
        mIsCheckLoad = true
        // Chooses the hidden WebView the same way as checkAd, but AdPlus reloads it without a
        // given image or URL.
        val hiddenWebView = if (mWebView1!!.visibility == View.VISIBLE) {
            mWebView2
        } else {
            mWebView1
        }
        mAdPlus!!.reload(hiddenWebView)
    }



    companion object {
        /**
         * Values for DISP_AD_NO: 1 for the WebView ad and 2 for AdMob.
         */
        private const val DISP_AD_TALVOLIX = 1
        private const val DISP_AD_ADMOB = 2
    }
}
