/*
 * Shows one channel's ranking as a list of articles and lets the user open or clip them. onAttach
 * takes a callback from the host activity. onActivityCreated then reads the channel and
 * advertisement arguments, looks up up to three promotional articles, sets up the list and starts
 * a database load. mSelectTaskListener receives that load, splices the promotional items in and
 * builds a fresh ArticleAdapter, while onResume runs a lighter load through mReadTaskListener that
 * only copies read flags. A tap hands the list to RankingArticleActivity through ApplicationBase
 * and blocks further taps and loads until onResume. A long press toggles a clip and notifies
 * ApplicationBase, whose observer calls back into addClip and removeClip between onActivityCreated
 * and onDestroyView.
 */
package jp.talvolix.android.NewsReader.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList

import jp.talvolix.android.NewsReader.ApplicationBase
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.RankingArticleActivity
import jp.talvolix.android.NewsReader.adapter.ArticleAdapter
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.observer.Observer
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.provider.ClipHelper
import jp.talvolix.android.NewsReader.provider.db.SelectArticle
import jp.talvolix.android.NewsReader.provider.db.SelectRanking
import jp.talvolix.android.NewsReader.provider.db.SelectTaskListener
import jp.talvolix.android.NewsReader.tracker.CXHelper
import jp.talvolix.android.NewsReader.util.AppValue

class RankingFragment : SwipeRefreshListFragment(), Observer {
    private var mAdvertisement: Advertisement? = null
    /**
     * Promotional articles looked up in onActivityCreated, only for channels whose pr flag is
     * false; each one left null by its lookup is simply not inserted by mSelectTaskListener.
     */
    private var mPrItem1: Article? = null
    private var mPrItem2: Article? = null
    private var mPrItem3: Article? = null
    /**
     * The rows the adapter shows, and the same list handed to the article screen on a tap; it is
     * replaced by every full load and by a returned result.
     */
    private var mArticles: ArrayList<Article>? = null
    private var mChannel: Channel? = null
    private var mCallback: RankingFragmentCallback? = null
    private var mHeader: View? = null
    private var mPreview = false
    /**
     * Row and pixel offset handed to setSelectionFromTop each time setArticleItems builds an
     * adapter; onActivityCreated restores them from saved state.
     */
    private var mScrollPosition = 0
    private var mScrollPositionOffset = 0
    private var mBaseTextSize = 14
    /**
     * Set at the end of onViewCreated and cleared in onDestroyView, so setUserVisibleHint only
     * walks rows while the list view exists.
     */
    private var isViewCreated = false
    /**
     * Subtracted from the tapped position along with the header; nothing in this class changes it
     * from 0.
     */
    private var articleStartPosition = 0

    private val header: View
        private get() {
            if (mHeader == null) {
                // Inflated once per list view and reused, so addHeaderView and the click offset
                // see the same view. onDestroyView drops it with the old list.
                mHeader = View.inflate(activity, R.layout.fragment_article_head, null)
            }
            return mHeader!!
        }

    /**
     * Listener for the full load started by setDbData; onResponse stores the rows and onFinish
     * turns them into the adapter.
     */
    private val mSelectTaskListener: SelectTaskListener = object : SelectTaskListener {
        override fun onResponse(articles: ArrayList<Article>?) {
            mArticles = articles
            // A null result becomes an empty list, so the !! uses in onFinish and in the click
            // handler have a list to work on.
            if (mArticles == null) {
                mArticles = ArrayList(1)
            }
        }

        // Each check sees the size left by the previous insert, so the order matters: if
        // PR1_INSERT_POSITION were 3 and four articles loaded, PR1 lands at index 3 and the size
        // becomes 5 before PR2 is checked; with only three articles 3 < 3 fails and PR1 is
        // skipped.
        override fun onFinish() {
            // 記事数が足りている場合はPR記事を所定の位置に挿入する
            if (mPrItem1 != null && AppValue.PR1_INSERT_POSITION < mArticles!!.size) {
                mArticles!!.add(AppValue.PR1_INSERT_POSITION, mPrItem1!!)
            }
            if (mPrItem2 != null && AppValue.PR2_INSERT_POSITION < mArticles!!.size) {
                mArticles!!.add(AppValue.PR2_INSERT_POSITION, mPrItem2!!)
            }
            if (mPrItem3 != null && AppValue.PR3_INSERT_POSITION < mArticles!!.size) {
                mArticles!!.add(AppValue.PR3_INSERT_POSITION, mPrItem3!!)
            }
            setArticleItems()
        }
    }

    /**
     * リスト一覧をクリップ付きで設定する
     */
    private fun setClip() {
        // Walks only the rows on screen and refreshes each one's clip icon from the stored clips
        // rather than from the article's isClipped field.
        val listView = listView!!
        val firstVisiblePosition = listView.firstVisiblePosition
        val lastVisiblePosition = listView.lastVisiblePosition
        var i = 0
        while (firstVisiblePosition + i <= lastVisiblePosition) {
            // Child i of the ListView is the row at firstVisiblePosition + i; the header row's
            // item is null and promotional rows are skipped.
            val article = listView.getItemAtPosition(firstVisiblePosition + i) as Article?
            if (article != null && !article.is_pr) {
                val dateTextView = listView.getChildAt(i).findViewById<TextView>(R.id.fragment_article_row_date_textview)
                // A drawable id of 0 clears the right-hand icon of the date text.
                val drawableId = if (ClipHelper.isClipped(context, article)) R.drawable.ic_clip else 0
                dateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0)
            }
            i++
        }
    }

    /**
     * 既読フラグ設定用のリスナー
     */
    private val mReadTaskListener: SelectTaskListener = object : SelectTaskListener {
        // Copies only is_read onto rows already shown, matching with indexOf and therefore
        // Article.equals; rows missing from the current list are ignored, and so is the whole
        // result while no list has been loaded.
        override fun onResponse(articles: ArrayList<Article>?) {
            if (mArticles != null && mArticles!!.size != 0) {
                for (article in articles!!) {
                    val index = mArticles!!.indexOf(article)
                    if (index < 0) {
                        continue
                    }
                    mArticles!![index].is_read = article.is_read
                }
            }
        }

        override fun onFinish() {
            listInvalidate()
        }
    }

    /**
     * リスト表示用のデータを登録する
     */
    private fun setDbData(callback: SelectTaskListener) {
        // Returns without loading while an article screen is open or before onActivityCreated has
        // set the channel. A pr channel reads through SelectArticle and any other through
        // SelectRanking, each keyed by the channel id as text on the shared thread pool, so a full
        // load and a read-flag load can overlap.
        if (isShowArticle) {
            return
        }
        if (mChannel == null) {
            return
        }
        if (mChannel!!.pr) {
            SelectArticle(requireActivity())
                    .setTaskListener(callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mChannel!!.id.toString())
        } else {
            SelectRanking(requireActivity())
                    .setTaskListener(callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mChannel!!.id.toString())
        }
    }

    /**
     * プレビュー表示を設定する
     *
     * @param isPreview プレビューを表示するか
     */
    private fun setPreview(isPreview: Boolean) {
        // The value is kept even with no adapter yet, so the adapter that setArticleItems builds
        // later picks it up.
        mPreview = isPreview
        val adapter = listAdapter
        if (adapter != null) {
            adapter.setPreview(mPreview)
            listInvalidate()
        }
    }

    /**
     * リストのテキストサイズを設定する
     */
    fun setTextSize(textSize: Int) {
        // Same pattern as setPreview: the stored size reaches adapters built later, and the
        // current adapter is updated at once.
        mBaseTextSize = textSize
        listAdapter?.apply {
            setBaseTextSize(mBaseTextSize)
            listInvalidate()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Refreshes clip icons when the page becomes visible, since clips may have changed
        // elsewhere while it was hidden.
        if (isViewCreated && isVisibleToUser) {
            setClip()
        }
    }

    /**
     * クリップを付加する
     *
     * @param article Article
     */
    override fun addClip(article: Article?) {
        // Observer callback that matches the adapter's items by link and flags only the first
        // match before redrawing.
        listAdapter?.apply {
            for (i in 0 until mItems!!.size) {
                val item = mItems!![i]
                if (item.link == article!!.link) {
                    item.isClipped = true
                    break
                }
            }
            listInvalidate()
        }
    }

    /**
     * Counterpart of addClip; the redraw below runs outside apply, but listInvalidate itself
     * checks that an adapter exists.
     */
    override fun removeClip(article: Article?) {
        listAdapter?.apply {
            for (i in 0 until mItems!!.size) {
                val item = mItems!![i]
                if (item.link == article!!.link) {
                    item.isClipped = false
                    break
                }
            }
        }
        listInvalidate()
    }

    override fun onImportClip() {}
    override fun onStartUpdate() {}
    override fun onCancelUpdate() {}
    /**
     * Public entry for a full reload; it does nothing until the view and its list exist, and
     * setDbData may still skip it.
     */
    fun setData() {
        if (view == null || listView == null) {
            return
        }
        setDbData(mSelectTaskListener)
    }

    /**
     * リストを再表示する
     */
    private fun listInvalidate() {
        // Needs both the adapter notice and invalidateViews, because icon changes made straight on
        // row views would otherwise not be redrawn.
        if (view != null && listView != null && listAdapter != null) {
            listAdapter!!.notifyDataSetChanged()
            listView!!.invalidateViews()
        }
    }

    /**
     * 記事を取得して一覧設定する
     */
    private fun setArticleItems() {
        // Skipped once the fragment is detached or has lost its view, since a load finishing late
        // may call back at that point.
        if (activity == null || view == null) {
            return
        }
        if (mArticles == null) {
            mArticles = ArrayList()
        }
        if (listView != null && mArticles != null) {
            // A new adapter on every load, given the current size and preview so its first draw
            // already matches them.
            val adapter = ArticleAdapter(requireActivity(), mArticles!!).apply {
                setBaseTextSize(mBaseTextSize)
                setPreview(mPreview)
            }
            listAdapter = adapter
            listView!!.setSelectionFromTop(mScrollPosition, mScrollPositionOffset)
            listInvalidate()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // 保存した状態を復元する
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; 14 is the same default as the
            // field.
            mBaseTextSize = savedInstanceState.getInt("SAVE_BASE_TEXT_SIZE", 14)
            mPreview = savedInstanceState.getBoolean("SAVE_LIST_PREVIEW")
            mScrollPosition = savedInstanceState.getInt("SAVE_POSITION")
            mScrollPositionOffset = savedInstanceState.getInt("SAVE_POSITION_Y")
            isShowArticle = savedInstanceState.getBoolean("SAVE_SHOW_ARTICLE")
        }
        // The callback's size is taken after any restored value.
        mBaseTextSize = mCallback!!.getTextSize()
        // Both values come from the arguments bundle that createFragment fills under these keys.
        mAdvertisement = arguments!!["INTENT_ARTICLE_ADVERTISEMENT"] as Advertisement
        mChannel = arguments!!["INTENT_ARTICLE_CHANNEL"] as Channel
        // Promotional lookups use slots "1" to "3" and run only for channels that are not
        // themselves pr.
        if (!mChannel!!.pr) {
            mPrItem1 = ArticleHelper.instance.findPr(activity, mChannel!!.id.toString(), "1")
            mPrItem2 = ArticleHelper.instance.findPr(activity, mChannel!!.id.toString(), "2")
            mPrItem3 = ArticleHelper.instance.findPr(activity, mChannel!!.id.toString(), "3")
        }
        // ListView 設定
        ViewCompat.setNestedScrollingEnabled(listView!!, true)
        listView!!.isVerticalFadingEdgeEnabled = false
        listView!!.setDivider(ColorDrawable(0xFFEEEEEE.toInt()))
        listView!!.dividerHeight = resources.getDimension(R.dimen.fragment_channel_divider_height).toInt()
        listView!!.setSelector(ContextCompat.getDrawable(requireActivity(), R.drawable.fragment_channel_list_row))
        // The header view is added here, before setArticleItems assigns any adapter.
        listView!!.addHeaderView(header)
        listView!!.onItemClickListener = OnItemClickListener { parent, view, position, id ->
            if (isShowArticle) {
                return@OnItemClickListener
            }
            mCallback!!.onItemClick()
            // With the header in place, tapping the first article gives position 1 and index 1 - 1
            // - 0 = 0, while tapping the header gives -1 and is ignored.
            val headOffset = if (mHeader != null) 1 else 0
            val index = position - headOffset - articleStartPosition
            if (index < 0 || mArticles!!.size <= index) {
                return@OnItemClickListener
            }
            FirebaseCrashlytics.getInstance().log("ranking")
            val intent = Intent()
            intent.setClass(requireActivity(), RankingArticleActivity::class.java)
            intent.putExtra("INTENT_ARTICLE_CHANNEL", mChannel)
            intent.putExtra("INTENT_ARTICLE_ADVERTISEMENT", mAdvertisement)
            intent.putExtra("INTENT_ARTICLE_URL", mArticles!![index].link)
            intent.putExtra("INTENT_ARTICLE_INDEX_STATE", mCallback!!.indexStateScID())
            intent.putExtra("INTENT_ARTICLE_READNO", 1)
            // The whole list is parked in ApplicationBase for the article screen, and
            // onActivityResult takes it back from there.
            ApplicationBase.setArticles(mArticles!!)
            startActivityForResult(intent, REQUEST_CODE)
            // Stays true until onResume, which blocks both taps and setDbData in the meantime.
            isShowArticle = true
        }
        setDbData(mSelectTaskListener)
        ApplicationBase.addObserver(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result carrying data reaches the inner block, and the list is rebuilt only
        // when INTENT_POSITION is present; any other result goes to super.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("INTENT_POSITION")) {
                val position = data.getIntExtra("INTENT_POSITION", 0)
                // 記事をオブジェクトに取得
                mArticles = ApplicationBase.getArticles()
                ApplicationBase.removeArticles()
                var startPosition = position
                // A negative position such as -1 is clamped to row 0 before scrolling.
                if (position < 0) {
                    startPosition = 0
                }
                val adapter = ArticleAdapter(requireActivity(), mArticles!!).apply {
                    setBaseTextSize(mBaseTextSize)
                    setPreview(mPreview)
                }
                listAdapter = adapter
                listView!!.setSelectionFromTop(startPosition, 0)
                listInvalidate()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must provide the callback; any other host fails here, at attach time.
        if (activity !is RankingFragmentCallbackProvider) {
            throw ClassCastException(requireActivity().localClassName + " must implements " + RankingFragmentCallbackProvider::class.java.simpleName)
        }
        mCallback = (activity as RankingFragmentCallbackProvider).getRankingFragmentCallback()
        mCallback!!.onAttach(this)
    }

    override fun onDestroyView() {
        // The adapter is detached before the view is torn down. The observer added in
        // onActivityCreated is removed here too, and the header goes with the old list.
        listAdapter = null
        super.onDestroyView()
        isViewCreated = false
        mHeader = null
        ApplicationBase.removeObserver(this)
    }

    override fun onPause() {
        super.onPause()
        // Asks the adapter to cancel its pending work whenever the page pauses.
        listAdapter?.requestCancel()
    }

    override fun onRefresh() {
        super.onRefresh()
        // The swipe-to-refresh gesture is passed to the host through the callback.
        mCallback!!.onRefresh()
    }

    override fun onResume() {
        super.onResume()
        // Returning from an article allows taps again, then reloads only the read flags and
        // applies the current preview setting. The flag is cleared first, or setDbData would skip.
        isShowArticle = false
        setDbData(mReadTaskListener)
        setPreview(mCallback!!.isPreview)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same keys that onActivityCreated reads back.
        outState.putInt("SAVE_BASE_TEXT_SIZE", mBaseTextSize)
        outState.putBoolean("SAVE_LIST_PREVIEW", mPreview)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // リスト長押しでクリップ
        listView!!.setOnItemLongClickListener(OnItemLongClickListener { parent, view, position, id ->
            val article = parent.adapter.getItem(position) as Article? ?: return@OnItemLongClickListener false
            if (article.is_pr) {
                return@OnItemLongClickListener false
            }
            val dateTextView = view.findViewById<TextView>(R.id.fragment_article_row_date_textview)
            // Toggles according to the stored clip, then updates the database, the row icon and
            // the host, and tells observers so other lists follow.
            if (ClipHelper.isClipped(context, article)) {
                // クリップ済みをチェックした場合
                article.isClipped = false
                ClipHelper.delete(context, article.link)
                dateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                mCallback!!.onItemLongClick(false)
                // Observerに通知
                ApplicationBase.notifyRemove(article)
            } else {
                // クリップ済み以外をチェックした場合
                article.isClipped = true
                ClipHelper.insert(context, Clip.convert(article))
                dateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clip, 0)
                mCallback!!.onItemLongClick(true)
                CXHelper(context).trackClip(article, CXHelper.PageKind.INDEX)
                // Observerに通知
                ApplicationBase.notifyAdd(article)
            }
            // Returning true consumes the long press, so no click follows it.
            true
        })
        isViewCreated = true
    }

    /**
     * Implemented by the host; onAttach hands it this fragment and the remaining members are read
     * on clicks, refreshes and resume.
     */
    interface RankingFragmentCallback {
        fun onAttach(fragment: RankingFragment)

        /**
         * 項目を選択
         */
        fun onItemClick()

        /**
         * 項目を長押しで選択
         */
        fun onItemLongClick(isClipped: Boolean)

        /**
         * リストの更新が要求された
         */
        fun onRefresh()
        /**
         * Read on every onResume to apply the host's preview choice.
         */
        val isPreview: Boolean
        /**
         * Put into the article intent as INTENT_ARTICLE_INDEX_STATE on each tap.
         */
        fun indexStateScID(): String
        fun getTextSize(): Int
    }

    interface RankingFragmentCallbackProvider {
        fun getRankingFragmentCallback(): RankingFragmentCallback
    }

    companion object {
        /**
         * Ties the article screen's result to this fragment in onActivityResult.
         */
        private const val REQUEST_CODE = 101

        /**
         * インスタンス生成
         *
         * @return RankingFragment
         */
        fun createFragment(advertisement: Advertisement?, channel: Channel?): RankingFragment {
            val arguments = Bundle().apply {
                putSerializable("INTENT_ARTICLE_ADVERTISEMENT", advertisement)
                putSerializable("INTENT_ARTICLE_CHANNEL", channel)
            }
            return RankingFragment().apply {
                setArguments(arguments)
            }
        }
    }
}
