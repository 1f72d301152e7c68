/*
 * Shows the stored clips as a paged list, loading 20 at a time through SelectClip as the user
 * scrolls to the footer. It keeps that list in step with clip changes reported through the
 * Observer callbacks addClip, removeClip and onImportClip. offset counts how many stored clips the
 * list already holds and marks where the next page starts, so every path that clips, unclips, adds
 * or drops a row adjusts it. Tapping a clipped or PR row hands the whole list to ApplicationBase
 * and opens ClipArticleActivity. onActivityResult takes that list back before onResume runs
 * reloadData, which then keeps it because isShowArticle is still set.
 */
package jp.talvolix.android.NewsReader.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList

import jp.talvolix.android.NewsReader.ApplicationBase
import jp.talvolix.android.NewsReader.ClipArticleActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.adapter.ArticleAdapter
import jp.talvolix.android.NewsReader.dialog.ClipDialog
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.observer.Observer
import jp.talvolix.android.NewsReader.provider.ClipHelper
import jp.talvolix.android.NewsReader.provider.db.SelectClip
import jp.talvolix.android.NewsReader.tracker.CXHelper

/**
 * Deprecation is suppressed for the whole class because it uses onActivityCreated,
 * setTargetFragment, startActivityForResult, onActivityResult and the untyped getSerializable.
 */
@Suppress("DEPRECATION")
class ClipFragment : SwipeRefreshListFragment(), Observer {
    // アクティビティ側へ処理を委ねるためのコールバック
    interface ClipFragmentCallback {
        fun isPreview(): Boolean
        fun getTextSize(): Int
        fun onClipRestore()
        /**
         * Called from this fragment's onAttach with the fragment itself.
         */
        fun onAttach(fragment: ClipFragment?)
        fun onRefresh()
        /**
         * Receives true when a long press clipped the row and false when it unclipped it.
         */
        fun onItemLongClick(clipped: Boolean)

        // インデックスから取得時のパラメータ用
        fun indexStateScID(): String?
    }

    /**
     * Number of stored clips the list holds, used as the start of the next page; every clip,
     * unclip, insertion or removal moves it by one.
     */
    private var offset = 0
    /**
     * Clip count in the store, read again after each page; once offset reaches it the footer is
     * removed.
     */
    private var totalCount = 0

    private var mCallback: ClipFragmentCallback? = null
    private var mBaseTextSize = 14
    private var mHeader: View? = null
    private var mFooter: View? = null
    /**
     * True once a page is shown or when coming back from an article; it chooses between building a
     * new adapter and appending, and gates scroll handling.
     */
    private var mIsListInitialized = false
    /**
     * Blocks overlapping page loads until onFinish clears it.
     */
    private var mIsLoadingData = false
    private var mPreview = false
    /**
     * Top row and its pixel offset, kept by the scroll listener and restored when setData builds a
     * new adapter.
     */
    private var mScrollPosition = 0
    private var mScrollPositionOffset = 0
    /**
     * Sent to ClipArticleActivity as INTENT_ARTICLE_READNO; reloadData resets it to 0 and nothing
     * in this class raises it.
     */
    private var mPage = 1
    private var mChannel: Channel? = null
    private var mAdvertisement: Advertisement? = null
    /**
     * Counts scroll callbacks dropped after the list is first shown; it is never reset here.
     */
    private var mSkippedScrolls = 0
    private var isViewCreated = false
    /**
     * Inflates a new empty-state view on every read. When the fragment's view exists, it wires the
     * restore button to onClipRestoreClick and adds the view to the channel layout.
     */
    private val emptyView: View
        get() {
            val view = View.inflate(activity, R.layout.fragment_clip_empty, null)
            if (this.view != null) {
                view.findViewById<Button>(R.id.clip_restore_button)
                    .setOnClickListener { v -> onClipRestoreClick(v) }
                val layout = requireView().findViewById<ViewGroup>(R.id.fragment_channel_layout)
                layout.addView(view)
            }
            return view
        }

    /**
     * Inflated once and reused, so removeFooterView finds the instance addFooterView added; while
     * attached it also tells setData that more pages remain.
     */
    private val footer: View
        get() {
            if (mFooter == null) mFooter =
                View.inflate(requireActivity(), R.layout.fragment_article_footer, null)
            return mFooter!!
        }

    /**
     * onItemClick checks whether this header was ever created to shift tapped positions by one.
     */
    private fun getHeader(): View {
        if (mHeader == null) mHeader = View.inflate(activity, R.layout.fragment_article_head, null)
        return mHeader!!
    }

    /**
     * Does nothing once the view is gone; otherwise it reports changed items and redraws visible
     * rows so icons, preview and text size update.
     */
    private fun listInvalidate() {
        if (view == null) return
        val adapter: ArticleAdapter? = listAdapter
        adapter?.notifyDataSetChanged()
        if (listView != null) {
            listView.invalidateViews()
        }
    }

    /**
     * Runs on every resume and clip import. Coming back from an article, isShowArticle is still
     * true, so paging state is kept and setData returns at once; otherwise paging restarts at
     * offset 0 and the first page replaces the adapter.
     */
    private fun reloadData() {
        mIsListInitialized = isShowArticle
        if (!mIsListInitialized) {
            mPage = 0
            offset = 0
            totalCount = ClipHelper.getTotalCount(requireContext())
        }
        // Removing before adding keeps exactly one footer, and setData loads nothing without one.
        if (listView.footerViewsCount == 1) listView.removeFooterView(footer)
        listView.addFooterView(footer)
        setData()
        setPreview(mCallback!!.isPreview())
        // Cleared only after setData, so the early return there covers the return from
        // ClipArticleActivity.
        isShowArticle = false
    }

    private fun setPreview(isPreview: Boolean) {
        mPreview = isPreview
        if (listAdapter != null) {
            listAdapter?.setPreview(isPreview)
            listInvalidate()
        }
    }

    /**
     * Keeps the list newest first by inserting the article before the first row with an older
     * date. Example: rows at 10:00 and 09:00 and a new 09:30 article; index 0 is not older but
     * index 1 is, so it lands at index 1 and offset rises by one. A row whose date fails to parse
     * is skipped, and the article goes last if no row is older.
     */
    @SuppressLint("SimpleDateFormat")
    override fun addClip(article: Article?) {
        if (listAdapter == null) return
        val articles = listAdapter?.mItems as ArrayList<Article?>?
        // Feed dates carry the zone as "+09:00".
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
        var isAdded = false
        var i = 0
        val size = articles!!.size
        while (i < size) {
            val listedArticle = articles[i]
            try {
                val listedDate = inputFormat.parse(listedArticle!!.date)!!
                val articleDate = inputFormat.parse(article!!.date)!!
                if (listedDate.time < articleDate.time) {
                    articles.add(i, article)
                    article.isClipped = true
                    offset++
                    isAdded = true
                    break
                } else if (listedDate.time == articleDate.time && listedArticle.link == article.link) {
                    // The article is already listed (unclipped by a long press), so it is counted
                    // again but not added twice.
                    offset++
                    isAdded = true
                    break
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            i++
        }
        if (!isAdded) articles.add(articles.size, article)
        listInvalidate()
    }

    /**
     * Sets up the list once the activity exists: dividers, selector, the footer that drives
     * paging, click and scroll listeners, saved state and the channel and advertisement arguments.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ViewCompat.setNestedScrollingEnabled(listView, true)
        listView.emptyView = emptyView
        listView.isVerticalFadingEdgeEnabled = false
        listView.divider = ColorDrawable(-0x111112)
        listView.dividerHeight =
            resources.getDimension(R.dimen.fragment_channel_divider_height).toInt()
        listView.selector = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.fragment_channel_list_row
        )
        listView.addFooterView(footer)
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, itemView, position, id ->
                onItemClick(parent, itemView, position, id)
            }
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // none
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Scroll events are ignored until a page is shown, and the first two after that
                // are dropped.
                if (!mIsListInitialized) return
                if (mSkippedScrolls < 2) {
                    mSkippedScrolls++
                    return
                }
                mScrollPosition = firstVisibleItem
                val firstView = listView.getChildAt(0)
                if (firstView != null) mScrollPositionOffset = firstView.top
                // The last visible row being the last item, footer included, means the end was
                // reached, so the next page is requested; setData ignores the call while loading
                // or once the footer is gone.
                if (totalItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount) setData()
            }
        })
        if (savedInstanceState != null) {
            mBaseTextSize = savedInstanceState.getInt("SAVE_BASE_TEXT_SIZE", 14)
            mPreview = savedInstanceState.getBoolean("SAVE_LIST_PREVIEW")
            mScrollPosition = savedInstanceState.getInt("SAVE_POSITION")
            mScrollPositionOffset = savedInstanceState.getInt("SAVE_POSITION_Y")
            isShowArticle = savedInstanceState.getBoolean("SAVE_SHOW_ARTICLE")
        }
        // The activity's text size replaces the one restored above.
        mBaseTextSize = mCallback!!.getTextSize()
        // From API 33 the typed getSerializable overload is used; older versions cast the untyped
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mChannel =
                requireArguments().getSerializable(
                    INTENT_ARTICLE_CHANNEL,
                    Channel::class.java
                )
            mAdvertisement =
                requireArguments().getSerializable(
                    INTENT_ARTICLE_ADVERTISEMENST,
                    Advertisement::class.java
                )
        } else {
            mChannel =
                requireArguments().getSerializable(INTENT_ARTICLE_CHANNEL) as Channel?
            mAdvertisement =
                requireArguments().getSerializable(INTENT_ARTICLE_ADVERTISEMENST) as Advertisement?
        }
        // Registered here and removed in onDestroyView, so clip notifications arrive only while
        // the view exists.
        ApplicationBase.addObserver(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of ClipDialog, which onItemClick targets at this fragment with request code 100.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                val position = data?.getIntExtra("DialogArgsPosition", 0)
                val article = listView.adapter.getItem(position!!) as Article
                article.isClipped = true
                ClipHelper.insert(context, Clip.convert(article))
                CXHelper(context).trackClip(article, CXHelper.PageKind.INDEX)
                // Walks visible positions from first to last inclusive, because i++ < end tests
                // before incrementing; with rows 3 to 5 it checks children 0, 1 and 2 and sets the
                // clip icon on the one whose date view is tagged with the article's link.
                var i = listView.firstVisiblePosition
                val end = listView.lastVisiblePosition
                if (i <= end) do {
                    if (article.is_pr) continue
                    val child = listView.getChildAt(i - listView.firstVisiblePosition)
                    val clipView =
                        child.findViewById<TextView>(R.id.fragment_article_row_date_textview)
                    if (clipView?.tag == article.link) {
                        clipView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clip, 0)
                        break
                    }
                } while (i++ < end)
            }
        } else if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Return from ClipArticleActivity, which has to report INTENT_POSITION.
            if (data == null || !data.hasExtra("INTENT_POSITION")) return
            val position = data.getIntExtra("INTENT_POSITION", 0)
            // Takes back the list handed over in onItemClick and clears it from ApplicationBase.
            val articles = ApplicationBase.getArticles()
            ApplicationBase.removeArticles()
            // Rebuilds offset as the number of listed articles still clipped, since clips may have
            // been removed while reading; 20 rows with 2 unclipped give 18. Unclipped rows stay
            // listed.
            offset = articles!!.size
            totalCount = ClipHelper.getTotalCount(requireContext())
            for (article in articles) {
                if (!ClipHelper.isClipped(getContext(), article))
                    offset--
            }
            val adapter = ArticleAdapter(requireActivity(), articles)
            adapter.setBaseTextSize(mBaseTextSize)
            adapter.setPreview(mPreview)
            listAdapter = adapter
            // Shows the row two above the returned position first, clamped at the top: position 5
            // shows row 3, position 1 shows row 0.
            listView.setSelectionFromTop(if (position - 2 < 0) 0 else position - 2, 0)
            listInvalidate()
            // With isShowArticle still true, the following onResume keeps this adapter.
            mIsListInitialized = true
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must provide the callback; otherwise attaching fails with
        // ClassCastException.
        if (activity !is ClipFragmentCallbackProvider) throw ClassCastException(
            requireActivity().localClassName + " must implements "
                    + ClipFragmentCallbackProvider::class.java.simpleName
        )
        mCallback = (activity as ClipFragmentCallbackProvider?)!!.getClipFragmentCallback()
        mCallback!!.onAttach(this)
    }

    override fun onDestroyView() {
        // The adapter is dropped before the superclass tears down the view.
        listAdapter = null
        super.onDestroyView()
        isViewCreated = false
        ApplicationBase.removeObserver(this)
    }

    override fun onImportClip() {
        reloadData()
    }

    override fun onPause() {
        super.onPause()
        // Cancels work the adapter still has pending.
        listAdapter?.requestCancel()
    }

    override fun onCancelUpdate() {
        // none
    }

    override fun onRefresh() {
        super.onRefresh()
        mCallback!!.onRefresh()
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    /**
     * Only text size and preview are written here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("SAVE_BASE_TEXT_SIZE", mBaseTextSize)
        outState.putBoolean("SAVE_LIST_PREVIEW", mPreview)
    }

    override fun onStartUpdate() {
        // none
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, itemView, position, id ->
                onItemLongClick(parent, itemView, position, id)
            }
        isViewCreated = true
    }

    /**
     * Drops the first row with the same link and lowers offset, since the store holds one clip
     * fewer ahead of the next page; an article that is not listed changes nothing.
     */
    override fun removeClip(article: Article?) {
        if (listAdapter == null) return
        val articles = listAdapter?.mItems as ArrayList<Article>?
        var i = 0
        val size = articles!!.size
        while (i < size) {
            val listedArticle = articles[i]
            if (listedArticle.link == article!!.link) {
                listedArticle.isClipped = false
                articles.remove(listedArticle)
                offset--
                listInvalidate()
                break
            }
            i++
        }
    }

    /**
     * Does nothing while an article is shown, while a load runs, or once the footer is gone, which
     * means every clip is listed.
     */
    fun setData() {
        if (isShowArticle) {
            return
        }
        if (mIsLoadingData) return
        if (listView.footerViewsCount == 0) return
        mIsLoadingData = true
        if (view == null || listView == null) {
            return
        }
        // Requests the next page with a size of 20, starting at offset.
        SelectClip.select(activity,
            object: SelectClip.TaskListener {
                override fun onFinish(articles: ArrayList<Clip>?) {
                    mIsLoadingData = false
                    // The view is gone (or the fragment detached), so the result is dropped; the
                    // next view loads again.
                    if (view == null) return
                    val addItems = ArrayList<Article>()
                    for (clip in articles!!) {
                        val article = Article.convert(clip)
                        article.isClipped = true
                        addItems.add(article)
                    }
                    // The first page gets a new adapter with the current text size and preview and
                    // scrolls back to the saved row; later pages are appended to the existing
                    // items.
                    if (!mIsListInitialized) {
                        val adapter = ArticleAdapter(activity!!, addItems)
                        adapter.setBaseTextSize(mBaseTextSize)
                        adapter.setPreview(mPreview)
                        if (view != null) {
                            listAdapter = adapter
                            listView.setSelectionFromTop(mScrollPosition, mScrollPositionOffset)
                        }
                        // An empty first page shows the view with id empty.
                        if (articles.size == 0) {
                            view!!.findViewById<View>(R.id.empty).visibility = View.VISIBLE
                        }
                    } else {
                        val items = listAdapter?.mItems as MutableList<Article>
                        items.addAll(addItems)
                    }
                    mIsListInitialized = true
                    // offset counts the stored clips the list holds (long-press unclips and clips
                    // move it), so the page just read is added to it and the next page starts
                    // after it. The total is read again, since clips may have changed meanwhile.
                    offset += addItems.size
                    totalCount = ClipHelper.getTotalCount(requireContext())
                    // With 45 clips, pages of 20, 20 and 5 bring offset to 20, 40 and 45; at 45
                    // the footer is removed and scrolling loads no more.
                    if (totalCount <= offset) listView.removeFooterView(footer)
                    listInvalidate()
                }
            }, 20, offset)
    }

    /**
     * Stores the size for adapters built later and applies it to the current one.
     */
    fun setTextSize(textSize: Int) {
        mBaseTextSize = textSize
        if (listAdapter != null) {
            listAdapter?.setBaseTextSize(textSize)
            listInvalidate()
        }
    }

    /** click listener  */
    private fun onClipRestoreClick(v: View?) {
        // The callback is null until onAttach has run.
        if (mCallback != null) {
            mCallback!!.onClipRestore()
        }
    }

    // 長押しでクリップの登録・解除を切り替える
    private fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // Returns false for a missing or PR row so the press is not consumed; otherwise the clip
        // store, not the row's flag, decides which way the toggle goes.
        val article = parent.adapter.getItem(position) as Article? ?: return false
        if (article.is_pr) return false
        val dateView = view.findViewById<TextView>(R.id.fragment_article_row_date_textview)
        if (ClipHelper.isClipped(context, article)) {
            article.isClipped = false
            ClipHelper.delete(context, article.link)
            dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            mCallback!!.onItemLongClick(false)
            // The row stays listed either way, so offset follows the store count: it falls on
            // unclip and rises on clip, keeping the next page's start right.
            offset--
        } else {
            article.isClipped = true
            ClipHelper.insert(context, Clip.convert(article))
            dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clip, 0)
            mCallback!!.onItemLongClick(true)
            CXHelper(context).trackClip(article, CXHelper.PageKind.INDEX)
            offset++
        }
        // Returning true consumes the long press, so no click follows it.
        return true
    }

    /** click listener  */
    private fun onItemClick(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        // Ignored while an article is open, so a second tap cannot launch another reader before
        // the result returns.
        if (isShowArticle) {
            return
        }
        // With a header created, list positions are one ahead of adapter items.
        val position: Int = if (mHeader != null) pos - 1 else pos
        val article = parent.adapter.getItem(position) as Article? ?: return
        // Clipped and PR rows open the reader; a row unclipped by long press goes to ClipDialog
        // instead.
        if (article.is_pr || ClipHelper.isClipped(context, article)) {
            val articles = listAdapter!!.mItems as ArrayList<Article>?
            FirebaseCrashlytics.getInstance().log("clip")
            val intent = Intent()
            intent.setClass(requireActivity(), ClipArticleActivity::class.java)
            intent.putExtra(INTENT_ARTICLE_CHANNEL, mChannel)
            intent.putExtra("INTENT_ARTICLE_ADVERTISEMENT", mAdvertisement)
            intent.putExtra(INTENT_ARTICLE_URL, articles!![position].link)
            intent.putExtra("INTENT_ARTICLE_INDEX_STATE", mCallback!!.indexStateScID())
            intent.putExtra("INTENT_ARTICLE_READNO", mPage)
            // The list travels through ApplicationBase rather than the intent and is taken back in
            // onActivityResult.
            ApplicationBase.setArticles(articles)
            startActivityForResult(intent, REQUEST_CODE)
            // Set after launching, so setData and reloadData leave the list alone until the result
            // arrives.
            isShowArticle = true
        } else {
            // The dialog targets this fragment with request code 100 and the row position; an OK
            // result clips the article in onActivityResult.
            val dialogFragment = ClipDialog()
            dialogFragment.setTargetFragment(this, 100)
            val args = Bundle()
            args.putInt("DialogArgsPosition", position)
            dialogFragment.arguments = args
            dialogFragment.show(requireActivity().supportFragmentManager, "ClipDialog")
        }
    }

    /**
     * The host activity implements this so onAttach can obtain the callback.
     */
    interface ClipFragmentCallbackProvider {
        fun getClipFragmentCallback(): ClipFragmentCallback
    }

    companion object {
        /**
         * Request code for ClipArticleActivity, kept apart from the 100 used for ClipDialog.
         */
        private const val REQUEST_CODE = 103
        private const val INTENT_ARTICLE_URL = "INTENT_ARTICLE_URL"
        private const val INTENT_ARTICLE_CHANNEL = "INTENT_ARTICLE_CHANNEL"
        private const val INTENT_ARTICLE_ADVERTISEMENST = "INTENT_ARTICLE_ADVERTISEMENST"
        /**
         * Both values go into the arguments bundle and are read back in onActivityCreated.
         */
        fun createFragment(
            advertisement: Advertisement?,
            channel: Channel?
        ): ClipFragment {
            val args = Bundle()
            args.putSerializable(INTENT_ARTICLE_ADVERTISEMENST, advertisement)
            args.putSerializable(INTENT_ARTICLE_CHANNEL, channel)
            val fragment = ClipFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
