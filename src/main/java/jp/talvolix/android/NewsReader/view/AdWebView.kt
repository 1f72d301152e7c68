/*
 * Provides a WebView that calls an optional registered callback on each touch event before normal
 * WebView handling runs. Until setOnTouchAdCallback is called, touches behave as in a plain
 * WebView.
 */
package jp.talvolix.android.NewsReader.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * 広告用のWebView
 */
class AdWebView : WebView {

    /**
     * 広告のタッチイベントで使用するコールバック
     */
    private var onTouchAdCallback: OnTouchAdCallback? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Runs for every event, including moves and releases, so one tap fires it several times;
        // the result still comes from super, so touches are never consumed here.
        onTouchAdCallback?.onTouchAd()
        return super.onTouchEvent(event)
    }

    fun setOnTouchAdCallback(onTouchAdCallback: OnTouchAdCallback) {
        this.onTouchAdCallback = onTouchAdCallback
    }

    /**
     * 広告のタッチイベントで使用するコールバック
     */
    interface OnTouchAdCallback {
        /**
         * 広告をタッチされた際に実行する
         */
        fun onTouchAd()
    }
}
