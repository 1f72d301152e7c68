/*
 * Displays one news channel as a scrolling list of articles, with promotional rows mixed in, and
 * opens an article screen when a row is tapped. The host activity supplies a callback at attach
 * time. onActivityCreated reads the channel from the arguments, sets up the list, and runs the
 * first local database query, whose listener builds the adapter over mArticles. Scrolling to the
 * bottom calls loadOldData, which appends up to two more pages, fetched over HTTP or read from the
 * database when offline. A CountDownLatch, reset by the observer's update callbacks, makes those
 * appends wait until a running reload has replaced the list.
 */
package jp.talvolix.android.NewsReader.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList
import java.util.concurrent.CountDownLatch

import jp.talvolix.android.NewsReader.ApplicationBase
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.adapter.ArticleAdapter
import jp.talvolix.android.NewsReader.background.HttpTask
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.observer.Observer
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.provider.ClipHelper
import jp.talvolix.android.NewsReader.provider.db.SelectArticle
import jp.talvolix.android.NewsReader.provider.db.SelectTaskListener
import jp.talvolix.android.NewsReader.rss.RssParser
import jp.talvolix.android.NewsReader.tracker.CXHelper
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.DeviceEthernet

/**
 * Registers itself with ApplicationBase as an observer at the end of onActivityCreated and
 * unregisters in onDestroyView, so clip and update notifications reach it only while it has a
 * view.
 */
class ChannelFragment : SwipeRefreshListFragment(), Observer {
    /**
     * onAttach casts the host activity to this interface, so a host that does not implement it
     * fails as soon as the fragment attaches.
     */
    interface ChannelFragmentCallbackProvider {
        val channelFragmentCallback: ChannelFragmentCallback?
    }

    /**
     * Host hooks, called at attach, on swipe refresh, on row clicks and long clicks, and after an
     * HTTP page is appended; isPreview and getTextSize are read again on attach, create and
     * resume.
     */
    interface ChannelFragmentCallback {
        fun onAttach(fragment: ChannelFragment)
        fun onRefresh()
        fun isPreview(): Boolean
        fun getTextSize(): Int
        fun onItemClick()
        fun onItemLongClick(clip: Boolean)
        fun updateUnread()
        fun indexStateScID(): String?
    }

    /**
     * Set in onAttach and dereferenced with !! by most callbacks, so it must be non-null from
     * attach onward.
     */
    private var mCallback: ChannelFragmentCallback? = null
    /**
     * Inflated lazily, once per fragment; when it exists, item clicks subtract one row from the
     * list position to account for it.
     */
    private var mHeader: View? = null
    /**
     * Loading row shown while more pages may come. The offline path sets it to null after removing
     * it, and loadOldData then stops loading.
     */
    private var mListFooter: View? = null
    private var mChannel: Channel? = null
    private var mAdvertisement: Advertisement? = null
    /**
     * The same list instance is handed to ArticleAdapter, so changes to it appear after
     * listInvalidate. It holds article rows and PR rows (is_pr) mixed together.
     */
    private var mArticles: ArrayList<Article>? = null
    private var mPreview = false
    /**
     * True between onPause and onResume; while it is true, setData does nothing.
     */
    private var isPause = false
    private var isViewCreated = false
    /**
     * Recorded on every scroll event and restored by setArticleItems whenever the adapter is
     * rebuilt.
     */
    private var mScrollPosition = 0
    private var mScrollPositionOffset = 0
    /**
     * Number of pages loaded, from 1 to 3. It scales the database query limit, and at 3 no further
     * page is requested and the footer is removed.
     */
    private var mReadNo = 1
    private var mBaseTextSize = 14
    /**
     * Written from loadOldData's worker thread and from the listener callbacks, so reads must see
     * the latest value.
     */
    @Volatile
    private var mIsOldLoad = false
    /**
     * PR rows looked up for channels that are not themselves PR channels; a null slot is simply
     * not inserted.
     */
    private var mPrItem1: Article? = null
    private var mPrItem2: Article? = null
    private var mPrItem3: Article? = null
    /**
     * Count of PR rows currently in mArticles. It is reset by each full database reload and passed
     * to the article screen.
     */
    private var adNum = 0
    /**
     * Subtracted from the header-adjusted click position to get an index into mArticles.
     */
    private var articleStartPosition = 0
    /**
     * Starts with a count of zero, so await returns at once. onStartUpdate replaces it with a
     * count of one, which is released by the next full select or by onCancelUpdate.
     */
    private var latch = CountDownLatch(0)
    /**
     * Always returns the same instance until the field is set to null, so removeFooterView targets
     * the view that was added.
     */
    private fun getFooter(): View? {
        if (mListFooter == null) {
            mListFooter = View.inflate(activity, R.layout.fragment_article_footer, null)
        }
        return mListFooter
    }

    /**
     * The first inflation also applies the channel's header image, because updateHeaderImage does
     * nothing while mHeader is null.
     */
    private fun getHeader(): View? {
        if (mHeader == null) {
            mHeader = View.inflate(
                activity, R.layout.fragment_article_head, null
            )
            updateHeaderImage()
        }
        return mHeader
    }

    /**
     * For a PR channel, shows the header image loaded by Glide from headerImageUrl and removes any
     * click handler; otherwise it hides the image. It requires mChannel to be set.
     */
    private fun updateHeaderImage() {
        if (mHeader == null) {
            return
        }
        val channel = mChannel
        if (channel!!.pr) {
            val item = mHeader!!.findViewById<ImageView>(R.id.fragment_article_head_image)
            item.setVisibility(View.VISIBLE)
            mHeader!!.setOnClickListener(null)
            val url = channel.headerImageUrl
            Glide.with(item.context).load(url).into(item)
        } else {
            mHeader!!.findViewById<View>(R.id.fragment_article_head_image)
                .setVisibility(View.GONE)
        }
    }

    /**
     * Called on each scroll event that reaches the bottom, and runs on a new thread each time. It
     * first waits on the latch so that a reload in progress is not overwritten by an append.
     */
    private fun loadOldData() {
        Thread {
            run {
                try {
                    latch.await()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // The offline path sets the footer to null once nothing more can load, so this
                // stops any further page loading.
                if (mListFooter == null) {
                    return@run
                }
                // mIsOldLoad keeps overlapping scroll events from starting a second load. Each
                // scroll event runs this on its own thread, so the flag is tested and set under
                // one lock. mReadNo <= 2 means at most two extra pages are ever requested.
                val start = synchronized(this@ChannelFragment) {
                    val free = !mIsOldLoad && mReadNo <= 2
                    if (free) mIsOldLoad = true
                    free
                }
                if (start) {
                    // Offline, the next page comes from the database instead. Raising mReadNo
                    // widens the query limit, and the listener keeps only rows not already shown.
                    if (!DeviceEthernet.networkOk(requireActivity())) {
                        mReadNo++
                        setDbData(mOfflineReadTaskListener)
                    } else {
                        val newUrl: String
                        // Builds the URL of the next feed page from the channel URL, for example
                        // news.xml becomes news_2.xml and then news_3.xml. String.replace changes
                        // every occurrence of ".xml" in the URL.
                        if (mReadNo == 1) {
                            val url = mChannel!!.xmlUrl
                            val search = ".xml"
                            val replace = "_2.xml"
                            newUrl = url.replace(search, replace)
                        } else if (mReadNo == 2) {
                            val url = mChannel!!.xmlUrl
                            val search = ".xml"
                            val replace = "_3.xml"
                            newUrl = url.replace(search, replace)
                        } else {
                            return@run
                        }

                        // Raised before the request is sent, so a scroll event arriving in the
                        // meantime already sees the new page count.
                        mReadNo++
                        HttpTask()
                            .setUserAgent(getString(R.string.user_agent_rss_reader))
                            .setTaskListener(object : HttpTask.TaskListener {
                                override fun onBackground() {
                                }

                                override fun onFinish(
                                    url: String?,
                                    content: String?
                                ) {
                                    val rp = RssParser(0)
                                    val itemsMore = rp.parseRss(content!!)
                                    // The full parsed page is stored before deduplication, so
                                    // later database reloads with the larger limit include these
                                    // rows.
                                    ArticleHelper.instance
                                        .insert(activity, itemsMore, mChannel!!.id)
                                    if (mArticles == null) {
                                        mArticles = ArrayList()
                                    }
                                    if (itemsMore.size > 0) {
                                        // Removes, in place, items equal to rows already listed.
                                        // The check uses indexOf, so it depends on Article
                                        // equality.
                                        removeKnownArticles(itemsMore)
                                        for (a in itemsMore) {
                                            if (ClipHelper.isClipped(context, a)) {
                                                a.isClipped = true
                                            }
                                        }
                                        mArticles!!.addAll(itemsMore)
                                        // Walks the whole list in blocks of PR_INSERT_INTERVAL and
                                        // fills each block's PR slots. The is_pr check skips slots
                                        // already filled by an earlier load. Each insertion shifts
                                        // later rows, so PR2's offset is counted after PR1 has
                                        // been inserted.
                                        var i = 0
                                        val length = mArticles!!.size
                                        while (i < length) // 20件セットごとの２件目・４件目・６件目にpr表示
                                        {
                                            if (null != mPrItem1
                                                && i + AppValue.PR1_INSERT_POSITION < mArticles!!.size &&
                                                !mArticles!![i + AppValue.PR1_INSERT_POSITION].is_pr
                                            ) {
                                                mArticles!!.add(i + AppValue.PR1_INSERT_POSITION, mPrItem1!!)
                                                adNum++
                                            }
                                            if (null != mPrItem2
                                                && i + AppValue.PR2_INSERT_POSITION < mArticles!!.size &&
                                                !mArticles!![i + AppValue.PR2_INSERT_POSITION].is_pr
                                            ) {
                                                mArticles!!.add(i + AppValue.PR2_INSERT_POSITION, mPrItem2!!)
                                                adNum++
                                            }
                                            if (null != mPrItem3
                                                && i + AppValue.PR3_INSERT_POSITION < mArticles!!.size &&
                                                !mArticles!![i + AppValue.PR3_INSERT_POSITION].is_pr
                                            ) {
                                                mArticles!!.add(i + AppValue.PR3_INSERT_POSITION, mPrItem3!!)
                                                adNum++
                                            }
                                            i += AppValue.PR_INSERT_INTERVAL
                                        }
                                    } else {
                                        // An empty page marks the end of the feed, and the footer
                                        // is removed below.
                                        mReadNo = 3
                                    }
                                    listInvalidate()
                                    if (view != null) {
                                        val lv = listView
                                        if (mReadNo == 3) {
                                            lv.removeFooterView(
                                                getFooter()
                                            )
                                        }
                                        if (itemsMore.size == 0) {
                                            lv.removeFooterView(
                                                getFooter()
                                            )
                                        }
                                    }
                                    // Clearing the flag last lets the next scroll to the bottom
                                    // start another load.
                                    mCallback!!.updateUnread()
                                    mIsOldLoad = false
                                }
                            }).execute(newUrl)
                    }
                }
            }
        }.start()
    }

    /**
     * Swipe refresh: the base class handles the gesture, and the host callback is then told to
     * refresh.
     */
    override fun onRefresh() {
        super.onRefresh()
        mCallback!!.onRefresh()
    }

    /**
     * Reloads the list from the database, replacing mArticles. With isFirst set, paging restarts
     * at page 1 and the footer is put back if it was removed.
     */
    fun setData(isFirst: Boolean) {
        if (isPause) {
            return
        }
        updateHeaderImage()
        if (isFirst && mReadNo != 1) {
            mReadNo = 1
            if (view != null && listView != null) {
                val lv = listView
                // Only added back when missing, so the footer is never attached twice.
                if (lv.getFooterViewsCount() == 0) {
                    lv.addFooterView(getFooter())
                }
            }
        }
        if (view != null) {
            if (listView != null) {
                setDbData(mSelectTaskListener)
            }
        }
    }

    /**
     * Redraws the list after mArticles changes in place; without a view there is nothing to
     * redraw.
     */
    private fun listInvalidate() {
        if (view == null) {
            return
        }
        val adapter = listAdapter
        if (adapter != null) {
            adapter.notifyDataSetChanged()
        }
        if (listView != null) {
            listView.invalidateViews()
        }
    }

    /**
     * Mutates data in place and returns the same list. It needs both data and mArticles non-null,
     * and it does one indexOf scan of mArticles per item.
     */
    private fun removeKnownArticles(data: ArrayList<Article>?): ArrayList<Article> {
        val it = data!!.iterator()
        while (it.hasNext()) {
            val article = it.next()
            val index = mArticles!!.indexOf(article)
            if (index >= 0) {
                it.remove()
            }
        }
        return data
    }

    /**
     * Builds a new adapter over mArticles with the current text size and preview mode, then
     * scrolls back to the remembered row and offset.
     */
    private fun setArticleItems() {
        if (null == activity) {
            return
        }
        if (null == view) {
            return
        }
        if (null == mArticles) {
            mArticles = ArrayList()
        }
        if (null != listView) {
            val adapter = ArticleAdapter(
                requireActivity(), mArticles!!
            )
            adapter.setBaseTextSize(mBaseTextSize)
            adapter.setPreview(mPreview)
            listAdapter = adapter
            listView.setSelectionFromTop(mScrollPosition, mScrollPositionOffset)
            listInvalidate()
        }
    }

    /**
     * Skipped while an article screen is open or no channel is set. The limit grows with the page
     * count; for example, mReadNo 2 reads twice ARTICLE_DB_READ_LIMIT rows for the channel id.
     */
    private fun setDbData(listener: SelectTaskListener?) {
        if (isShowArticle) return
        if (null == mChannel) return
        SelectArticle(requireActivity()).setTaskListener(listener).setLimit(mReadNo * AppValue.ARTICLE_DB_READ_LIMIT)
            .executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, mChannel!!.id.toString()
            )
    }

    /**
     * Full reload: onResponse replaces the list and resets the PR count, and onFinish, which
     * follows it, adds the PR rows and rebuilds the adapter.
     */
    private val mSelectTaskListener: SelectTaskListener = object : SelectTaskListener {
        override fun onResponse(items: ArrayList<Article>?) {
            mArticles = items
            adNum = 0
            if (null == mArticles) {
                mArticles = ArrayList(1)
            }
        }

        // Inserts PR rows only into the first block, at each slot strictly inside the list. For
        // example, a slot at index 5 needs at least six rows.
        override fun onFinish() {
            if (mPrItem1 != null) {
                if (AppValue.PR1_INSERT_POSITION < mArticles!!.size) {
                    mArticles!!.add(AppValue.PR1_INSERT_POSITION, mPrItem1!!)
                    adNum++
                }
            }
            if (mPrItem2 != null) {
                if (AppValue.PR2_INSERT_POSITION < mArticles!!.size) {
                    mArticles!!.add(AppValue.PR2_INSERT_POSITION, mPrItem2!!)
                    adNum++
                }
            }
            if (mPrItem3 != null) {
                if (AppValue.PR3_INSERT_POSITION < mArticles!!.size) {
                    mArticles!!.add(AppValue.PR3_INSERT_POSITION, mPrItem3!!)
                    adNum++
                }
            }
            setArticleItems()
            // Releases any loadOldData thread waiting for this reload to finish.
            latch.countDown()
        }
    }

    /**
     * mReadNo is incremented before this query runs, so the rows come back as every page up to the
     * new one. removeKnownArticles leaves only the rows not yet shown.
     */
    private val mOfflineReadTaskListener: SelectTaskListener =
        object : SelectTaskListener {
            // Holds the new rows between onResponse and onFinish, and is cleared on each response.
            var mList: ArrayList<Article> = ArrayList()
            override fun onResponse(items: ArrayList<Article>?) {
                mList.clear()
                mList.addAll(removeKnownArticles(items))
            }

            override fun onFinish() {
                // Offline rows are appended without PR insertion, unlike rows from the HTTP path.
                mArticles!!.addAll(mList)
                listInvalidate()
                if (view != null) {
                    val lv = listView
                    // At the last page, or when nothing new came back, the footer is removed and
                    // set to null, which stops loadOldData from loading further pages.
                    if (mReadNo == 3) {
                        lv.removeFooterView(getFooter())
                        mListFooter = null
                    } else if (mList.size == 0) {
                        lv.removeFooterView(getFooter())
                        mListFooter = null
                    }
                }
                mIsOldLoad = false
            }
        }

    /**
     * Used on resume after a pause. It only copies is_read onto rows equal to returned ones,
     * adding or removing no rows.
     */
    private val mReadTaskListener: SelectTaskListener = object : SelectTaskListener {
        override fun onResponse(items: ArrayList<Article>?) {
            if (null != mArticles && mArticles!!.size != 0) {
                for (article in items!!) {
                    val index = mArticles!!.indexOf(article)
                    if (index >= 0) {
                        mArticles!![index].is_read = article.is_read
                    }
                }
            }
        }

        override fun onFinish() {
            listInvalidate()
        }
    }

    /**
     * Clears the adapter before the base class destroys the view, and marks the view as gone so
     * setUserVisibleHint no longer touches the list.
     */
    override fun onDestroyView() {
        listAdapter = null
        super.onDestroyView()
        isViewCreated = false
        ApplicationBase.removeObserver(this)
    }

    /**
     * Restores saved state, reads the arguments, adds the header and footer, wires click and
     * scroll handling, then starts the first database load. The adapter is set later, by that
     * load's listener.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (null != savedInstanceState) {
            mBaseTextSize = savedInstanceState.getInt("SAVE_BASE_TEXT_SIZE", 14)
            mPreview = savedInstanceState.getBoolean("SAVE_LIST_PREVIEW")
            mScrollPosition = savedInstanceState.getInt("SAVE_POSITION")
            mScrollPositionOffset = savedInstanceState.getInt("SAVE_POSITION_Y")
            isShowArticle = savedInstanceState.getBoolean("SAVE_SHOW_ARTICLE")
        }
        // The host's current text size overrides the restored one.
        mBaseTextSize = mCallback!!.getTextSize()
        // On Android 13 and later the typed getSerializable overload is used; older versions use
        // the untyped call with a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mAdvertisement =
                requireArguments().getSerializable(
                    "INTENT_ARTICLE_ADVERTISEMENT",
                    Advertisement::class.java
                )
            mChannel =
                requireArguments().getSerializable(
                    "INTENT_ARTICLE_CHANNEL", Channel::class.java
                )
        } else {
            mAdvertisement =
                requireArguments().getSerializable(
                    "INTENT_ARTICLE_ADVERTISEMENT"
                ) as Advertisement?
            mChannel =
                requireArguments().getSerializable(
                    "INTENT_ARTICLE_CHANNEL"
                ) as Channel?
        }
        // PR channels get no PR rows mixed into their list.
        if (mChannel != null) {
            if (!mChannel!!.pr) {
                mPrItem1 = ArticleHelper.instance.findPr(
                    activity, mChannel!!.id.toString(), "1"
                )
                mPrItem2 = ArticleHelper.instance.findPr(
                    activity, mChannel!!.id.toString(), "2"
                )
                mPrItem3 = ArticleHelper.instance.findPr(
                    activity, mChannel!!.id.toString(), "3"
                )
            }
        }
        // Lets the list take part in nested scrolling with a scrolling parent layout.
        ViewCompat.setNestedScrollingEnabled(listView, true)
        listView.setVerticalFadingEdgeEnabled(false)
        listView.setDivider(ColorDrawable(-0x111112))
        listView.setDividerHeight(
            resources.getDimension(R.dimen.fragment_channel_divider_height).toInt()
        )
        listView.setSelector(
            ContextCompat.getDrawable(
                requireActivity(), R.drawable.fragment_channel_list_row
            )
        )
        listView.addHeaderView(getHeader())
        // Ignored while an article screen is open. For example, with the header present, list
        // position 3 maps to index 2. The range check also excludes the header and the footer.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (isShowArticle) return@setOnItemClickListener
            mCallback!!.onItemClick()
            val offset = if (mHeader != null) 1 else 0
            val p = position - offset
            val pos =
                p - articleStartPosition
            if (0 <= pos && pos < mArticles!!.size) {
                FirebaseCrashlytics.getInstance().log("channel")
                val intent = Intent()
                intent.setClass(requireActivity(), ArticleActivity::class.java)
                intent.putExtra("INTENT_ARTICLE_CHANNEL", mChannel)
                intent.putExtra(
                    "INTENT_ARTICLE_ADVERTISEMENT", mAdvertisement
                )
                intent.putExtra("INTENT_ARTICLE_URL", mArticles!![pos].link)
                intent.putExtra(
                    "INTENT_ARTICLE_INDEX_STATE", mCallback!!.indexStateScID()
                )
                intent.putExtra("INTENT_ARTICLE_READNO", mReadNo)
                intent.putExtra("INTENT_AD_NUM", adNum)
                // The article screen reads the full list through ApplicationBase, and
                // onActivityResult takes it back the same way.
                ApplicationBase.setArticles(mArticles!!)
                startActivityForResult(intent, REQUEST_CODE)
                // Blocks repeated taps and database reloads until onResume clears the flag.
                isShowArticle = true
            }
        }
        // The footer is only shown while more pages can load.
        if (mReadNo < 3) {
            listView.addFooterView(getFooter())
        }
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(
                view: AbsListView,
                scrollState: Int
            ) {
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                mScrollPosition = firstVisibleItem
                if (null != listView.getChildAt(0)) {
                    mScrollPositionOffset = listView.getChildAt(0).top
                }
                // Counts include the header and footer. For example, with 25 items, the first
                // visible at 18 and 7 visible, the bottom is reached. This repeats while the list
                // stays at the bottom, and the lock in loadOldData drops the extra calls.
                if (totalItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
                    loadOldData()
                }
            }
        })
        setDbData(mSelectTaskListener)
        ApplicationBase.addObserver(this)
    }

    /**
     * Refreshes the clip icons of the visible rows each time the page becomes visible, since clips
     * may have changed elsewhere.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isViewCreated && isVisibleToUser) {
            setClip()
        }
    }

    /**
     * Walks the visible positions, keeping a child index in step with them. Header and footer
     * positions yield no Article and are skipped, but they still advance the child index.
     */
    private fun setClip() {
        val lv = listView
        var i = lv.getFirstVisiblePosition()
        val last = lv.getLastVisiblePosition()
        // index of the visible child row that belongs to position i
        var child = 0
        while (i <= last) {
            val article = lv.getItemAtPosition(i++) as Article?
            if (article != null) {
                if (!article.is_pr) {
                    val dateTextView =
                        lv.getChildAt(child).findViewById<TextView>(R.id.fragment_article_row_date_textview)
                    dateTextView.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        if (ClipHelper.isClipped(context, article)) R.drawable.ic_clip else 0,
                        0
                    )
                }
            }
            child++
        }
    }

    /**
     * Stores the size for future adapters and applies it now if an adapter exists.
     */
    fun setTextSize(textSize: Int) {
        mBaseTextSize = textSize
        val adapter = listAdapter
        if (adapter != null) {
            adapter.setBaseTextSize(mBaseTextSize)
            listInvalidate()
        }
    }

    /**
     * Handles a successful return from the article screen that reports a position: it takes back
     * the shared list, rebuilds the adapter and scrolls to that row. Any other result goes to the
     * base class.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                if (data.hasExtra("INTENT_POSITION")) {
                    var position =
                        data.getIntExtra(
                            "INTENT_POSITION", 0
                        )
                    mArticles = ApplicationBase.getArticles()
                    ApplicationBase.removeArticles()
                    // The page count is derived from the list size by integer division; for
                    // example, 2.5 times the limit gives 2. It is raised to at least 1 just below.
                    mReadNo = mArticles!!.size / AppValue.ARTICLE_DB_READ_LIMIT
                    if (mReadNo < 1) {
                        mReadNo = 1
                    }
                    adNum = 0
                    // The returned list may differ from the one handed over, so the PR count is
                    // recalculated from is_pr.
                    for (a in mArticles!!) {
                        if (a.is_pr) {
                            adNum++
                        }
                    }
                    if (position < 0) {
                        position = 0
                    }
                    val adapter = ArticleAdapter(
                        requireActivity(), mArticles!!
                    )
                    adapter.setBaseTextSize(mBaseTextSize)
                    adapter.setPreview(mPreview)
                    listAdapter = adapter
                    listView.setSelectionFromTop(position, 0)
                    // The footer is removed when the list is empty or the last page has been
                    // reached.
                    if (mReadNo != 3 && mArticles!!.size == 0) {
                        listView.removeFooterView(getFooter())
                    } else if (mReadNo == 3) {
                        listView.removeFooterView(getFooter())
                    }
                    listInvalidate()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Fetches the host callback, announces this fragment to it, and takes the initial preview
     * mode.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mCallback = (activity as ChannelFragmentCallbackProvider?)!!.channelFragmentCallback
        mCallback!!.onAttach(this)
        mPreview = mCallback!!.isPreview()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A long press toggles the clip state of an article row. Header, footer and PR rows return
        // false, so the press is not consumed. Both branches update the row, the clip store, the
        // icon, the host and the observers.
        listView.setOnItemLongClickListener { adapterView: AdapterView<*>, rowView: View, pos: Int, _: Long ->
            val article = adapterView.getAdapter().getItem(pos) as Article? ?: return@setOnItemLongClickListener false
            if (article.is_pr) return@setOnItemLongClickListener false
            val dateTextView =
                rowView.findViewById<TextView>(R.id.fragment_article_row_date_textview)
            if (ClipHelper.isClipped(context, article)) {
                article.isClipped = false
                ClipHelper.delete(context, article.link)
                dateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                mCallback!!.onItemLongClick(false)
                ApplicationBase.notifyRemove(article)
            } else {
                article.isClipped = true
                ClipHelper.insert(context, Clip.convert(article))
                dateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clip, 0)
                mCallback!!.onItemLongClick(true)
                CXHelper(context).trackClip(article, CXHelper.PageKind.INDEX)
                ApplicationBase.notifyAdd(article)
            }
            true
        }
        // From this point, setUserVisibleHint may update the clip icons.
        isViewCreated = true
    }

    /**
     * Marks the pause so that onResume reloads read flags, and asks the adapter to cancel its
     * pending work.
     */
    override fun onPause() {
        super.onPause()
        isPause = true
        val adapter = listAdapter
        adapter?.requestCancel()
    }

    /**
     * Only the text size and preview mode are written here.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putInt("SAVE_BASE_TEXT_SIZE", mBaseTextSize)
        savedInstanceState.putBoolean("SAVE_LIST_PREVIEW", mPreview)
    }

    override fun onResume() {
        super.onResume()
        val isPreview = mCallback!!.isPreview()
        // After a pause, only read flags are reloaded. Otherwise the adapter is touched only if
        // the preview setting changed meanwhile. The article flag is cleared first, or setDbData
        // would skip the reload.
        isShowArticle = false
        if (isPause && null != mArticles) {
            setDbData(mReadTaskListener)
            setPreview(mCallback!!.isPreview())
        } else if ((isPreview != mPreview)) {
            setPreview(mCallback!!.isPreview())
        }
        isPause = false
    }

    /**
     * Stores the mode for future adapters and applies it to the current one if it exists.
     */
    private fun setPreview(preview: Boolean) {
        mPreview = preview
        val adapter = listAdapter
        if (adapter != null) {
            adapter.setPreview(preview)
            listInvalidate()
        }
    }

    /**
     * Observer callback: flags the first row in the adapter with the same link as clipped, then
     * redraws. It does nothing without an adapter.
     */
    override fun addClip(article: Article?) {
        val adapter = listAdapter
        if (adapter != null) {
            val articles = adapter.mItems as ArrayList<Article>?
            for (i in 0 until articles!!.size) {
                val a = articles[i]
                if (a.link == article!!.link) {
                    a.isClipped = true
                    break
                }
            }
            listInvalidate()
        }
    }

    /**
     * Clip imports need no action in this list.
     */
    override fun onImportClip() {
    }

    /**
     * Observer callback, the reverse of addClip: it clears the clip flag on the first row with the
     * same link.
     */
    override fun removeClip(article: Article?) {
        val adapter = listAdapter
        if (adapter != null) {
            val articles = adapter.mItems as ArrayList<Article>?
            for (i in 0 until articles!!.size) {
                val a = articles[i]
                if (a.link == article!!.link) {
                    a.isClipped = false
                    break
                }
            }
            listInvalidate()
        }
    }

    /**
     * From now on, loadOldData threads wait until the next full select finishes or the update is
     * canceled.
     */
    override fun onStartUpdate() {
        latch = CountDownLatch(1)
    }

    /**
     * Releases waiting loadOldData threads when no reload will follow.
     */
    override fun onCancelUpdate() {
        latch.countDown()
    }

    companion object {
        /**
         * Identifies results coming back from ArticleActivity in onActivityResult.
         */
        private const val REQUEST_CODE = 102
        /**
         * Stores both values under the argument keys that onActivityCreated reads back.
         */
        fun createFragment(
            advertisement: Advertisement?,
            channel: Channel?
        ): ChannelFragment {
            val fragment = ChannelFragment()
            val bundle = Bundle()
            bundle.putSerializable("INTENT_ARTICLE_ADVERTISEMENT", advertisement)
            bundle.putSerializable("INTENT_ARTICLE_CHANNEL", channel)
            fragment.arguments = bundle
            return fragment
        }
    }
}
