/*
 * Shows one channel's articles as a vertical pager with one page per article, and keeps the shared
 * article list, PR inserts, ad fragment, tracking and paging in step. Articles come from
 * ApplicationBase when opened from the list, or from the database when opened from an alarm or
 * widget. setData inserts PR items, builds the adapter and page listener, and jumps to the
 * starting position. Each page change runs onArticlePositionChanged, which marks the article read,
 * shows or hides the ad, sends tracking and fills in the next title. Nearing the end calls
 * loadAdditionalData, which fetches the next RSS page when online or the next database page when
 * offline. Leaving either hands the list and position back to the list screen, or restarts
 * FirstActivity for alarm and widget launches.
 */
package jp.talvolix.android.NewsReader

import LambergaR.VerticalViewPager.VerticalViewPager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import jp.talvolix.android.NewsReader.ad.MessagePlus
import jp.talvolix.android.NewsReader.adapter.ArticleVerticalPagerAdapter
import jp.talvolix.android.NewsReader.background.HttpTask
import jp.talvolix.android.NewsReader.dialog.TextSizePopupMenu
import jp.talvolix.android.NewsReader.fragment.AdFragment
import jp.talvolix.android.NewsReader.fragment.ImageFragment
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.provider.ClipHelper
import jp.talvolix.android.NewsReader.provider.RankingHelper
import jp.talvolix.android.NewsReader.provider.db.SelectArticle
import jp.talvolix.android.NewsReader.provider.db.SelectTaskListener
import jp.talvolix.android.NewsReader.rss.RssParser
import jp.talvolix.android.NewsReader.state.IndexContext
import jp.talvolix.android.NewsReader.tracker.CXHelper
import jp.talvolix.android.NewsReader.tracker.TrackingHelper
import jp.talvolix.android.NewsReader.util.AnimationUtil
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.ChannelRank
import jp.talvolix.android.NewsReader.util.DeviceEthernet
import jp.talvolix.android.NewsReader.util.DeviceType
import jp.talvolix.android.NewsReader.util.Share
import jp.talvolix.android.NewsReader.view.ArticleView
import jp.talvolix.android.NewsReader.view.BaseActivity
import org.jsoup.Jsoup
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Implements ImageFragment.ImageFragmentCallbackProvider so the image fragment can read the index
 * state and ask this activity to close the enlarged image.
 */
open class ArticleActivity : BaseActivity(), ImageFragment.ImageFragmentCallbackProvider {
    /**
     * Read from the intent. When it is null, onCreate stops before building the pager, setData
     * ends the activity, and onConfigurationChanged does nothing.
     */
    private var mAdvertisement: Advertisement? = null
    var mChannel: Channel? = null
    /**
     * Channels read through OpmlUtil. readPr uses them to find every channel that shares the
     * current channel's PR URL for a slot.
     */
    private var mChannels: ArrayList<Channel>? = null
    /**
     * The list the pager shows, with PR items inserted in place. It is handed back through
     * ApplicationBase before returning to the list, so positions there include the inserted PR
     * items.
     */
    @JvmField
    var mArticles: ArrayList<Article>? = null
    private var mAdFragment: AdFragment? = null
    var mVerticalViewPager: VerticalViewPager? = null
    @JvmField
    var mArticleVerticalPagerAdapter: ArticleVerticalPagerAdapter? = null
    var mNextTextView: TextView? = null
    /**
     * Decides together with the PR flags whether the banner ad fragment is shown and which bottom
     * padding the pager gets.
     */
    private var mIsMobile = false
    var mIsIntentAlarm = false
    var mIsIntentWidget = false
    /**
     * After the first tracked article, later calls to cxHelper.trackShowArticle pass -1 instead of
     * the position.
     */
    private var mIsFirstSCsend = false
    /**
     * Bottom padding applied to the pager when the ad is visible. mNoAdHeight is used when it is
     * hidden.
     */
    private var mAdHeight = 0
    private var mNoAdHeight = 0
    /**
     * False until the ad has been shown once, so the first show uses the ad as loaded by checkAd
     * and each later show reloads it.
     */
    private var mIsAdReload = false
    /**
     * Starts from INTENT_AD_NUM and grows by one per PR item insertAd adds. onCreate subtracts it
     * from the list size so that offset counts only database articles.
     */
    private var adNum = 0

    /** 記事一覧に挿入するPR記事  */
    private var prItem1: Article? = null
    private var prItem2: Article? = null
    private var prItem3: Article? = null
    /**
     * Gets one add per article shown and is saved in onPause.
     */
    private var mChannelRank: ChannelRank? = null
    private var cxHelper: CXHelper? = null
    private var trackingHelper: TrackingHelper? = null
    /**
     * Link of the last article sent to tracking, so that selecting the same page again does not
     * count a second view.
     */
    private var lastTrackedArticle: String? = null
    /**
     * Set from the required intent extra. Containing "it_date" routes read marking to
     * ArticleHelper instead of RankingHelper.
     */
    var mIndexState = ""
    /**
     * -1 means not yet known, and setData then looks the article up by INTENT_ARTICLE_URL. It is
     * saved across recreation and set on every page selection.
     */
    private var currentPosition = -1
    var mIsShowTextDialog = false
    private var isImageExpanded = false
    /**
     * True while the image layer fades out, so repeated back or close presses start only one hide.
     */
    private var isInHideImageAnimation = false

    /** 画像を拡大した時の向きを保存して、画像を閉じた時の向きと比較する  */
    private var orientation = 0

    /** ページ送り時の追加読み込み判定に使うインスタンス変数  */
    var previousItemCount = 0
    /**
     * Number of RSS feed pages considered loaded, from 1 to 3. loadAdditionalData requests page
     * pageNo + 1 and stops once pageNo exceeds 2.
     */
    private var pageNo = 0
    /**
     * Number of database articles already consumed, PR items excluded. It is the offset for the
     * next offline database page.
     */
    @JvmField
    var offset = 0
    /**
     * True while a further page is being fetched, which blocks new requests from onPageSelected.
     */
    var loading = false
    /**
     * Set, together with trackingArea, just before the visible page is left. trackLeave sends both
     * and clears them, so each leave is reported once.
     */
    var leaveAction: CXHelper.LeaveAction? = null
    var trackingArea: CXHelper.TrackingArea? = null
    /**
     * False while a DP-category PR page waits for its impression. onProgress sends the impression
     * and sets this back to true.
     */
    var mImpSend = true
    var crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
    private var navigationBarColor = 0

    /**
     * Waits 800 ms on the main looper before fading out the loading indicator. onProgress calls it
     * once the current article reaches 90 percent.
     */
    private fun hideProgress() {
        Handler(Looper.getMainLooper()).postDelayed({
            AnimationUtil.fadeOut(this, findViewById<View>(R.id.activity_article_load_progress), null)
        }, 800)
    }

    /**
     * Builds a new callback object on each call. Closing the fragment routes to hideImage, and
     * attach does nothing.
     */
    private fun imageFragmentCallback(): ImageFragment.ImageFragmentCallback {
        return object : ImageFragment.ImageFragmentCallback {
            override fun indexStateScID(): String {
                return mIndexState
            }

            override fun onAttach(fragment: ImageFragment) {}
            override fun onClose() {
                hideImage()
            }
        }
    }

    override fun getImageFragmentCallback(): ImageFragment.ImageFragmentCallback
        = imageFragmentCallback()

    /**
     * Reads the intent and saved state, then either reuses the shared article list or loads from
     * the database. Either path ends in setData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        crashlytics.log("onCreate")
        setContentView(R.layout.activity_article)
        setSupportActionBar(findViewById<Toolbar>(R.id.activity_article_tool_bar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // A restored position wins over the intent URL, because setData only searches by URL while
        // currentPosition is negative.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(SAVE_PAGE_POSITION)
            crashlytics.setCustomKey("saved_position", currentPosition)
        }
        // The non-null assertion throws when INTENT_ARTICLE_INDEX_STATE is absent, so every
        // launching intent must carry it.
        mIndexState = intent.getStringExtra("INTENT_ARTICLE_INDEX_STATE")!!
        mIsIntentAlarm = intent.getBooleanExtra("INTENT_ALARM", false)
        val message = intent.getStringExtra("INTENT_NOTIFY_MESSAGE")
        mIsIntentWidget = intent.getBooleanExtra("INTENT_WIDGET", false)
        crashlytics.setCustomKey("state", mIndexState)
        crashlytics.setCustomKey("alarm", mIsIntentAlarm)
        crashlytics.setCustomKey("widget", mIsIntentWidget)
        // A fresh alarm or widget launch ignores ApplicationBase and leaves mArticles null, which
        // makes the database path below run. Recreation and normal launches reuse the shared list.
        if (!(mIsIntentWidget || mIsIntentAlarm) || savedInstanceState != null) {
            mArticles = ApplicationBase.getArticles()
            crashlytics.log("retrieve articles")
        }
        adNum = intent.getIntExtra("INTENT_AD_NUM", 0)
        mChannels = OpmlUtil(this).channels
        mAdHeight = resources.getDimension(R.dimen.article_contents_height_ad).toInt()
        mNoAdHeight = resources.getDimension(R.dimen.article_contents_height_noad).toInt()
        mIsMobile = DeviceType.isMobile(this)
        mChannelRank = ChannelRank(this)
        // From Tiramisu on, the typed getSerializableExtra overload is used. Older versions cast
        // the untyped result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mAdvertisement = intent.getSerializableExtra("INTENT_ARTICLE_ADVERTISEMENT", Advertisement::class.java) as Advertisement?
            mChannel = intent.getSerializableExtra("INTENT_ARTICLE_CHANNEL", Channel::class.java) as Channel?
        } else {
            mAdvertisement = intent.getSerializableExtra("INTENT_ARTICLE_ADVERTISEMENT") as Advertisement?
            mChannel = intent.getSerializableExtra("INTENT_ARTICLE_CHANNEL") as Channel?
        }
        // Without an advertisement or a channel the activity stays open with only the toolbar set
        // up. Nothing later builds the pager in this case.
        if (mAdvertisement == null || mChannel == null) {
            return
        }
        val colorDrawable = ColorDrawable(mChannel!!.toolbarColor)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        window.statusBarColor = mChannel!!.statusColor
        title = mChannel!!.title
        trackingHelper = TrackingHelper(this)
        cxHelper = CXHelper(this)
        // Launch tracking runs for a widget launch, or for an alarm launch that carries a
        // notification message.
        if (mIsIntentAlarm && message != null || mIsIntentWidget) {
            trackingHelper!!.trackAppLaunch()
            cxHelper!!.trackAppLaunch(message)
        }
        // PR channels get no inserted PR items. Other channels look up slots "1", "2" and "3", and
        // any slot without an item stays null and is skipped by insertAd.
        if (!mChannel!!.pr) {
            prItem1 = ArticleHelper.instance.findPr(applicationContext, mChannel!!.id.toString(), "1")
            prItem2 = ArticleHelper.instance.findPr(applicationContext, mChannel!!.id.toString(), "2")
            prItem3 = ArticleHelper.instance.findPr(applicationContext, mChannel!!.id.toString(), "3")
        }
        if (mArticles != null) {
            // pageNo is derived from the database articles in hand. For example, 45 items with
            // adNum 3 give an offset of 42 and page 3, an offset of 25 gives page 2, and 20 or
            // fewer give page 1.
            offset = mArticles!!.size - adNum
            pageNo = if (40 < offset) {
                3
            } else if (20 < offset) {
                2
            } else {
                1
            }
            setData(mArticles)
        } else {
            crashlytics.log("no articles")
            currentPosition = -1
            // Page 1 loads 20 articles from the database. The result arrives through
            // mSelectTaskListener, which passes it to setData.
            setDbData(1)
        }
    }

    /**
     * チャンネルの記事を DB から page * 20 件読み込む
     */
    open fun setDbData(page: Int) {
        // Returns without a channel, so no listener fires and the screen stays without a pager.
        if (mChannel == null) {
            return
        }
        // The select task runs on the shared thread pool with the channel id as its argument and a
        // limit of page times 20.
        SelectArticle(this).setTaskListener(mSelectTaskListener)
            .setLimit(page * 20)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mChannel!!.id.toString())
    }

    /**
     * Stores the rows from onResponse and hands them to setData in onFinish. A null or empty
     * result makes setData show the read error and finish.
     */
    val mSelectTaskListener: SelectTaskListener = object : SelectTaskListener {
        var mItems: ArrayList<Article>? = null
        override fun onResponse(items: ArrayList<Article>?) {
            mItems = items
        }

        override fun onFinish() {
            setData(mItems)
        }
    }
    /**
     * Receives the offline pages that loadAdditionalData requests. onFinish appends them the same
     * way the RSS path does, and any exception, including a null result, shows the read error and
     * finishes the activity.
     */
    private val additionalDataTaskListener: SelectTaskListener = object : SelectTaskListener {
        var mItems: ArrayList<Article>? = null
        override fun onResponse(items: ArrayList<Article>?) {
            // Empties the previously held batch before keeping the new one.
            mItems?.clear()
            mItems = items
        }

        override fun onFinish() {
            try {
                val itemCount = mItems!!.size
                // The offset grows by the raw row count before duplicates are dropped, so the next
                // database page starts after every row already fetched.
                offset += itemCount
                removeKnownArticles(mItems!!)
                // The adapter receives a shallow copy of the new rows. insertAd then works on
                // mArticles, and the next title is read from mArticles.
                mArticleVerticalPagerAdapter!!.addItem(mItems!!.clone() as ArrayList<Article>)
                insertAd()
                ApplicationBase.setArticles(mArticles!!)
                mArticleVerticalPagerAdapter!!.notifyDataSetChanged()
                val currentItemPosition = mVerticalViewPager!!.currentItem
                val nextItemPosition = currentItemPosition + 1
                // Runs only when there is a following item. The back view shows only when the
                // current page is the last item.
                if (nextItemPosition < mArticles!!.size) {
                    findViewById<View>(R.id.activity_article_back).visibility = if (mArticles!!.size - 1 == currentItemPosition) View.VISIBLE else View.GONE
                    mNextTextView!!.text = mArticles!![nextItemPosition].subject
                }
            } catch (e: Exception) {
                Toast.makeText(this@ArticleActivity, getString(R.string.activity_article_read_error), Toast.LENGTH_SHORT)
                    .show()
                finish()
            }
        }
    }

    /**
     * Removes, in place, every item that mArticles already contains as judged by Article equality
     * through indexOf, then returns the same list. Each item costs a linear search of mArticles.
     */
    private fun removeKnownArticles(data: ArrayList<Article>): ArrayList<Article> {
        val itemIterator = data.iterator()
        while (itemIterator.hasNext()) {
            val item = itemIterator.next()
            if (mArticles!!.indexOf(item) >= 0) {
                itemIterator.remove()
            }
        }
        return data
    }

    /**
     * 表示中の記事が変わった時の処理（既読・広告・計測）
     */
    @SuppressLint("SetTextI18n")
    private fun onArticlePositionChanged(position: Int) {
        // Called for the starting page in setData and for every page selection. The steps below
        // depend on the article at this index.
        val article = mArticles!![position]
        if (!article.is_read) {
            // PR channels and the date index mark reads through ArticleHelper. The ranking index
            // uses RankingHelper. The article's is_read flag is set either way, so each article is
            // marked only once per list.
            if (mChannel!!.pr || mIndexState.contains("it_date")) {
                ArticleHelper.instance.alreadyRead(this, article.id)
            } else {
                RankingHelper.instance!!.alreadyRead(this, article.id)
            }
            readPr(article)
            article.is_read = true
        }
        val fm = supportFragmentManager
        val tr = fm.beginTransaction()
        // The ad shows only on mobile devices, for a non-PR article in a non-PR channel.
        // mIsAdReload is set after the check, so the first show does not reload and later shows
        // do.
        if (!mChannel!!.pr && !article.is_pr && mIsMobile) {
            if (mIsAdReload) {
                mAdFragment!!.reload()
            }
            mIsAdReload = true
            tr.show(mAdFragment!!)
        } else {
            tr.hide(mAdFragment!!)
            mIsAdReload = false
            // An article in the AD_TYPE_MP category sends its slot's impression URL, when the
            // channel has one, each time its page is selected.
            if (article.category == MessagePlus.AD_TYPE_MP) {
                val impressionUrl = mChannel!!.getMessageUrl(article.pr_no)
                if (impressionUrl != null) {
                    Log.e("pr mp imp", impressionUrl)
                    HttpTask().setUserAgent(getString(R.string.user_agent_messageplus_impresstion)).execute(impressionUrl)
                }
            }
        }
        tr.commit()
        // The bottom padding repeats the ad decision above, so that content does not sit under a
        // visible ad.
        if (!mChannel!!.pr && !article.is_pr && mIsMobile) {
            mVerticalViewPager!!.setPadding(0, 0, 0, mAdHeight)
        } else {
            mVerticalViewPager!!.setPadding(0, 0, 0, mNoAdHeight)
        }
        val itemCount = mArticles!!.size
        val nextPosition = position + 1
        // Fills the next-article label, prefixed with the PR label when the next item is a PR
        // item. Nothing changes on the last page.
        if (itemCount > nextPosition) {
            val pr = if (mArticles!![nextPosition].is_pr) getString(R.string.fragment_channel_adapter_pr) else ""
            mNextTextView!!.text = pr + mArticles!![nextPosition].subject
            findViewById<View>(R.id.activity_article_next_layout).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.activity_article_back).visibility = if (mArticles!!.size - 1 == position) View.VISIBLE else View.GONE
        mChannelRank!!.add(mChannel!!.id)
        // Skips the AD_TYPE_DP category and repeat selections. The check uses startsWith, so a
        // stored link that begins with the current link also counts as already tracked.
        if (article.category != MessagePlus.AD_TYPE_DP && (lastTrackedArticle == null || !lastTrackedArticle!!.startsWith(article.link))) {
            val sendPosition = if (!mIsFirstSCsend) position else -1
            trackingHelper!!.trackShowArticle(article, mChannel!!)
            cxHelper!!.trackShowArticle(article, mChannel!!, sendPosition, mIndexState)
            lastTrackedArticle = article.link
            mIsFirstSCsend = true
        }
        // A DP-category PR page is set with the flag true when it becomes current. Clearing
        // mImpSend lets onProgress send its impression once, at 95 percent.
        if (article.is_pr && article.category == MessagePlus.AD_TYPE_DP) {
            val articleView = getArticleView(position)
            articleView.webView.setArticle(article, mChannel!!.toolbarColorString, true)
            mImpSend = false
        }
        // Rebuilds the options menu so the clip icon and item visibility follow the current
        // article.
        invalidateOptionsMenu()
    }

    /**
     * 既読にしたPR記事URLを既読にする
     */
    private fun readPr(article: Article) {
        // For a PR article, marks slot pr_no as read in every channel whose URL for that slot
        // equals the current channel's. For example, pr_no 2 with three channels sharing
        // message_plus_url2 gives three alreadyReadPr calls, the current channel included.
        if (article.is_pr) {
            if (mChannels != null) {
                for (c in mChannels!!) {
                    if (c.message_plus_url == mChannel!!.message_plus_url && article.pr_no == 1) {
                        ArticleHelper.instance.alreadyReadPr(this, c.id.toString(), "1")
                    }
                    if (c.message_plus_url2 == mChannel!!.message_plus_url2 && article.pr_no == 2) {
                        ArticleHelper.instance.alreadyReadPr(this, c.id.toString(), "2")
                    }
                    if (c.message_plus_url3 == mChannel!!.message_plus_url3 && article.pr_no == 3) {
                        ArticleHelper.instance.alreadyReadPr(this, c.id.toString(), "3")
                    }
                }
            }
        }
    }

    /**
     * Asks the adapter, through instantiateItem, for the ArticleView at the given pager position.
     */
    private fun getArticleView(position: Int): ArticleView {
        return mArticleVerticalPagerAdapter!!.instantiateItem(mVerticalViewPager!!, position)
    }

    /**
     * Back first closes an enlarged image and consumes the key. Otherwise it leaves the screen the
     * same way the home button does, and still passes the key to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<View>(R.id.activity_article_image_layout).visibility == View.VISIBLE) {
                hideImage()
                return true
            }
            if (mIsIntentAlarm || mIsIntentWidget) {
                showFirstActivity()
            } else {
                returnToList()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * A pending leaveAction, such as one set by the next button, means a leave is already waiting
     * to be reported. Only otherwise is the page reported as disappearing.
     */
    override fun onPause() {
        if (leaveAction == null) {
            trackLeaveCurrentArticle()
        }
        super.onPause()
        if (mChannelRank != null) {
            mChannelRank!!.save()
        }
    }

    /**
     * Sends a leave only for a valid position and only when both the action and the scroll area
     * are set. It then clears both, so a later call without new values sends nothing.
     */
    private fun trackLeave(articlePosition: Int) {
        if (articlePosition >= 0 && articlePosition < mArticles!!.size) {
            val article = mArticles!![articlePosition]
            if (leaveAction != null && trackingArea != null) {
                cxHelper!!.trackLeave(leaveAction!!, trackingArea!!, article)
                trackingArea = null
                leaveAction = null
            }
        }
    }

    /**
     * Reports the current page as DISAPPEAR, using the scroll area its WebView reports at this
     * moment.
     */
    private fun trackLeaveCurrentArticle() {
        if (mVerticalViewPager == null) {
            return
        }
        leaveAction = CXHelper.LeaveAction.DISAPPEAR
        trackingArea = getArticleView(mVerticalViewPager!!.currentItem).webView.getScrollArea()
        trackLeave(mVerticalViewPager!!.currentItem)
    }

    /**
     * Fetches the advertising ID on a background thread and stores it in preferences. An empty
     * string is stored when ad tracking is limited, the ID is null, or one of the listed
     * exceptions is thrown.
     */
    override fun onResume() {
        super.onResume()
        val thread = Thread {
            val preferences = AppPreferences(applicationContext)
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
                if (adInfo.isLimitAdTrackingEnabled) {
                    preferences.advertisingId = ""
                } else if (adInfo.id != null) {
                    preferences.advertisingId = adInfo.id!!
                } else {
                    preferences.advertisingId = ""
                }
            } catch (e: IOException) {
                preferences.advertisingId = ""
            } catch (e: IllegalStateException) {
                preferences.advertisingId = ""
            } catch (e: NullPointerException) {
                preferences.advertisingId = ""
            } catch (e: GooglePlayServicesRepairableException) {
                preferences.advertisingId = ""
            } catch (e: GooglePlayServicesNotAvailableException) {
                preferences.advertisingId = ""
            }
        }
        thread.start()
    }

    /**
     * Saves the last selected position. onCreate reads it back so that recreation returns to the
     * same page.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVE_PAGE_POSITION, currentPosition)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share_provider, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Clip and text size are offered only when the list is non-empty and the current article is
     * not a PR item. The clip icon reflects whether the article is already clipped.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemClip = menu.findItem(R.id.menu_share_provider_clip)
        val itemTextSize = menu.findItem(R.id.menu_share_provider_textsize)
        if (mArticles != null) {
            if (mArticles!!.size > 0) {
                if (!mArticles!![mVerticalViewPager!!.currentItem].is_pr) {
                    itemClip.setIcon(if (isClip) R.drawable.ic_clip_on else R.drawable.ic_clip_off)
                    itemClip.isVisible = true
                    itemTextSize.isVisible = true
                } else {
                    itemClip.isVisible = false
                    itemTextSize.isVisible = false
                }
            } else {
                itemClip.isVisible = false
                itemTextSize.isVisible = false
            }
        } else {
            itemClip.isVisible = false
            itemTextSize.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Home behaves like back. Its id then falls to the else branch below, which returns the result
     * of super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (findViewById<View>(R.id.activity_article_image_layout).visibility == View.VISIBLE) {
                hideImage()
            } else {
                if (mIsIntentAlarm || mIsIntentWidget) {
                    showFirstActivity()
                } else {
                    returnToList()
                }
            }
        }
        // With no articles loaded there is nothing to share, so every item is reported as handled.
        if (mArticles == null) {
            return true
        }
        val title = mArticles!![mVerticalViewPager!!.currentItem].subject
        val url = mArticles!![mVerticalViewPager!!.currentItem].link
        val content = mArticles!![mVerticalViewPager!!.currentItem].encoded
        when (item.itemId) {
            R.id.menu_share_provider_share -> {
                // trimIndent removes the common indentation, leaving the title and the URL on two
                // lines.
                val message = """
     $title
     $url
     """.trimIndent()
                Share.intentOther(this, message)
            }
            R.id.menu_share_provider_browser -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            R.id.menu_share_provider_mail -> Share.intentMail(this, title, url, getString(R.string.activity_article_detail_menu_mail))
            R.id.menu_share_provider_clip -> saveClip()
            R.id.menu_share_provider_textsize -> showTextSizeDialog()
            R.id.menu_share_provider_copy_url -> copyURL()
            R.id.menu_share_provider_contact_about_article -> contactAboutArticle()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Stores the list, PR items included, in ApplicationBase. The current pager index goes back as
     * INTENT_POSITION with RESULT_OK.
     */
    private fun returnToList() {
        ApplicationBase.setArticles(mArticles!!)
        val returnIntent = Intent()
        returnIntent.putExtra("INTENT_POSITION", mVerticalViewPager!!.currentItem)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * False before the pager exists. Otherwise it asks ClipHelper about the current article.
     */
    private val isClip: Boolean
        get() = if (mVerticalViewPager == null) {
            false
        } else ClipHelper.isClipped(applicationContext, mArticles!![mVerticalViewPager!!.currentItem])
    /**
     * Toggles the clip for the current article and notifies ApplicationBase of the add or removal.
     * Only adding is tracked.
     */
    private fun saveClip() {
        val article = mArticles!![mVerticalViewPager!!.currentItem]
        if (ClipHelper.isClipped(applicationContext, article)) {
            article.isClipped = false
            ClipHelper.delete(applicationContext, article.link)
            ApplicationBase.notifyRemove(article)
        } else {
            article.isClipped = true
            ClipHelper.insert(applicationContext, Clip.convert(article))
            ApplicationBase.notifyAdd(article)
            cxHelper!!.trackClip(article, CXHelper.PageKind.ARTICLE)
        }
        invalidateOptionsMenu()
    }

    /**
     * クリップボードにURLコピー
     */
    private fun copyURL() {
        // Puts the current link on the clipboard under the label "url" with the URI-list MIME
        // type, then shows a toast.
        val url = mArticles!![mVerticalViewPager!!.currentItem].link
        val item = ClipData.Item(url)
        val mimeType = arrayOf(ClipDescription.MIMETYPE_TEXT_URILIST)
        val data = ClipData(ClipDescription("url", mimeType), item)
        val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(data)
        Toast.makeText(applicationContext, R.string.article_url_copy_message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the whole pager from items. It is called from onCreate, from the database listener
     * and from resetViewPagerPosition, so each call replaces the adapter and the listeners. A null
     * or empty list, or a missing advertisement or channel, ends the activity.
     */
    fun setData(items: ArrayList<Article>?) {
        if (items == null || items.size == 0 || mAdvertisement == null || mChannel == null) {
            Toast.makeText(this, getString(R.string.activity_article_read_error), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mArticles = items
        // PR items are inserted before the adapter is built, so the pager positions already
        // include them.
        insertAd()
        mArticleVerticalPagerAdapter = ArticleVerticalPagerAdapter(mArticles, mChannel!!.toolbarColorString)
        mArticleVerticalPagerAdapter!!.setTextSize(AppPreferences(this).textSizeArticle)
        mArticleVerticalPagerAdapter!!.setVerticalListener(object : ArticleVerticalPagerAdapter.VerticalListener {
            override fun touchImage(urls: ArrayList<String>?, altLink: HashMap<String, String>?, contentURL: String?) {
                showImage(urls, altLink, contentURL)
            }

            override fun activityFinish() {
                if (mIsIntentAlarm || mIsIntentWidget) {
                    showFirstActivity()
                } else {
                    returnToList()
                }
            }

            override fun onBrowser(url: String?, referer: String?) {
                // The in-app browser is used when AppUtil.isTalvoLix accepts the URL and the
                // outside-browser preference is off. Otherwise the URL goes to an ACTION_VIEW
                // intent. A null url throws at the assertion.
                if (AppUtil.isTalvoLix(url!!) && !mAppPreferences.isOutsideBrowser) {
                    ExternalWebActivity.startActivity(this@ArticleActivity, mChannel, url, false, referer)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }

            override fun onPcBrowser(url: String?, referer: String?) {
                ExternalWebActivity.startActivity(this@ArticleActivity, mChannel, url, true, referer)
            }

            override fun onProgress(article: Article?, progress: Int) {
                // At 90 percent or more, the progress indicator is hidden if the reporting article
                // is the current page. At 95 percent, a current DP-category PR page with a pending
                // impression sends it once.
                if (progress >= 90) {
                    val link = mArticles!![mVerticalViewPager!!.currentItem].link
                    if (link == article!!.link) {
                        hideProgress()
                    }
                    val currentArticle = mArticles!![mVerticalViewPager!!.currentItem]
                    if (progress >= 95 && currentArticle.is_pr && currentArticle.category == MessagePlus.AD_TYPE_DP) {
                        if (!mImpSend) {
                            val impressionUrl = mChannel!!.getMessageUrl(currentArticle.pr_no)
                            if (impressionUrl != null) {
                                Log.e("pr dp imp", "$progress $impressionUrl")
                                HttpTask().setUserAgent(getString(R.string.user_agent_messageplus_impresstion))
                                    .execute(impressionUrl)
                            }
                            mImpSend = true
                        }
                    }
                }
            }

            override fun onChildWindow(webView: WebView?) {}
            override fun onChildWindowClose() {}
        })
        mVerticalViewPager = findViewById(R.id.activity_article_verticalviewpager)
        mVerticalViewPager!!.adapter = mArticleVerticalPagerAdapter
        // Drives loading, PR handling, leave tracking and per-article updates on each page
        // selection. The drag-state callback records the page and scroll area being left.
        mVerticalViewPager!!.setOnPageChangeListener(object : VerticalViewPager.OnPageChangeListener {
            var isFirst = true
            var beforePosition = -1
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                val count = mArticleVerticalPagerAdapter!!.count
                // A shrunken adapter resets the baseline count. An empty adapter blocks loading.
                if (count < previousItemCount) {
                    previousItemCount = count
                    if (count == 0) {
                        loading = true
                    }
                }
                // Growth past the baseline means the last fetch arrived, so loading is released
                // and the new count becomes the baseline.
                if (loading && previousItemCount < count) {
                    loading = false
                    previousItemCount = count
                }
                // More articles are requested when the adapter holds fewer than the previous
                // position plus 5. For example, 20 items and a previous position of 16 give 20 <
                // 21, so loading starts. The loading flag blocks further requests until the count
                // grows past previousItemCount, or a feed page that brought nothing releases it.
                if (!loading && count < beforePosition + 5) {
                    loading = true
                    loadAdditionalData()
                }
                // Resets the DP-category PR pages next to the newly current page.
                stopPr(mVerticalViewPager!!.currentItem)
                // The leave direction comes from comparing positions. It is set only after the
                // first selection, when a drag has recorded a scroll area and no other action is
                // pending.
                if (!isFirst && position != beforePosition && leaveAction == null && trackingArea != null) {
                    leaveAction = if (position < beforePosition) CXHelper.LeaveAction.SCROLL_PREVIOUS else CXHelper.LeaveAction.SCROLL_NEXT
                }
                if (position != beforePosition) {
                    trackLeave(beforePosition)
                }
                beforePosition = position
                onArticlePositionChanged(position)
                isFirst = false
                currentPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                // ドラッグ開始時に表示中の位置とスクロール範囲を保存
                if (state == VerticalViewPager.SCROLL_STATE_DRAGGING) {
                    beforePosition = mVerticalViewPager!!.currentItem
                    trackingArea = getArticleView(beforePosition).webView.getScrollArea()
                }
            }
        })
        mNextTextView = findViewById(R.id.activity_article_next_title)
        mNextTextView!!.setTextColor(mChannel!!.toolbarColor)
        // On the last article the button leaves the screen. Otherwise it records TAP_NEXT with the
        // current scroll area, then scrolls one page down.
        findViewById<View>(R.id.activity_article_next_button).setOnClickListener {
            if (mVerticalViewPager!!.currentItem == mArticles!!.size - 1) {
                if (mIsIntentAlarm || mIsIntentWidget) {
                    showFirstActivity()
                } else {
                    returnToList()
                }
            } else {
                leaveAction = CXHelper.LeaveAction.TAP_NEXT
                trackingArea = getArticleView(mVerticalViewPager!!.currentItem).webView.getScrollArea()
                mVerticalViewPager!!.setCurrentItem(mVerticalViewPager!!.currentItem + 1, true)
            }
        }
        // Without a saved position, the start page is the first article whose link matches
        // INTENT_ARTICLE_URL. No match leaves -1, which ends the activity below.
        if (currentPosition < 0) {
            val url = intent.getStringExtra("INTENT_ARTICLE_URL")
            for (i in 0 until mArticles!!.size) {
                if (mArticles!![i].link == url) {
                    currentPosition = i
                    break
                }
            }
        }
        val fm = supportFragmentManager
        // The ad fragment comes from the layout and must exist there, since the cast does not
        // allow null. checkAd receives the advertisement's two names.
        mAdFragment = fm.findFragmentById(R.id.activity_article_fragment_admob) as AdFragment
        mAdFragment!!.checkAd(mAdvertisement!!.ktbName, mAdvertisement!!.beaconName)
        if (mArticles!!.size <= currentPosition || currentPosition < 0 || mArticles!!.size == 0) {
            crashlytics.log("position error")
            finish()
        } else {
            crashlytics.setCustomKey("current_position", currentPosition)
            val article = mArticles!![currentPosition]
            // For a PR start page, a PR channel or a non-mobile device, the ad is hidden at once.
            // commitAllowingStateLoss lets this commit go through even after the state has been
            // saved.
            if (mChannel!!.pr || article.is_pr || !mIsMobile) {
                val tr = fm.beginTransaction()
                tr.hide(mAdFragment!!)
                mIsAdReload = false
                tr.commitAllowingStateLoss()
            }
            onArticlePositionChanged(currentPosition)
            mVerticalViewPager!!.setCurrentItem(currentPosition, true)
        }
    }

    /**
     * Steps through the list in blocks of AppValue.PR_INSERT_INTERVAL and inserts each non-null PR
     * item at its block's fixed position, unless a PR item is already there. This lets repeated
     * calls skip filled slots. Each insert shifts the later items and increments adNum. The range
     * end is taken once, so blocks that insertions push past the starting size are not visited in
     * the same pass.
     */
    private fun insertAd() {
        for (i in 0 until mArticles!!.size step AppValue.PR_INSERT_INTERVAL) {
            val p1 = i + AppValue.PR1_INSERT_POSITION
            val p2 = i + AppValue.PR2_INSERT_POSITION
            val p3 = i + AppValue.PR3_INSERT_POSITION
            if (prItem1 != null && p1 < mArticles!!.size && !mArticles!![p1].is_pr) {
                mArticles!!.add(p1, prItem1!!)
                adNum++
            }
            if (prItem2 != null && p2 < mArticles!!.size && !mArticles!![p2].is_pr) {
                mArticles!!.add(p2, prItem2!!)
                adNum++
            }
            if (prItem3 != null && p3 < mArticles!!.size && !mArticles!![p3].is_pr) {
                mArticles!!.add(p3, prItem3!!)
                adNum++
            }
        }
    }

    /**
     * 「この記事について問い合わせる」でインテントを飛ばす
     */
    private fun contactAboutArticle() {
        // Opens the inquiry URL from resources in a viewer. The current article is not passed
        // along.
        val uri = Uri.parse(getString(R.string.app_url_inquiry))
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun setWebViewSize(position: Int, size: Int) {
        // Positions outside the list, such as the page before the first or after the last, are skipped.
        if (position < 0 || mArticleVerticalPagerAdapter!!.count <= position) {
            return
        }
        // Applies the base text size directly to the WebView of an already created page.
        getArticleView(position).webView.setBaseTextSize(size)
    }

    /**
     * Enlarges a tapped image in the image fragment and makes the status and navigation bars
     * translucent. The orientation is remembered so that hideImage can tell whether it changed
     * meanwhile.
     */
    private fun showImage(srcUrls: ArrayList<String>?, altLink: HashMap<String, String>?, contentUrl: String?) {
        crashlytics.log("show image")
        // Taps on the bundled blank placeholder image are ignored.
        if (contentUrl == "file:///android_asset/blank.gif") {
            return
        }
        AnimationUtil.fadeIn(this, findViewById<View>(R.id.activity_article_image_layout), object : AnimationUtil.OnEndAnimationListener {
            override fun onEndAnimation() {
                isInHideImageAnimation = false
            }
        })
        val fm = supportFragmentManager
        // The fragment gets the URLs only when a content URL is given. The fade-in runs either
        // way.
        val fragment = fm.findFragmentById(R.id.activity_article_fragment_image) as ImageFragment?
        if (contentUrl != null) {
            fragment!!.setUrls(mChannel!!.sc_category_id, srcUrls, altLink, contentUrl)
        }
        orientation = resources.configuration.orientation
        isImageExpanded = true
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }

    /**
     * Restores the system bars at once and fades out the image layer. If the orientation changed
     * while the image was open, it rebuilds the pager after the fade, because
     * onConfigurationChanged skipped that while the image was expanded.
     */
    private fun hideImage() {
        if (isInHideImageAnimation) {
            return
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        val decorView = window.decorView
        decorView.systemUiVisibility = 0
        val initialOrientation = resources.configuration.orientation
        isInHideImageAnimation = true
        AnimationUtil.fadeOut(this, findViewById<View>(R.id.activity_article_image_layout), object : AnimationUtil.OnEndAnimationListener {
            override fun onEndAnimation() {
                isInHideImageAnimation = false
                isImageExpanded = false
                if (orientation != initialOrientation) {
                    orientation = initialOrientation
                    crashlytics.log("hide image")
                    resetViewPagerPosition()
                }
            }
        })
    }

    /**
     * Opens the text size popup once at a time. Each seek change updates the adapter's size for
     * pages created later and resizes the previous, current and next pages directly.
     */
    private fun showTextSizeDialog() {
        if (mIsShowTextDialog) {
            return
        }
        mIsShowTextDialog = true
        TextSizePopupMenu(this).setSeekBarListener(object : TextSizePopupMenu.OnSeekChangeListener {
            override fun onSeekChange(value: Int) {
                mArticleVerticalPagerAdapter!!.setTextSize(value)
                setWebViewSize(mVerticalViewPager!!.currentItem - 1, value)
                setWebViewSize(mVerticalViewPager!!.currentItem, value)
                setWebViewSize(mVerticalViewPager!!.currentItem + 1, value)
            }

            /**
             * ダイアログが閉じた後、再び表示できるようにする
             */
            override fun onDismiss() {
                val handler = Handler(Looper.getMainLooper())
                // The flag is cleared 500 ms after dismissal, so a tap that closes the popup does
                // not open it again straight away.
                handler.postDelayed({
                        mIsShowTextDialog = false
                }, 500)
            }
        }).setSaveSize(TextSizePopupMenu.PREFERENCES_SAVE_NEWS).show(findViewById(R.id.menu_share_provider_textsize))
    }

    /**
     * Re-sets the DP-category PR pages on each side of the current position with the flag false.
     * onArticlePositionChanged sets the current one with true.
     */
    private fun stopPr(currentPosition: Int) {
        // 戻る方向のPR記事
        if (mArticles!!.size > 1 && currentPosition > 0) {
            // Only when the current page is not the first, so backPosition is never negative.
            val backPosition = currentPosition - 1
            val back = getArticleView(backPosition)
            if (mArticles!![backPosition].is_pr && mArticles!![backPosition].category == MessagePlus.AD_TYPE_DP) {
                back.webView.setArticle(mArticles!![backPosition], mChannel!!.toolbarColorString, false)
            }
        }
        // 進む方向のPR記事
        if (mArticles!!.size > currentPosition + 1) {
            // Only when a following item exists.
            val next = getArticleView(currentPosition + 1)
            if (mArticles!![currentPosition + 1].is_pr && mArticles!![currentPosition + 1].category == MessagePlus.AD_TYPE_DP) {
                next.webView.setArticle(mArticles!![currentPosition + 1], mChannel!!.toolbarColorString, false)
            }
        }
    }

    /**
     * Copies the position before the delay, because setData can change currentPosition. After 100
     * ms a fake drag begins and ends, the position is restored, and setData rebuilds the pager at
     * it.
     */
    private fun resetViewPagerPosition() {
        val currentPosition = this.currentPosition
        Handler(Looper.getMainLooper()).postDelayed({
            mVerticalViewPager!!.beginFakeDrag()
            mVerticalViewPager!!.endFakeDrag()
            this.currentPosition = currentPosition
            crashlytics.setCustomKey("reset_position", currentPosition)
            setData(mArticles)
        }, 100)
    }

    /**
     * Starts FirstActivity with INTENT_FROM_ARTICLE in a new task that clears the existing one,
     * then finishes. Alarm and widget launches have no list screen to return to.
     */
    private fun showFirstActivity() {
        val intent = Intent(this, FirstActivity::class.java)
        intent.putExtra("INTENT_FROM_ARTICLE", true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Online, it fetches the next RSS page and stores it. Offline, it reads the next 20 database
     * rows from offset. Once pageNo exceeds 2 it returns at once, and loading is left as it was.
     */
    open fun loadAdditionalData() {
        if (2 < pageNo) {
            return
        }
        if (DeviceEthernet.networkOk(applicationContext)) {
            // The page suffix replaces every ".xml" in the channel URL. With pageNo 1, for
            // example, "a.xml" becomes "a_2.xml".
            val pageSuffix = String.format(Locale.JAPAN, "_%d.xml", pageNo + 1)
            val rssUrl = mChannel!!.xmlUrl.replace(".xml", pageSuffix)
            HttpTask().setUserAgent(getString(R.string.user_agent_rss_reader)).setTaskListener(object : HttpTask.TaskListener {
                override fun onBackground() {}
                override fun onFinish(url: String?, xml: String?) {
                    var parsedArticles: ArrayList<Article>? = null
                    if (xml != null) {
                        // RssParser is built with 0 and parses the whole response. A null response
                        // leaves the result null.
                        parsedArticles = RssParser(0).parseRss(xml)
                    }
                    if (parsedArticles != null) {
                        // Every parsed article is stored for the channel before duplicates are
                        // removed from the batch.
                        ArticleHelper.instance.insert(applicationContext, parsedArticles, mChannel!!.id)
                        if (mArticles == null) {
                            mArticles = ArrayList()
                        }
                        // pageNo advances only when the page has articles. The append then follows
                        // the same steps as the offline listener.
                        if (parsedArticles.size > 0) {
                            pageNo++
                            offset += parsedArticles.size
                            removeKnownArticles(parsedArticles)
                            mArticleVerticalPagerAdapter!!.addItem(parsedArticles.clone() as ArrayList<Article>)
                            insertAd()
                            ApplicationBase.setArticles(mArticles!!)
                            mArticleVerticalPagerAdapter!!.notifyDataSetChanged()
                            val currentItemPosition = mVerticalViewPager!!.currentItem
                            val nextItemPosition = currentItemPosition + 1
                            if (nextItemPosition < mArticles!!.size) {
                                findViewById<View>(R.id.activity_article_back).visibility = if (mArticles!!.size - 1 == currentItemPosition) View.VISIBLE else View.GONE
                                mNextTextView!!.text = mArticles!![nextItemPosition].subject
                            }
                        }
                    }
                    // A failed or empty page leaves the count as it was, so the loading flag is
                    // released here for the next page change to ask again.
                    if (parsedArticles.isNullOrEmpty()) {
                        loading = false
                    }
                }
            }).execute(rssUrl)
        } else {
            SelectArticle(this).setTaskListener(additionalDataTaskListener)
                .setLimit(20).setOffset(offset)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mChannel!!.id.toString())
        }
    }

    /**
     * An IllegalArgumentException thrown during touch dispatch is printed, recorded in Crashlytics
     * and reported as unhandled, instead of ending the process.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            crashlytics.recordException(e)
            false
        }
    }

    /**
     * Rebuilds the pager after a configuration change, unless setup was aborted. While an image is
     * enlarged the rebuild waits for hideImage.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        crashlytics.log("onConfigurationChanged")
        if (mAdvertisement == null) {
            return
        }
        if (!isImageExpanded) {
            resetViewPagerPosition()
        }
    }

    override fun onDestroy() {
        // 画像キャッシュを解放し、ページ内の WebView を破棄する
        Glide.get(this).clearMemory()
        val pager = mVerticalViewPager
        if (pager != null) {
            // For each page the pager holds, its ArticleView is removed from the pager. Its
            // WebView is then emptied, paused and destroyed.
            for (itemInfo in pager.items) {
                val articleView = itemInfo.`object` as ArticleView?
                if (articleView != null && articleView.webView != null) {
                    pager.removeView(articleView)
                    articleView.webView.removeAllViews()
                    articleView.webView.onPause()
                    articleView.webView.destroy()
                }
            }
        }
        super.onDestroy()
    }

    companion object {
        private const val SAVE_PAGE_POSITION = "save_page_position"
        /**
         * Builds an alarm intent that opens ArticleActivity when the saved index state is a date
         * index, or RankingArticleActivity otherwise. The flags make it start a new task and clear
         * the old one. A null context throws at the assertion.
         */
        fun createNotifyIntent(context: Context?, message: String?, channel: Channel?, advertisement: Advertisement?, articleURL: String?, indexState: String?): Intent {
            val preferences = AppPreferences(context!!)
            val activityClass = if (IndexContext(preferences.indexState).isDate) ArticleActivity::class.java else RankingArticleActivity::class.java
            val intent = Intent(context, activityClass)
            intent.putExtra("INTENT_ALARM", true)
            intent.putExtra("INTENT_NOTIFY_MESSAGE", message)
            intent.putExtra("INTENT_ARTICLE_CHANNEL", channel)
            intent.putExtra("INTENT_ARTICLE_ADVERTISEMENT", advertisement)
            intent.putExtra("INTENT_ARTICLE_URL", articleURL)
            intent.putExtra("INTENT_ARTICLE_INDEX_STATE", indexState)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }

        /**
         * Builds a widget intent that always targets ArticleActivity. Its fixed notify message is
         * not needed for launch tracking, because onCreate tracks every widget launch whether or
         * not a message is present.
         */
        fun createWidgetIntent(context: Context?, channel: Channel?, advertisement: Advertisement?, articleURL: String?, indexState: String?): Intent {
            val intent = Intent(context, ArticleActivity::class.java)
            intent.putExtra("INTENT_WIDGET", true)
            intent.putExtra("INTENT_NOTIFY_MESSAGE", "it_widget")
            intent.putExtra("INTENT_ARTICLE_CHANNEL", channel)
            intent.putExtra("INTENT_ARTICLE_ADVERTISEMENT", advertisement)
            intent.putExtra("INTENT_ARTICLE_URL", articleURL)
            intent.putExtra("INTENT_ARTICLE_INDEX_STATE", indexState)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }

        /**
         * Parses the input as HTML with Jsoup and returns only its text content, without tags.
         */
        private fun htmlTagRemover(s: String): String {
            return Jsoup.parse(s).text()
        }
    }
}
