/*
 * Runs the main news index screen: a ViewPager of channel pages built from the OPML channel list,
 * with a sliding tab bar, a navigation drawer, an ad fragment and an update fragment. onCreate
 * sets up the toolbar, drawer toggle and index mode, then opens the load screen, builds the pages
 * through initView, or runs an update check. onResume repeats those checks and posts a delayed
 * update check. When an update ends, the UpdateFragment callback stores the time, reloads or
 * rebuilds the pages and sends broadcasts to the widget. Fragments read the shared text size,
 * preview flag and index id through the callback objects returned here. Clip restore runs from
 * GoogleDriveClient to ClipBackup to ClipRestoreDialog, then back through onClipRestore and
 * onBackupRetrieved.
 */
package jp.talvolix.android.NewsReader

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File

import java.util.ArrayList

import jp.talvolix.android.NewsReader.adapter.BasePagerAdapter
import jp.talvolix.android.NewsReader.dialog.ClipRestoreDialog
import jp.talvolix.android.NewsReader.dialog.EvaluateDialog
import jp.talvolix.android.NewsReader.dialog.RetryDialog
import jp.talvolix.android.NewsReader.fragment.AdFragment
import jp.talvolix.android.NewsReader.fragment.ChannelFragment
import jp.talvolix.android.NewsReader.fragment.ClipFragment
import jp.talvolix.android.NewsReader.fragment.RankingFragment
import jp.talvolix.android.NewsReader.fragment.SwipeRefreshListFragment
import jp.talvolix.android.NewsReader.fragment.UpdateFragment
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.model.ChannelHead
import jp.talvolix.android.NewsReader.model.Drawer
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.provider.db.SelectRankingUnRead
import jp.talvolix.android.NewsReader.provider.db.SelectUnRead
import jp.talvolix.android.NewsReader.provider.db.SelectUnReadTaskListener
import jp.talvolix.android.NewsReader.state.IndexContext
import jp.talvolix.android.NewsReader.tracker.CXHelper
import jp.talvolix.android.NewsReader.tracker.TrackingHelper
import jp.talvolix.android.NewsReader.util.AnimationUtil
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.ClipBackup
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.util.DeviceEthernet
import jp.talvolix.android.NewsReader.util.DeviceType
import jp.talvolix.android.NewsReader.util.FileUtil
import jp.talvolix.android.NewsReader.util.GoogleDriveClient
import jp.talvolix.android.NewsReader.util.PauseHandler
import jp.talvolix.android.NewsReader.view.BaseActivity
import jp.talvolix.android.NewsReader.view.DrawerView
import jp.talvolix.android.NewsReader.view.SlidingTabLayout
import jp.talvolix.android.NewsReader.view.SwitchImageView
import jp.talvolix.android.NewsReader.widget.ArticleListWidget

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * Acts as the callback provider for the channel, clip, ranking and update fragments, and as the
 * listener for Drive preparation, clip backup results and the restore dialog.
 */
class FirstActivity : BaseActivity(),
        ChannelFragment.ChannelFragmentCallbackProvider,
        ClipFragment.ClipFragmentCallbackProvider,
        RankingFragment.RankingFragmentCallbackProvider,
        UpdateFragment.UpdateFragmentCallbackProvider,
        ClipRestoreDialog.ClipRestoreListener,
        GoogleDriveClient.DriveListener, ClipBackup.BackupListener {

    /**
     * The dialog in onDriveClientReady is posted through pausePost. The lifecycle methods call
     * pause, resume and destroy on this handler.
     */
    val pauseHandler = PauseHandler()

    /**
     * Built in onCreate from the stored index state. It supplies the pager adapter, the scC25
     * tracking id and the isDate mode, and it is switched by changeIndex.
     */
    private lateinit var mIndexContext: IndexContext
    /**
     * Created once in onCreate. initView dereferences it with !!, so initView may only run after
     * onCreate has created it.
     */
    private var mActionBarDrawerToggle: ActionBarDrawerToggle? = null
    lateinit var mMainLayout: DrawerLayout
    lateinit var mDrawerView: DrawerView

    /**
     * Set when the settings screen returns RESULT_OK. The next onResume rebuilds the view,
     * reapplies the text size and clears the flag.
     */
    private var mIsSetting = false
    /**
     * Set when a channel or ranking item is clicked. The next onResume tracks the index view
     * again, may show the evaluate dialog, and then clears the flag.
     */
    private var mIsArticle = false
    private var mEvaluateDialog: AlertDialog? = null
    /**
     * Channel list from OpmlUtil, reloaded in onCreate and initView. A null or empty list makes
     * onResume start an update.
     */
    private var mChannels: ArrayList<Channel>? = null
    private var mChannelHead: ChannelHead? = null
    private lateinit var mViewPager: ViewPager
    private lateinit var mPagerAdapter: BasePagerAdapter
    /**
     * True only for updates started by a fragment's refresh callback. checkShowTutorial reads it
     * and always resets it.
     */
    private var isSelfUpdate = false
    /**
     * Copied from preferences on each onResume. Fragments read it through their callbacks, not
     * directly.
     */
    var isPreview = false
        private set
    /**
     * Read by every fragment callback's getTextSize. It is set in onCreate and by setTextSize.
     */
    var textSize: Int = 0
        private set
    private lateinit var mAdFragment: AdFragment

    /**
     * Set when the retry dialog is cancelled, so that an onResume during finish returns at once.
     */
    private var isFinished = false
    private var trackingHelper: TrackingHelper? = null
    private var cxHelper: CXHelper? = null

    companion object {
        private const val INTENT_FIRST_CATEGORY = "INTENT_FIRST_CATEGORY"
        private const val INTENT_FIRST_CATEGORY_HEAD = "INTENT_FIRST_CATEGORY_HEAD"
        private const val REQUEST_CODE = 1

        /**
         * Starts this activity as the root of a new task, clearing any existing task. The list and
         * head travel as extras.
         */
        fun startChannelActivity(context: Context, list: ArrayList<Channel>?, head: ChannelHead?) {
            val intent = Intent()
            intent.setClass(context, FirstActivity::class.java)
            intent.putExtra(INTENT_FIRST_CATEGORY, list)
            intent.putExtra(INTENT_FIRST_CATEGORY_HEAD, head)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }


    /**
     * Switches index mode behind a fade. Progress fades in and contents fade out, and only after
     * the fade ends is the adapter rebuilt, restoring the page position the pager had before.
     */
    private fun changeIndexMode() {
        AnimationUtil.fadeIn(this, findViewById(R.id.activity_first_progress), null)

        AnimationUtil.fadeOut(this, findViewById(R.id.activity_first_contents_layout), object : AnimationUtil.OnEndAnimationListener {
            override fun onEndAnimation() {
                // The position is saved first because replacing the adapter can move the pager
                // back to another page.
                val pos = mViewPager.currentItem
                setChannelAdapter(mChannels, mChannelHead)
                mViewPager.adapter = mPagerAdapter
                mViewPager.currentItem = pos
                AnimationUtil.fadeIn(this@FirstActivity, findViewById(R.id.activity_first_contents_layout), null)
                AnimationUtil.fadeOut(this@FirstActivity, findViewById(R.id.activity_first_progress), null)
                // Page 0 gets an explicit pageChange here so that the ad check and tracking run
                // for it. Other positions are left to the page listener.
                if (pos == 0)
                    pageChange(0)
            }
        })
    }


    /**
     * Shows the tutorial only when the user started the update, the index has not been changed
     * before, and the passed flag is true. Example: after a pull to refresh with an unchanged
     * index and flag true, the tutorial appears; an automatic update never shows it.
     */
    private fun checkShowTutorial(changeOpml: Boolean) {
        val isChannelIndexChanged = mAppPreferences.isChannelIndexChanged

        if (isSelfUpdate && !isChannelIndexChanged && changeOpml) {
            showTutorial()
        }

        isSelfUpdate = false
    }

    /**
     * アップデート後レイアウト待受け
     */
    private fun endUpdateLayout(changeOpml: Boolean, shouldShowTutorial: Boolean, addChannels: ArrayList<String>) {
        // Read before the animation because the first-run branch below clears this flag. When it
        // is false, every page fragment already created reloads its data while the update layout
        // hides.
        val isChannelFirst = mAppPreferences.isChannelFirst

        if (!isChannelFirst) {
            for (i in 0 until mPagerAdapter.count) {
                val fragment = mPagerAdapter.getFragment(i)
                if (fragment != null) {
                    if (fragment is ChannelFragment) {
                        fragment.setData(true)
                    } else if (fragment is ClipFragment) {
                        fragment.setData()
                    } else if (fragment is RankingFragment) { //ランキング
                        fragment.setData()
                    }
                }
            }
        }

        // These steps run only after the update layout has finished hiding. Unread counts are
        // refreshed first.
        AnimationUtil.hideUpdateLayout(this, findViewById(R.id.activity_first_update_layout), object : AnimationUtil.OnEndAnimationListener {
            override fun onEndAnimation() {
                updateUnreadNumber()

                if (isChannelFirst) {
                    // On first run, OPML channels now present means the first load worked: the
                    // flag is cleared, the view is built and the drawer opens once the contents
                    // have faded in.
                    if (OpmlUtil(this@FirstActivity).channels != null) {
                        mAppPreferences.isChannelFirst = false
                        initView()
                        AnimationUtil.fadeIn(this@FirstActivity, findViewById(R.id.activity_first_contents_layout), object : AnimationUtil.OnEndAnimationListener {
                            override fun onEndAnimation() {
                                mMainLayout.openDrawer(mDrawerView, true)
                            }
                        })
                        AnimationUtil.fadeOut(this@FirstActivity, findViewById(R.id.activity_first_progress), null)
                    } else {
                        // Zeroing both times makes the next updateCheck see an expired window and
                        // update again. The retry dialog lets the user retry or leave.
                        mAppPreferences.updateTime = 0L
                        mAppPreferences.setOpmlTime(0)
                        showRetryDialog()
                    }
                } else {
                    // When the OPML changed, the pages are rebuilt behind a fade and a dialog
                    // reports the change.
                    if (changeOpml) {
                        AnimationUtil.fadeOut(this@FirstActivity, findViewById(R.id.activity_first_contents_layout), object : AnimationUtil.OnEndAnimationListener {
                            override fun onEndAnimation() {
                                initView()
                                AnimationUtil.fadeIn(this@FirstActivity, findViewById(R.id.activity_first_contents_layout), null)
                            }
                        })
                        AnimationUtil.fadeOut(this@FirstActivity, findViewById(R.id.activity_first_progress), null)

                        var message = getString(R.string.dialog_opml_check_message)

                        // Each added channel name becomes its own line. Example: names A and B
                        // give the base message, the added text, then "\n・A" and "\n・B".
                        if (addChannels.size > 0) {
                            message += getString(R.string.dialog_opml_check_message_add)
                            for (s in addChannels) {
                                message += "\n・$s"
                            }
                        }

                        AlertDialog.Builder(this@FirstActivity)
                                .setTitle(getString(R.string.dialog_opml_check_title))
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.dialog_opml_check_close), null)
                                .show()
                    } else {
                        // With no OPML change, only the tutorial check remains.
                        checkShowTutorial(shouldShowTutorial)
                    }
                }
            }
        })
    }

    /**
     * Stops when the user has finished evaluating or the market check is off. The dialog is built
     * once, reused, and shown only while isShowActivity is set.
     */
    private fun evaluateDialog() {
        if (mAppPreferences.isEndEvaluate)
            return
        if (!mAppPreferences.isMarketCheck)
            return

        if (mEvaluateDialog == null)
            mEvaluateDialog = EvaluateDialog(this, R.style.AlertDialogStyle).create()

        if (mAppPreferences.isShowActivity && mEvaluateDialog != null) {
            mEvaluateDialog!!.show()
        }
    }

    /**
     * Rebuilds the whole index: it reloads channels from OPML, recreates the adapter, wires the
     * tab and drawer listeners, sets the first page's ad visibility, and attaches the adapter
     * last. It is called from onCreate, onResume after settings, and endUpdateLayout.
     */
    fun initView() {
        // initView runs more than once, so the toggle is taken off before it is added again.
        mMainLayout.removeDrawerListener(mActionBarDrawerToggle!!)
        mMainLayout.addDrawerListener(mActionBarDrawerToggle!!)

        mViewPager = findViewById(R.id.activity_first_pager)
        // Starts from the first page; pageChange(0) below covers its tracking.
        mViewPager.currentItem = 0

        val pageMargin = resources.getDimensionPixelSize(R.dimen.fragment_channel_divider_height)
        mViewPager.pageMargin = pageMargin

        val opmlUtil = OpmlUtil(this)
        mChannels = opmlUtil.channels
        mChannelHead = opmlUtil.channelHead
        // setChannelAdapter assigns mPagerAdapter before pageChange and the setAdapter call at the
        // end use it.
        setChannelAdapter(mChannels, mChannelHead)

        mDrawerView = findViewById(R.id.activity_first_drawer)
        mDrawerView.setListItems(mChannels)

        // ページスライド時のタブイベント処理
        val tab = findViewById<SlidingTabLayout>(R.id.activity_first_pager_title)
        // タブ選択時のイベント処理
        tab.onClickListener = (object : SlidingTabLayout.OnListener {
            override fun onClick(position: Int) {
                // Tapping the tab of the page already shown scrolls a SwipeRefreshListFragment
                // list to the top. Tapping any other tab switches page.
                val fragment = mPagerAdapter.getFragment(mViewPager.currentItem) as Fragment?
                if (fragment != null && position == mViewPager.currentItem) {
                    if (fragment is SwipeRefreshListFragment) {
                        fragment.listViewTop()
                    }
                } else {
                    mViewPager.currentItem = position
                }
            }
        })

        tab.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // スクロール対象が切り替わったときの処理
            override fun onPageSelected(position: Int) {
                // Pages beyond the channel list are ignored, because the colours and the ad rule
                // are read from mChannels[position].
                if (mChannels == null)
                    return
                if (mChannels!!.size <= position)
                    return

                pageChange(position)

                // Toolbar, tab strip, drawer highlight and status bar all take the selected
                // channel's colours.
                val ch = mChannels!![position]
                supportActionBar!!.setBackgroundDrawable(ColorDrawable(ch.toolbarColor))
                tab.clearColor(position, ch.toolbarColor)
                mDrawerView.setPosition(position, ch.toolbarColor)
                // ステータスバー色変更
                window.statusBarColor = ch.statusColor

                // The mode switch is hidden on PR channels and on the clip channel, and shown on
                // all others.
                findViewById<View>(R.id.activity_first_switch).visibility = if (ch.pr || ch.id == AppValue.CATEGORY_CLIP_ID) View.GONE else View.VISIBLE

                val transaction = supportFragmentManager.beginTransaction()
                // The ad banner follows the selected channel: hidden on PR pages and on devices
                // that aren't mobile ones, shown on all others.
                if (mChannels!![position].pr || !DeviceType.isMobile(this@FirstActivity)) transaction.hide(mAdFragment)
                else transaction.show(mAdFragment)
                // The hide or show commits on every page selection.
                transaction.commit()
            }
        })

        mDrawerView.isClickable = true
        mDrawerView.setListItems(mChannels)
        mDrawerView.setOnDrawerListener(object : DrawerView.OnDrawerListener {
            override fun onClickChannel(position: Int) {
                mMainLayout.closeDrawers()
                // Drawer positions are one ahead of pager pages: drawer position 1 opens page 0.
                mViewPager.currentItem = position - 1
            }

            override fun onClipStore() {
                ClipStoreActivity.startActivity(this@FirstActivity)
                mMainLayout.closeDrawers()
            }

            override fun onUpdate() {
                mMainLayout.closeDrawers()
                showUpdate()
            }

            override fun onSetting() {
                // onActivityResult receives the settings result under REQUEST_CODE and sets
                // mIsSetting.
                SettingActivity.startActivityForResult(this@FirstActivity, REQUEST_CODE)
                mMainLayout.closeDrawers()
            }

            override fun onClickAppInfo() {
                AppInfoActivity.startActivity(this@FirstActivity)
                mMainLayout.closeDrawers()
            }
        })

        val manager = supportFragmentManager
        // mAdFragment is assigned here. pageChange and the page listener use it, so initView must
        // run before either of them.
        mAdFragment = manager.findFragmentById(R.id.activity_first_fragment_admob) as AdFragment
        var show = true
        // Initial visibility comes from the first channel only: the banner is hidden when that
        // channel is PR or the device is not mobile. Later pages are handled by onPageSelected.
        if (mChannels != null && mChannels!!.size > 0 && mChannels!![0].pr) {
            show = false
        } else if (!DeviceType.isMobile(this)) {
            show = false
        }
        if (!show) {
            val transaction = manager.beginTransaction()
            transaction.hide(mAdFragment)
            transaction.commit()
        }

        pageChange(0)

        mViewPager.adapter = mPagerAdapter
        // Tab titles come from the same channel list as the adapter pages.
        tab.setViewPager(mViewPager, mChannels!!)
        tab.invalidate()
    }

    /**
     * Ignores the call until the adapter exists and the index is in range. Example: with 5 pages,
     * numbers 0 to 4 pass and 5 is ignored. On mobile devices the ad fragment checks the page's
     * file names, then both trackers record the page.
     */
    private fun pageChange(number: Int) {
        if (::mPagerAdapter.isInitialized && number <= mPagerAdapter.count - 1) {
            val ch = mPagerAdapter.getChannel(number)

            if (DeviceType.isMobile(this)) {
                val ktbFile = mPagerAdapter.getAdvertisement(number).ktbName
                val beaconFile = mPagerAdapter.getAdvertisement(number).beaconName
                mAdFragment.checkAd(ktbFile, beaconFile)
            }
            trackingHelper!!.trackShowIndex(ch)
            cxHelper!!.trackShowIndex(ch, mIndexContext.scC25) // CXパートナーアクション:ホーム画面
        }
    }

    /**
     * A null list falls back to OPML, and the method returns if OPML has none too. Otherwise the
     * old adapter's fragments are destroyed, a new adapter comes from the index context, and every
     * channel is added with an Advertisement carrying the same file names.
     */
    private fun setChannelAdapter(channelList: ArrayList<Channel>?, channelHead: ChannelHead?) {
        var channelList = channelList
        var channelHead = channelHead
        if (channelList == null) {
            val opmlUtil = OpmlUtil(this)
            channelList = opmlUtil.channels
            channelHead = opmlUtil.channelHead
        }

        if (channelList == null) {
            return
        }

        if (::mPagerAdapter.isInitialized)
            mPagerAdapter.destroyItemAll(mViewPager)
        // Fragments from the old adapter are removed before the new adapter replaces it.
        mPagerAdapter = mIndexContext.getAdapter(supportFragmentManager)!!

        if (channelList.size > 0) {
            // Bar colours start from the first channel, before any page is selected.
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(channelList[0].toolbarColor))
            window.statusBarColor = channelList[0].statusColor
        }

        // channelHead is dereferenced with !!, so a non-null list must come with a head. The names
        // come from the head's URLs through FileUtil.getFileName.
        val ktbFile = FileUtil.getFileName(channelHead!!.adPlusKTBUrl)
        val beaconFile = FileUtil.getFileName(channelHead.adPlusBeaconUrl)
        for (channel in channelList) {
            val advertisement = Advertisement()
            advertisement.ktbName = ktbFile
            advertisement.beaconName = beaconFile
            mPagerAdapter.addItem(channel, advertisement)
        }

        mPagerAdapter.notifyDataSetChanged()
    }

    /**
     * Shows the time elapsed since the stored update time, formatted by AppUtil.formatCourseTime
     * after the drawer label.
     */
    private fun setDrawerTime() {
        mDrawerView.setUpdateTime(
                getString(R.string.drawer_first_head_time) + AppUtil.formatCourseTime(System.currentTimeMillis() - mAppPreferences.updateTime))
    }

    /**
     * Pushes the size to every fragment the adapter already holds, then stores it so later
     * fragments read it through their callbacks. Before the adapter exists, nothing is stored
     * either.
     */
    private fun setTextSize(textSize: Int) {
        if (!::mPagerAdapter.isInitialized)
            return
        for (i in 0 until mPagerAdapter.count) {
            val fragment = mPagerAdapter.getFragment(i)
            if (fragment != null) {
                if (fragment is ChannelFragment) { //OPML
                    fragment.setTextSize(textSize)
                } else if (fragment is ClipFragment) { //クリップ
                    fragment.setTextSize(textSize)
                } else if (fragment is RankingFragment) { //ランキング
                    fragment.setTextSize(textSize)
                }
            }
        }
        this.textSize = textSize
    }

    /**
     * An indefinite snackbar shown while a restore runs. onBackupRetrieved dismisses it.
     */
    private var clipImportSnackBar: Snackbar? = null

    private var driveClient: GoogleDriveClient? = null
    private var clipBackup: ClipBackup? = null
    /**
     * The snackbar is dismissed and cleared only if still shown. Success notifies the application
     * and reports counts in a dialog; failure shows the failure text.
     */
    override fun onBackupRetrieved(success: Boolean, originalCount: Int, importedCount: Int) {
        if (clipImportSnackBar != null) {
            if (clipImportSnackBar!!.isShown) {
                clipImportSnackBar!!.dismiss()
                clipImportSnackBar = null
            }
        }

        val message: String
        if (success) {
            ApplicationBase.notifyClipImport()
            // Arguments are total, importedCount, originalCount. With originalCount 3 and
            // importedCount 2 the values are 5, 2, 3.
            message = String.format(getString(R.string.activity_setting_clip_restore_format), originalCount + importedCount, importedCount, originalCount)
        } else {
            message = getString(R.string.clip_loading_failure)
        }

        // A dialog is used instead of a snackbar, so the message stays until closed.
        showMessageClipStoreOperation(message, false)
    }


    /**
     * Resolves the string resource and delegates to the String overload.
     */
    private fun showMessageClipStoreOperation(messageRes: Int, useSnackBar: Boolean) {
        showMessageClipStoreOperation(getString(messageRes), useSnackBar)
    }

    private fun showMessageClipStoreOperation(message: String, useSnackBar: Boolean) {
        if (useSnackBar) {
            // The snackbar is anchored to the activity_clip_store_main view.
            Snackbar.make(findViewById(R.id.activity_clip_store_main), message, Snackbar.LENGTH_LONG).show()
        } else {
            AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(R.string.dialog_clip_failure_close, null)
                    .show()
        }
    }

    /**
     * Hides the progress shown when the restore began, then reports that no backup exists.
     */
    override fun onBackupNotFound() {
        AnimationUtil.fadeOut(this, findViewById(R.id.activity_first_progress), null)
        showMessageClipStoreOperation(this.getString(R.string.activity_setting_clip_not_found), false)
    }

    override fun onBackupCompleted(success: Boolean) {}
    override fun onBackupRemoved(success: Boolean) {}

    /**
     * A cancel result arrives in onActivityResult under RetryDialog.REQUEST_CODE and finishes the
     * activity.
     */
    private fun showRetryDialog() {
        val fragment = RetryDialog()
        fragment.setTargetFragment(null, RetryDialog.REQUEST_CODE)
        fragment.show(supportFragmentManager, RetryDialog.DIALOG_TAG)
    }

    /**
     * Highlights the index mode switch in the toolbar. One touch dismisses the highlight.
     */
    private fun showTutorial() {
        val toolbar = findViewById<Toolbar>(R.id.activity_first_tool_bar)
        val target = toolbar.findViewById<View>(R.id.activity_first_switch)
        MaterialShowcaseView.Builder(this)
                .setTarget(target)
                .setDismissOnTouch(true)
                .setDismissText(getString(R.string.activity_first_tutorial_button))
                .setContentText(getString(R.string.activity_first_tutorial_message))
                .setDismissTextColor(-0x444445)
                .setMaskColour(-0x22DDDDDE)
                .show()
    }


    /**
     * ドライバーを初期化
     */
    override fun onDriveClientReady(drive: Drive, accountName: String?) {
        // A new ClipBackup is built on each call, with this activity as its listener. Its metadata
        // lookup decides what follows.
        clipBackup = ClipBackup(this, drive)
        clipBackup!!.setListener(this)

        clipBackup!!.findMetadataInfo(object : ClipBackup.ClipMetadataListener {
            override fun onMetadataResult(success: Boolean, metadata: File?) {
                // A failed lookup is reported the same way as a missing backup.
                if (!success) {
                    this@FirstActivity.onBackupNotFound()
                } else {
                    var modifiedDate: String? = null
                    // modifiedDate stays null when metadata or its modified time is missing, and
                    // the dialog receives null.
                    if (metadata != null && metadata.modifiedTime != null)
                        modifiedDate = ClipBackup.dateMessageFromFile(this@FirstActivity, metadata)

                    // The dialog is posted through pauseHandler instead of being shown directly
                    // from the lookup callback.
                    pauseHandler.pausePost(Runnable {
                        ClipRestoreDialog.startFragment(supportFragmentManager, modifiedDate)
                    })
                }
            }
        })
    }

    override fun onDriveClientPrepareFailed(hasError: Boolean, message: String?, rateExceeded: Boolean) {
        AnimationUtil.fadeOut(this, findViewById(R.id.activity_first_progress), null)
        // A rate limit error gets its own message; any other failure gets the general one.
        showMessageClipStoreOperation(if (rateExceeded) R.string.clip_loading_failure_rate_exceeded else R.string.clip_loading_failure, false)
    }

    override fun onDriveClientCancelled() {
        AnimationUtil.fadeOut(this, findViewById(R.id.activity_first_progress), null)
    }

    override fun onDriveLogout(success: Boolean) {

    }

    //------ Callback Interface Listener ------//

    override fun onCancelStartRestore() {
        // The user declined the restore, so only the progress is hidden.
        AnimationUtil.fadeOut(this, findViewById(R.id.activity_first_progress), null)
    }

    /**
     * Runs after the user confirms in ClipRestoreDialog. It needs clipBackup from
     * onDriveClientReady, and the result arrives in onBackupRetrieved.
     */
    override fun onClipRestore(removeBackupAfterRestore: Boolean) {
        AnimationUtil.fadeOut(this, findViewById(R.id.activity_first_progress), null)
        clipImportSnackBar = Snackbar.make(findViewById(R.id.main_layout), R.string.clip_loading_message, Snackbar.LENGTH_INDEFINITE)
        clipImportSnackBar!!.show()
        clipBackup!!.retrieveBackup(removeBackupAfterRestore)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toggle is null only before onCreate creates it.
        mActionBarDrawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * Clears old preferences, sets up trackers, toolbar, index mode and drawer toggle, then opens
     * the load screen, builds the index, or checks for an update. It also registers the
     * notification channel, asks for notification permission, and sets back handling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stored preferences with an appVersion below 30 are cleared before anything else reads
        // them.
        if (mAppPreferences.appVersion < 30) {
            mAppPreferences.clear()
        }

        trackingHelper = TrackingHelper(this)
        cxHelper = CXHelper(this)

        setContentView(R.layout.activity_first)

        val toolbar = findViewById<Toolbar>(R.id.activity_first_tool_bar)
        val osVersion = Build.VERSION.SDK_INT
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setLogo(ContextCompat.getDrawable(applicationContext, R.drawable.ic_talvolix_logo))
        supportActionBar!!.setTitle("")

        val opmlUtil = OpmlUtil(this)
        mChannels = opmlUtil.channels
        mChannelHead = opmlUtil.channelHead

        mIndexContext = IndexContext(mAppPreferences.indexState)

        mDrawerView = findViewById(R.id.activity_first_drawer)
        mDrawerView.setIndexState(mIndexContext)

        val switchImageView = toolbar.findViewById<SwitchImageView>(R.id.activity_first_switch)
        switchImageView.setIndexContext(mIndexContext)
        // Order matters: the new state is saved, the context switches, the pages rebuild, unread
        // counts refresh, and the drawer gets the new state.
        switchImageView.setTaskListener(object : SwitchImageView.TaskListener {
            override fun onMode(codeIndexMode: Int) {
                mAppPreferences.indexState = codeIndexMode
                mIndexContext.changeIndex()
                changeIndexMode()
                updateUnreadNumber()
                mDrawerView.setIndexState(mIndexContext)
            }
        })

        window.statusBarColor = Color.parseColor(ColorCode.BASE.statusColor)
        val toolbarBack = ColorDrawable(Color.parseColor(ColorCode.BASE.toolbarColor))
        supportActionBar!!.setBackgroundDrawable(toolbarBack)

        mMainLayout = findViewById(R.id.activity_first_main_layout)

        // The toggle is created once and reused by every initView call.
        if (mActionBarDrawerToggle == null)
            mActionBarDrawerToggle = object : ActionBarDrawerToggle(this, mMainLayout, toolbar, R.string.activity_first_drawer_open, R.string.activity_first_drawer_close) {
                override fun onDrawerClosed(drawerView: View) {
                    invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
                }

                override fun onDrawerOpened(drawerView: View) {
                    invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
                }
            }

        // Assigned here so that the lateinit adapter exists even when initView does not run, as on
        // the load or first-run paths.
        mPagerAdapter = mIndexContext.getAdapter(supportFragmentManager)!!


        if (!mAppPreferences.isAllSettings) {
            // Incomplete settings send the user to the load screen instead of building the index.
            startLoadActivity(false)
        } else {
            //PVトラッキング
            if (intent.getBooleanExtra("INTENT_WIDGET", false)) {
                trackingHelper!!.trackAppLaunch()
                cxHelper!!.trackAppLaunch("it_widget")
            } else if (!intent.getBooleanExtra("INTENT_FROM_ARTICLE", false)) {
                trackingHelper!!.trackAppLaunch()
                cxHelper!!.trackAppLaunch("it_none")
            }

            textSize = mAppPreferences.textSizeChannel

            // When channels are not loaded yet, the index is built later by endUpdateLayout after
            // the first update.
            if (!mAppPreferences.isChannelFirst) {
                initView()
                AnimationUtil.fadeIn(this, findViewById(R.id.activity_first_contents_layout), null)
                AnimationUtil.fadeOut(this, findViewById(R.id.activity_first_progress), null)

                // The tutorial is shown once, then turned off in preferences.
                if (mAppPreferences.showTutorial()) {
                    showTutorial()
                    mAppPreferences.setTutorial(false)
                }
            } else {
                updateCheck()
            }
        }

        if (AppUtil.hasOreo()) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var notificationChannel = notificationManager.getNotificationChannel(AppValue.CHANNEL_ID)
            // The channel is created only if the system has none under that id, so existing user
            // settings stay.
            if (notificationChannel == null) {
                notificationChannel = NotificationChannel(AppValue.CHANNEL_ID,
                        getString(R.string.notification_channel_title),
                        NotificationManager.IMPORTANCE_DEFAULT)
                if (notificationChannel.canShowBadge()) {
                    notificationChannel.setShowBadge(true)
                }
                notificationChannel.enableVibration(true)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }

        // Asks for notification permission on API 33 and above. The result is ignored.
        if (osVersion >= Build.VERSION_CODES.TIRAMISU) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
                    .launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Back closes an open drawer first; otherwise it finishes the activity.
        onBackPressedDispatcher.addCallback(this) {
            if (mMainLayout.isDrawerOpen(mDrawerView)) {
                mMainLayout.closeDrawers()
            } else {
                finish()
            }
        }
    }

    /**
     * Listeners are detached so Drive and backup callbacks no longer reach this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        pauseHandler.destroy()


        if (driveClient != null)
            driveClient!!.setListener(null)
        if (clipBackup != null)
            clipBackup!!.setListener(null)
    }

    /**
     * The menu key toggles the drawer and consumes the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Open the drawer instead of default Options Menu when the menu key is pressed
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMainLayout.isDrawerOpen(mDrawerView))
                mMainLayout.closeDrawers()
            else
                mMainLayout.openDrawer(mDrawerView, true)
            return true
        }

        // Delegate everything else to Activity
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Pausing the handler stops its posted work from running while the activity is in the
        // background.
        pauseHandler.pause()
        // The update check posted by onResume is dropped; the next resume posts it again.
        mCheckHandler.removeCallbacks(mCheckDelayed)

        // The evaluate dialog is dismissed so it does not outlive the visible activity.
        if (mEvaluateDialog != null)
            mEvaluateDialog!!.dismiss()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the toggle icon with the drawer state after restoration.
        mActionBarDrawerToggle?.syncState()
    }

    /**
     * Resumes the handler, then returns early if finishing. Next it opens the load screen when
     * settings are incomplete and the network is up, or warns when offline and carries on. It then
     * refreshes the preview flag, drawer time and unread counts.
     */
    override fun onResume() {
        super.onResume()
        pauseHandler.resume()

        if (isFinished) {
            return
        }

        if (!mAppPreferences.isAllSettings && DeviceEthernet.networkOk(this)) {
            startLoadActivity(true)
            return
        }
        if (!DeviceEthernet.networkOk(this))
            Toast.makeText(this, getString(R.string.activity_first_network_error), Toast.LENGTH_SHORT).show()

        isPreview = mAppPreferences.isPreview
        setDrawerTime()
        updateUnreadNumber()

        // After settings, the index is rebuilt at once. Otherwise an update check is posted to run
        // 1000 ms later, and onPause removes it.
        if (mIsSetting) {
            initView()
            setTextSize(mAppPreferences.textSizeChannel)
        } else {
            mCheckHandler.postDelayed(mCheckDelayed, 1000)
        }

        // Returning from an article tracks the current page again, read from the pager's own
        // adapter.
        if (mIsArticle) {
            val pagerAdapter = findViewById<ViewPager>(R.id.activity_first_pager).adapter as BasePagerAdapter
            val channel = pagerAdapter.getChannel(findViewById<ViewPager>(R.id.activity_first_pager).currentItem)
            trackingHelper!!.trackShowIndex(channel)
            cxHelper!!.trackShowIndex(channel, mIndexContext.scC25) // CXパートナーアクション:ホーム画面
        }

        if (mIsArticle)
            evaluateDialog()

        mIsSetting = false
        mIsArticle = false

        // No channels at all forces an update.
        if (mChannels == null || mChannels!!.size == 0)
            showUpdate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Settings OK sets mIsSetting. A cancelled retry finishes the activity. A logout in
        // ClipStoreActivity clears the Drive client. Any other request code goes to the Drive
        // client for its sign-in results.
        when {
            requestCode == REQUEST_CODE && resultCode == RESULT_OK -> //設定後の項目更新
                mIsSetting = true
            requestCode == RetryDialog.REQUEST_CODE -> {
                if (resultCode == RESULT_CANCELED) {
                    isFinished = true
                    finish()
                }
            }
            requestCode == ClipStoreActivity.REQUEST_CODE -> {
                if (resultCode == RESULT_OK && data != null) {
                    val extras = data.extras
                    if (extras != null && extras.getBoolean(ClipStoreActivity.ParamKeyLoggedOut, false))
                        if (driveClient != null)
                            driveClient!!.clear()
                }
            }
            else -> {
                if (driveClient != null) {
                    driveClient!!.handleOnActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Checks for an update only when the contents layout is visible, so it does not interfere with
     * the progress or first-run screens.
     */
    private val mCheckDelayed = Runnable {
        if (findViewById<View>(R.id.activity_first_contents_layout).visibility == View.VISIBLE)
            updateCheck()
    }
    /**
     * Uses the main looper so the check runs on the UI thread.
     */
    private val mCheckHandler = Handler(Looper.getMainLooper())

    /**
     * A new callback object is returned on each access. Its getters read the activity's current
     * text size, preview flag and index id.
     */
    override val channelFragmentCallback: ChannelFragment.ChannelFragmentCallback get() {
        return object : ChannelFragment.ChannelFragmentCallback {
            override fun onAttach(fragment: ChannelFragment) {}

            override fun getTextSize(): Int {
                return textSize
            }

            override fun onItemClick() {
                mIsArticle = true
            }

            override fun onItemLongClick(clipped: Boolean) {
                Snackbar.make(findViewById(R.id.main_layout), if (clipped) R.string.article_clip_on else R.string.article_clip_off, Snackbar.LENGTH_SHORT).show()
            }

            override fun onRefresh() {
                // Marks the update as user-started so that checkShowTutorial can tell it apart
                // from an automatic update.
                isSelfUpdate = true
                showUpdate()
            }

            override fun updateUnread() {
                this@FirstActivity.updateUnreadNumber()
            }

            override fun indexStateScID(): String {
                return mIndexContext.scC25
            }

            override fun isPreview(): Boolean {
                return isPreview
            }
        }
    }

    override fun getClipFragmentCallback(): ClipFragment.ClipFragmentCallback {
        return object : ClipFragment.ClipFragmentCallback {
            override fun onAttach(fragment: ClipFragment?) {}

            override fun getTextSize(): Int {
                return textSize
            }

            override fun onItemLongClick(clipped: Boolean) {
                Snackbar.make(findViewById(R.id.main_layout), if (clipped) R.string.article_clip_on else R.string.article_clip_off, Snackbar.LENGTH_SHORT).show()
            }

            override fun onRefresh() {
                isSelfUpdate = true
                showUpdate()
            }

            /**
             * Creates the Drive client the first time and returns if Google Play services are
             * unavailable. An unprepared client shows progress and prepares, with the result
             * coming through onDriveClientReady or the failure callbacks. A ready client calls
             * onDriveClientReady directly.
             */
            override fun onClipRestore() {
                if (driveClient == null) {
                    driveClient = GoogleDriveClient(this@FirstActivity)
                    driveClient!!.setListener(this@FirstActivity)
                }
                if (!driveClient!!.isAvailableGooglePlayService(this@FirstActivity)) {
                    return
                }
                if (!driveClient!!.isDriveClientReady) {
                    AnimationUtil.fadeIn(this@FirstActivity, findViewById(R.id.activity_first_progress), null)

                    driveClient!!.prepare(this@FirstActivity)

                } else {
                    onDriveClientReady(driveClient!!.drive!!, null)
                }
            }

            override fun indexStateScID(): String {
                return mIndexContext.scC25
            }

            override fun isPreview(): Boolean {
                return isPreview
            }

        }
    }

    override fun getRankingFragmentCallback(): RankingFragment.RankingFragmentCallback {
        return object : RankingFragment.RankingFragmentCallback {
            override fun onRefresh() {
                // Same as the other refresh callbacks: mark the update as user-started, then start
                // it.
                isSelfUpdate = true
                showUpdate()
            }

            override fun onItemClick() {
                mIsArticle = true
            }

            override fun onItemLongClick(clipped: Boolean) {
                Snackbar.make(findViewById(R.id.main_layout), if (clipped) R.string.article_clip_on else R.string.article_clip_off, Snackbar.LENGTH_SHORT).show()
            }

            override fun onAttach(fragment: RankingFragment) {}

            override fun getTextSize(): Int {
                return textSize
            }

            override val isPreview: Boolean
                get() = this@FirstActivity.isPreview

            override fun indexStateScID(): String {
                return mIndexContext.scC25
            }
        }
    }

    /**
     * Starts an update only when the update fragment exists and is not already updating, so a
     * second refresh during an update does nothing.
     */
    private fun showUpdate() {
        val updateFragment: UpdateFragment? = supportFragmentManager.findFragmentById(R.id.activity_update_fragment) as UpdateFragment?
        if (updateFragment != null && !updateFragment.isUpdate) {
            ApplicationBase.notifyStartUpdate()
            AnimationUtil.showUpdateLayout(this, findViewById(R.id.activity_first_update_layout))
            updateFragment.startUpdate()
        }
    }

    // 前回の更新から3時間以内で設定済みなら更新しない
    private fun updateCheck() {
        // Skips the update only when channels exist, settings are complete and the last update is
        // within 10800000 ms. Example: an update 2 hours ago is inside the 3-hour window and is
        // skipped; one 4 hours ago triggers showUpdate.
        if (mChannels != null && mChannels!!.size != 0
                && mAppPreferences.updateTime + 10800000 >= System.currentTimeMillis()
                && mAppPreferences.isAllSettings) {
            return
        }
        showUpdate()
    }

    override fun getUpdateFragmentCallback(): UpdateFragment.UpdateFragmentCallback {
        return object : UpdateFragment.UpdateFragmentCallback {
            override fun onAttach(fragment: UpdateFragment) {}

            override fun endUpdate(isChannelOpmlChange: Boolean, changeOpml: Boolean, addChannels: ArrayList<String>) {
                // The time is stored before endUpdateLayout. Its first-run failure branch later
                // resets the time to 0 after the animation, and that reset wins.
                mAppPreferences.updateTime = System.currentTimeMillis()

                // The first flag drives the OPML-change branch of endUpdateLayout, and the second
                // is passed on to checkShowTutorial.
                endUpdateLayout(isChannelOpmlChange, changeOpml, addChannels)

                var intent = Intent(applicationContext, ArticleListWidget::class.java)
                intent.action = "jp.talvolix.android.NewsReader.ACTION_UPDATE"
                try {
                    // Tells the widget to refresh, using request code 0.
                    PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE).send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }
                // On Oreo and later, a second broadcast with request code 1 asks the widget to
                // reschedule its job.
                if (AppUtil.hasOreo()) {
                    intent = Intent(applicationContext, ArticleListWidget::class.java)
                    intent.action = "jp.talvolix.android.NewsReader.ACTION_RESCHEDULE_WIDGET_JOB"
                    try {
                        PendingIntent.getBroadcast(applicationContext, 1, intent, PendingIntent.FLAG_IMMUTABLE).send()
                    } catch (e: PendingIntent.CanceledException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun updateDrawerTime() {
                // Lets the update fragment refresh the drawer's elapsed-time text.
                setDrawerTime()
            }
        }
    }


    /**
     * A single listener shared by both unread queries, which passes their result to the drawer.
     */
    private val updateUnReadListener = object : SelectUnReadTaskListener {
        override fun onFinish(list: List<Drawer?>?) {
            mDrawerView.setReadItems(list)
        }
    }

    private fun updateUnreadNumber() {
        // Date mode counts unread items with SelectUnRead; any other mode uses
        // SelectRankingUnRead.
        if (mIndexContext.isDate) {
            SelectUnRead(this)
                    .setTaskListener(updateUnReadListener)
                    .execute()
        } else {
            SelectRankingUnRead(this)
                    .setTaskListener(updateUnReadListener)
                    .execute()
        }
    }
}
