/*
 * Binds two AdWebViews to one ad-choosing flow and forwards the outcome to a single ItmAdsListener
 * on the UI thread. checkItmAds joins two loaded files into HTML and loads it under about:blank.
 * Each view's AdPlusWebViewClient then inspects the page and calls onItmAds, which this class
 * turns into onAdMob or onTalvolixAd. Both views share one isTouched flag: a touch sets it, and an
 * intercepted link opens in an external ACTION_VIEW activity only if the flag was set, after which
 * it is cleared. The listener should be set before loading, since results that arrive with no
 * listener are dropped.
 */
package jp.talvolix.android.NewsReader.ad

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import jp.talvolix.android.NewsReader.util.FileUtil
import jp.talvolix.android.NewsReader.view.AdWebView

class AdPlus(val mActivity: Activity, webView1: AdWebView, webView2: AdWebView){

    /**
     * Set by either view's touch callback and reset after every intercepted link, so a navigation
     * with no touch before it is ignored.
     */
    var isTouched: Boolean = false

    var mItmAdsListener: ItmAdsListener? = null

        /**
         * Last HTML built by checkItmAds, kept so reload can show the same content again; it stays
         * empty until then.
         */
        private var htmlData = ""

        internal fun sendAdmob(){
            // Posted to the UI thread because the client's callbacks can arrive from the
            // JavaScript bridge thread.
            mActivity.runOnUiThread { mItmAdsListener!!.onAdMob() }
        }

        internal fun sendTalvolixAd(webView: WebView){
            mActivity.runOnUiThread { mItmAdsListener!!.onTalvolixAd(webView) }
        }

        init {
            webView1.setWebViewClient(object : AdPlusWebViewClient(webView1) {

                override
                fun onItmAds(isAdMob: Boolean, view: WebView?) {
                    if(mItmAdsListener != null){
                        if(isAdMob){
                            sendAdmob()
                        } else {
                            sendTalvolixAd(view!!)
                        }
                    }
                }

                override
                fun onClickItmAd(url: String?) {
                    // A link opens only when a touch came before it; the flag is cleared either
                    // way, so one touch opens at most one link.
                    if(isTouched){
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        mActivity.startActivity(intent)
                    }
                    isTouched = false
                }
            })

            webView1.setOnTouchAdCallback(object : AdWebView.OnTouchAdCallback {
                override
                fun onTouchAd() {
                    isTouched = true
                }
            })

            webView2.setWebViewClient(object : AdPlusWebViewClient(webView2) {

                override
                fun onItmAds(isAdMob: Boolean, view: WebView?) {
                    if(mItmAdsListener != null){
                        if(isAdMob){
                            sendAdmob()
                        } else {
                            sendTalvolixAd(view!!)
                        }
                    }
                }

                override
                fun onClickItmAd(url: String?) {
                    if(isTouched){
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        mActivity.startActivity(intent)
                    }
                    isTouched = false
                }

            })

            webView2.setOnTouchAdCallback(object : AdWebView.OnTouchAdCallback {
                override
                fun onTouchAd() {
                    isTouched = true
                }
            })
        }

        fun checkItmAds(webView: WebView, ktbName: String, beaconName: String): Boolean {
            // Both files are read through FileUtil with the same true flag and joined in order,
            // ktb first. The about:blank base URL is what makes the client run its HTML check once
            // loading ends. The method returns false whatever the content, and the verdict arrives
            // later through the listener.
            htmlData = FileUtil.loadFileData(mActivity, ktbName, true) + FileUtil.loadFileData(mActivity, beaconName, true)
            webView.loadDataWithBaseURL("about:blank", htmlData, "text/html", "UTF-8", null)
            return false
        }

        /**
         * A null view is ignored; if checkItmAds has not run yet, this loads an empty page.
         */
        fun reload(webView: WebView?) {
            if (webView != null) {
                webView.loadDataWithBaseURL("about:blank", htmlData, "text/html", "UTF-8", null)
            }
        }

        fun setItmAdsListener(itmAdsListener: ItmAdsListener): AdPlus {
            mItmAdsListener = itmAdsListener
            return this
        }

    interface ItmAdsListener {
        fun onTalvolixAd(webView: WebView)
        fun onAdMob()
    }
}
