/*
 * Base list fragment that inflates a ListView inside a SwipeRefreshLayout and keeps both views in
 * fields for subclasses. onCreateView must run before the listAdapter setter or listView is used,
 * because both dereference mListView with !!. When the fragment saves state, it stores the first
 * visible row, that row's pixel offset and the isShowArticle flag under the companion keys.
 */
package jp.talvolix.android.NewsReader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.adapter.ArticleAdapter

open class SwipeRefreshListFragment : Fragment(), OnRefreshListener {
    private var mListView: ListView? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Only stored into the saved Bundle here; callers set it.
     */
    var isShowArticle = false

    /**
     * The getter unwraps a HeaderViewListAdapter, which ListView puts around the real adapter when
     * headers or footers are added, so callers always get the ArticleAdapter itself; it returns
     * null before onCreateView.
     */
    open var listAdapter: ArticleAdapter?
        get() {
            if (mListView == null) return null
            return if (mListView!!.adapter is HeaderViewListAdapter)
                (mListView!!.adapter as HeaderViewListAdapter).wrappedAdapter as ArticleAdapter?
            else mListView!!.adapter as ArticleAdapter?
        }
        set(adapter) {
            mListView!!.adapter = adapter
        }

    val listView : ListView get() {
        return mListView!!
    }

    /**
     * Does nothing before the view is created or after it is destroyed, since view is null then.
     */
    fun listViewTop() {
        if (view != null) {
            mListView?.setSelection(0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_channel, container, false)
        mSwipeRefreshLayout =
            view.findViewById(R.id.fragment_channel_swipelayout)
        // The same accent colour is passed four times, so the spinner stays one colour as it
        // cycles.
        mSwipeRefreshLayout!!.setColorSchemeResources(
            R.color.color_accent,
            R.color.color_accent,
            R.color.color_accent,
            R.color.color_accent
        )
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
        // The framework id is used, so the layout must declare its ListView as android.R.id.list.
        mListView = view.findViewById(android.R.id.list)
        mListView!!.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.back_color
            )
        )
        return view
    }

    /**
     * Only hides the spinner at once and loads nothing, so a subclass that wants a real reload
     * overrides this.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout!!.isRefreshing = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        var position = 0
        var top = 0
        // Example: if row 12 is the first visible row and it is scrolled 30 px above the top,
        // position 12 and top -30 are saved; an empty or missing list saves 0 and 0.
        if (mListView != null && mListView!!.count > 0) {
            position = mListView!!.firstVisiblePosition
            top =
                if (mListView!!.getChildAt(0) != null) mListView!!.getChildAt(0).top else 0
        }
        outState.putInt(SAVE_POSITION, position)
        outState.putInt(SAVE_POSITION_Y, top)
        outState.putBoolean(SAVE_SHOW_ARTICLE, isShowArticle)
    }

    companion object {
        const val SAVE_POSITION = "SAVE_POSITION"
        const val SAVE_POSITION_Y = "SAVE_POSITION_Y"
        const val SAVE_LIST_PREVIEW = "SAVE_LIST_PREVIEW"
        const val SAVE_SHOW_ARTICLE = "SAVE_SHOW_ARTICLE"
        const val SAVE_BASE_TEXT_SIZE = "SAVE_BASE_TEXT_SIZE"
    }
}
