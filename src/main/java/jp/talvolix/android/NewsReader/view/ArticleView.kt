/*
 * Wraps an ArticleWebView in a RelativeLayout. Each constructor creates the web view and adds it
 * to fill the parent, and setPrHeight can later shift it upward.
 */
package jp.talvolix.android.NewsReader.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.RelativeLayout
import jp.talvolix.android.NewsReader.R

class ArticleView : RelativeLayout {
    private val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    lateinit var webView: ArticleWebView
        private set

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, set: AttributeSet) : super(context, set) {
        init()
    }

    constructor(context: Context, set: AttributeSet, defStyle: Int) : super(context, set, defStyle) {
        init()
    }

    private fun init() {
        webView = ArticleWebView(context)
        val params =
                LayoutParams(MATCH_PARENT, MATCH_PARENT)
        params.setMargins(0, 0, 0, 0)
        addView(webView, params)
    }

    fun setPrHeight() {
        // getDimension returns pixels as a float, which toInt truncates.
        val height = context.resources.getDimension(R.dimen.pr_height).toInt()
        val params =
                LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // A negative top margin pulls the full-size web view up by pr_height, e.g. 50px puts its
        // top edge 50px above this layout's top.
        params.setMargins(0, -height, 0, 0)
        webView.layoutParams = params
    }
}
