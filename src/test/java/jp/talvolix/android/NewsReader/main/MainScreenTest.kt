/*
 * Robolectric tests that drive the main screen against a local FeedServer, which is started fresh
 * for each test. Each test opens the screen through MainScreen helpers and then acts on the tabs,
 * the channel list, the drawer, the update panel or dialogs. It then checks the views, the request
 * paths the server logged, the rows stored through ArticleHelper, RankingHelper and ClipHelper,
 * and the saved preferences. The class installs the two shadows from PendingResultShadows so that
 * createPendingResult works, and the first-run retry tests hand results back with
 * PendingResults.deliver. Some tests repoint the app's OPML through the system property
 * "newsreader.opml.url".
 */
package jp.talvolix.android.NewsReader.main

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import com.altetra.cxensesdk.AltetraSdk
import com.altetra.cxensesdk.model.PerformanceEvent
import jp.talvolix.android.NewsReader.AppInfoActivity
import jp.talvolix.android.NewsReader.ClipStoreActivity
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.RankingArticleActivity
import jp.talvolix.android.NewsReader.SettingActivity
import jp.talvolix.android.NewsReader.main.MainScreen.PR1
import jp.talvolix.android.NewsReader.main.MainScreen.PR2
import jp.talvolix.android.NewsReader.main.MainScreen.rows
import jp.talvolix.android.NewsReader.main.MainScreen.served
import jp.talvolix.android.NewsReader.fragment.UpdateFragment
import jp.talvolix.android.NewsReader.model.Clip
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.provider.ClipHelper
import jp.talvolix.android.NewsReader.provider.RankingHelper
import jp.talvolix.android.NewsReader.view.SlidingTabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.FeedServer
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import java.io.File
import java.nio.file.Files

/** J3 to J12: the main screen, opened from the launcher, against the local feed server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PendingResultActivityShadow::class, PendingResultIntentShadow::class])
class MainScreenTest {
    /**
     * A var, because the failing-server test replaces it with a new server on the same port.
     */
    private lateinit var server: FeedServer
    /**
     * Read through MainScreen on each access rather than held by the test.
     */
    private val app get() = MainScreen.app

    /**
     * MainScreen.close() runs before the server starts as well as after each test, so a screen
     * left open is shut first.
     */
    @Before fun start() { MainScreen.close(); server = Host.startServer() }
    @After fun stop() { MainScreen.close(); server.stop() }

    /**
     * Paths of the requests the server has logged since it started or since the last
     * clearRequests, in the order they arrived.
     */
    private fun paths() = server.requests().map { it.path }
    /**
     * Collects the texts of the most recently shown dialog; it throws if no dialog has been shown.
     */
    private fun dialogTexts() = Host.texts(ShadowDialog.getLatestDialog().window!!.decorView)
    /**
     * The snackbar is shown inside main_layout, so its message turns up among that layout's texts.
     */
    private fun snackbar(a: FirstActivity) = Host.texts(a.findViewById(R.id.main_layout))

    @Test
    fun j3_tabsSwitchPagesInTheChannelsColours() {
        // The controller is kept so the test can later pause, stop, start and resume the activity
        // around the settings result.
        val c = MainScreen.open()
        val a = c.get()
        val toolbar = a.findViewById<Toolbar>(R.id.activity_first_tool_bar)
        MainScreen.showPage(a, 1)
        // テクノロジー: themaColor="#1f5f8b,#2e86c1"
        assertEquals(0xff1f5f8b.toInt(), a.window.statusBarColor)
        assertEquals(0xff2e86c1.toInt(), (toolbar.background as ColorDrawable).color)
        // Reads the first child TextView of each of the five tabs. Only the selected tab, index 1,
        // takes the channel's second colour; the others stay 0xff888888.
        val tabColours = (0 until 5).map { (MainScreen.tab(a, it).getChildAt(0) as TextView).currentTextColor }
        assertEquals(listOf(0xff888888, 0xff2e86c1, 0xff888888, 0xff888888, 0xff888888).map { it.toInt() }, tabColours)
        // The screen opens in ranking mode, so the top row of page 1 is the first item served from
        // tech_ranking.xml.
        assertEquals(served("tech_ranking.xml")[0], rows(a)[0])
        MainScreen.pager(a).currentItem = 3 // a swipe to the PR channel hides the mode switch
        // Idling lets the pager settle and run its page-change callbacks before visibility is
        // read.
        Host.idle(300)
        assertEquals(View.GONE, a.findViewById<View>(R.id.activity_first_switch).visibility)
        MainScreen.showPage(a, 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.activity_first_switch).visibility)
        val list = MainScreen.list(a)!!
        // Jumps to the last row so the tap on the current tab has somewhere to scroll back from.
        list.setSelection(list.count - 1)
        Host.idle(300)
        assertTrue(list.firstVisiblePosition > 0)
        MainScreen.tab(a, 0).performClick() // the current tab: back to the top
        Host.idle(300)
        assertEquals(0, list.firstVisiblePosition)
        // After the tab row is rebuilt (return from the settings), a page change is still reported once.
        a.findViewById<View>(R.id.view_drawer_footer_button).performClick()
        // The settings screen is started for a result; its intent is kept so the result can be
        // delivered against it.
        val settings = shadowOf(a).nextStartedActivityForResult.intent
        // The activity is paused and stopped before the result arrives and then started again,
        // which is the return path that rebuilds the tab row.
        c.pause().stop()
        shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_OK, Intent())
        c.start().resume()
        Host.idle(1000)
        // Reads the pager's private listener list by reflection. If the rebuild added a second
        // TabPageChangeListener, the count would be 2 and each page change would be reported
        // twice.
        val listeners = ReflectionHelpers.getField<List<Any>>(MainScreen.pager(a), "mOnPageChangeListeners")
        assertEquals(1, listeners.count { it is SlidingTabLayout.TabPageChangeListener })
        MainScreen.showPage(a, 2)
        // Page 2's status bar colour shows that the tab row still recolours the window after the
        // rebuild.
        assertEquals(0xff5d7f2e.toInt(), a.window.statusBarColor)
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun j4_channelListFromDatabaseWithPrRowReadColoursAndPreview() {
        // List previews are switched on before opening, so rows show their description view.
        MainScreen.shared.edit().putBoolean("preference_list_preview", true).commit()
        val a = MainScreen.open().get()
        // The first stored article of channel "1" is marked read in the database before date mode
        // loads, so the list picks up the flag.
        val first = ArticleHelper.instance.findArticle(a, "1", 0)[0]
        ArticleHelper.instance.alreadyRead(a, first.id)
        MainScreen.switchMode(a) // date mode: ChannelFragment reads the article table
        val news = served("news.xml")
        // In date mode PR1 sits at index 2, after two news rows.
        assertEquals(listOf(news[0], news[1], PR1, news[2]), rows(a).take(4)) // the tall list already pages on
        val read = a.getColor(R.color.text_color_read)
        val unread = a.getColor(R.color.text_color_unread)
        val titles = (0 until 4).map { MainScreen.row(a, it).findViewById<TextView>(R.id.fragment_article_row_title_textview) }
        // Row 0 is the article marked read and takes the read colour; row 1 keeps the unread
        // colour.
        assertEquals(listOf(read, unread), titles.take(2).map { it.currentTextColor })
        assertEquals(View.VISIBLE, titles[0].visibility)
        val description = MainScreen.row(a, 1).findViewById<TextView>(R.id.fragment_article_row_description_textview)
        assertEquals(View.VISIBLE, description.visibility)
        assertTrue(description.text.startsWith(news[1]))
        val prDate = MainScreen.row(a, 2).findViewById<TextView>(R.id.fragment_article_row_date_textview)
        // The PR row at index 2 shows the PR label in its date field instead of a date.
        assertEquals(a.getString(R.string.fragment_channel_adapter_pr), prDate.text.toString())
    }

    @Test
    fun j5_scrollingToTheEndAddsPagesTwoAndThree() {
        val a = MainScreen.open().get()
        MainScreen.switchMode(a)
        // Requests are cleared so that only the paging requests made after the jump are checked.
        server.clearRequests()
        val list = MainScreen.list(a)!!
        list.setSelection(list.count - 1)
        // The footer view is gone once no further page is loading; the check polls for up to 10000
        // ms.
        assertTrue(Host.waitUntil(10000) { list.footerViewsCount == 0 })
        Host.idle(300)
        // Only pages 2 and 3 are requested under /rss/, in that order, with no repeat of page 1.
        assertEquals(listOf("/rss/news_2.xml", "/rss/news_3.xml"), paths().filter { it.startsWith("/rss/") })
        val n = served("news.xml") + served("news_2.xml") + served("news_3.xml")
        // PR1 follows the second news row and PR2 the third, so of nine rows two are PR.
        assertEquals(listOf(n[0], n[1], PR1, n[2], PR2, n[3], n[4], n[5], n[6]), rows(a))
        // An update reloads the list; the article screen is then told the PR rows it holds.
        a.findViewById<View>(R.id.view_drawer_header_button).performClick()
        assertTrue(Host.waitUntil { MainScreen.idle(a) })
        Host.idle(500)
        // Position headerViewsCount is the first data row, which lies under the first visible
        // child.
        list.performItemClick(list.getChildAt(0), list.headerViewsCount, 0)
        assertEquals(2, MainScreen.articles(a).count { it.is_pr })
        // The article screen receives the same PR count in INTENT_AD_NUM; -1 would mean the extra
        // is missing.
        assertEquals(2, shadowOf(a).nextStartedActivityForResult.intent.getIntExtra("INTENT_AD_NUM", -1))
    }

    @Test
    fun j6_switchTogglesRankingAndNewArrivals() {
        val a = MainScreen.open().get()
        val state = a.findViewById<TextView>(R.id.view_drawer_header_state)
        val ranking = served("news_ranking.xml")
        // The screen opens in ranking mode, with PR1 placed third among the ranking rows.
        assertEquals(listOf(ranking[0], ranking[1], PR1, ranking[2]), rows(a))
        assertEquals(a.getString(R.string.drawer_first_head_ranking), state.text.toString())
        MainScreen.switchMode(a)
        assertEquals(served("news.xml")[0], rows(a)[0])
        assertEquals(a.getString(R.string.drawer_first_head_date), state.text.toString())
        // indexState is stored on each switch: 0 after the change to new arrivals, 1 after the
        // change back to ranking.
        assertEquals(0, MainScreen.prefs.indexState)
        MainScreen.switchMode(a)
        assertEquals(ranking[0], rows(a)[0])
        assertEquals(1, MainScreen.prefs.indexState)
    }

    @Test
    fun j6_rankingReadFlagsReloadOnReturnFromAnArticle() {
        val c = MainScreen.open()
        val a = c.get()
        val article = MainScreen.articles(a)[0]
        // Tapping row 0 starts the article screen; the header count is added to get the adapter
        // position.
        MainScreen.list(a)!!.let { it.performItemClick(MainScreen.row(a, 0), it.headerViewsCount, 0) }
        RankingHelper.instance!!.alreadyRead(a, article.id) // what the article screen stores as it shows the article
        // A pause and resume stand for coming back from the article screen, which triggers the
        // reload of the read flags.
        c.pause(); Host.idle(100); c.resume()
        assertTrue(Host.waitUntil(5000) { MainScreen.articles(a)[0].is_read })
    }

    @Test
    fun j7_drawerShowsTimeCountsAndOpensScreens() {
        val a = MainScreen.open().get()
        val list = a.findViewById<ListView>(R.id.view_drawer_listview)
        val lines = (0 until list.childCount).map { Host.texts(list.getChildAt(it)) }
        // The header reads the elapsed time since the update just done ("0分前"), the current
        // ranking mode and the update button.
        assertEquals(listOf(a.getString(R.string.drawer_first_head_time) + "0分前", a.getString(R.string.drawer_first_head_ranking),
            a.getString(R.string.drawer_first_head_update)), lines[0])
        // The three news channels show a count of 3; the PR channel and the clip entry show no
        // count.
        assertEquals(listOf(listOf("ニュース", "3"), listOf("テクノロジー", "3"), listOf("ライフ", "3"), listOf("PR特集"), listOf("クリップ")),
            lines.subList(1, 6))
        // Drawer child 3 is ライフ, the third channel, so the pager moves to index 2.
        list.performItemClick(list.getChildAt(3), 3, 0)
        Host.idle(300)
        assertEquals(2, MainScreen.pager(a).currentItem)
        // Each footer button is tapped in turn; nextStartedActivity takes the intent just started,
        // so each step reads its own screen.
        val started = listOf(R.id.view_drawer_footer_button, R.id.view_drawer_footer_clip, R.id.view_drawer_footer_app).map {
            a.findViewById<View>(it).performClick()
            shadowOf(a).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(SettingActivity::class, ClipStoreActivity::class, AppInfoActivity::class).map { it.java.name }, started)
    }

    @Test
    fun j8_updateStoresTheServedFeedsShowsProgressAndCancels() {
        val a = MainScreen.open().get()
        // Four channel feeds plus three ranking feeds; the PR channel has no ranking feed.
        val feeds = listOf("news", "tech", "life", "pr").map { "/rss/$it.xml" } + listOf("news", "tech", "life").map { "/rss/${it}_ranking.xml" }
        // Opening the screen fetched the OPML, two ad slots for the news page and all seven feeds.
        assertTrue(paths().containsAll(listOf("/opml.xml", "/adsv/v1?posall=MSGPLUS1&fp=news", "/adsv/v1?posall=MSGPLUS2&fp=news") + feeds))
        // Each channel's stored subjects match what the server served, in order; channel "4" holds
        // pr.xml and ranking channel "3" holds life_ranking.xml.
        assertEquals(served("news.xml"), ArticleHelper.instance.findArticle(a, "1", 0).map { it.subject })
        assertEquals(served("pr.xml"), ArticleHelper.instance.findArticle(a, "4", 0).map { it.subject })
        assertEquals(served("life_ranking.xml"), RankingHelper.instance!!.findArticle(a, "3", 0).map { it.subject })
        assertEquals(served("news_ranking.xml")[0], rows(a)[0])
        // The drawer's button starts it again; the cancel button stops it.
        server.clearRequests()
        a.findViewById<View>(R.id.view_drawer_header_button).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.activity_first_update_layout).visibility)
        assertTrue(MainScreen.update(a).isUpdate)
        a.findViewById<View>(R.id.fragment_update_cancel).performClick()
        Host.idle(100)
        // After the cancel, the text flipper shows child 1 and the progress bar has reached at
        // least 90.
        assertEquals(1, a.findViewById<ViewFlipper>(R.id.fragment_update_text_flipper).displayedChild)
        assertTrue(a.findViewById<ProgressBar>(R.id.fragment_update_progress).progress >= 90)
        assertTrue(Host.waitUntil { MainScreen.idle(a) })
        assertTrue(paths().contains("/opml.xml"))
    }

    @Test
    fun j8_failingServerShowsTheErrorPanelAndItsTapRetries() {
        val a = MainScreen.open().get()
        MainScreen.switchMode(a)
        // The port is kept so a new server can come back on the same address the app already uses.
        val port = server.port()
        server.stop()
        a.findViewById<View>(R.id.view_drawer_header_button).performClick()
        val messages = a.findViewById<ViewFlipper>(R.id.fragment_update_message_flipper)
        // The update has failed once the message flipper shows child 1 and no update is running.
        assertTrue(Host.waitUntil { messages.displayedChild == 1 && !MainScreen.update(a).isUpdate })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.activity_first_update_layout).visibility)
        // A failed update leaves the stored update time at 0.
        assertEquals(0L, MainScreen.prefs.updateTime)
        // The replacement server serves the same stub directory on the old port.
        server = FeedServer(File("stubs/feed"), port)
        val list = MainScreen.list(a)!! // older pages still load while the panel shows
        list.setSelection(list.count - 1)
        // Page 2 still loads through the restarted server while the error panel stays up.
        assertTrue(Host.waitUntil(10000) { rows(a).contains(served("news_2.xml")[0]) })
        // Tapping the error panel starts the update again; on success the message flipper returns
        // to child 0 and an update time is stored.
        a.findViewById<View>(R.id.fragment_update_error_layout).performClick()
        assertTrue(Host.waitUntil { MainScreen.idle(a) })
        assertEquals(0, messages.displayedChild)
        assertTrue(paths().containsAll(listOf("/rss/news.xml", "/rss/pr.xml")))
        assertTrue(MainScreen.prefs.updateTime > 0)
    }

    @Test
    fun j8_changedChannelsAreRebuiltAndNamedInADialog() {
        val a = MainScreen.open().get()
        // changedOpmlServer also repoints the app's OPML URL, so the update started next reads the
        // changed list.
        val other = changedOpmlServer()
        try {
            a.findViewById<View>(R.id.view_drawer_header_button).performClick()
            assertTrue(Host.waitUntil { MainScreen.idle(a) && ShadowDialog.getLatestDialog() != null })
            Host.idle(1000)
            // Only the added channel is named in the dialog, as a "・" line after the add message;
            // the removed ones are not listed.
            assertEquals(listOf(a.getString(R.string.dialog_opml_check_title),
                a.getString(R.string.dialog_opml_check_message) + a.getString(R.string.dialog_opml_check_message_add) + "\n・特集",
                a.getString(R.string.dialog_opml_check_close)), dialogTexts())
            // The tabs are rebuilt from the new OPML: ライフ and PR特集 are gone, 特集 is added and クリップ
            // stays last.
            assertEquals(listOf("ニュース", "テクノロジー", "特集", "クリップ"), Host.texts(a.findViewById(R.id.activity_first_pager_title)))
        } finally {
            other.stop()
        }
    }

    @Test
    fun j8_updatePanelAddedToAContainerIsItsOwnView() {
        val a = MainScreen.open().get()
        val panel = UpdateFragment()
        // commitNow attaches the panel at once, so its view exists when the next line runs.
        a.supportFragmentManager.beginTransaction().add(R.id.activity_first_update_layout, panel).commitNow()
        // The fragment's own view must be the direct child of the container, not wrapped in
        // another layout.
        assertSame(a.findViewById<ViewGroup>(R.id.activity_first_update_layout), panel.requireView().parent)
        assertNotNull(panel.requireView().findViewById<View>(R.id.fragment_update_progress))
    }

    /** Serves the OPML with channel 3 removed and channel 4 replaced by a new channel 5 "特集". */
    private fun changedOpmlServer(): FeedServer {
        // The changed OPML is written to a fresh temporary directory, which a second FeedServer
        // serves.
        val dir = Files.createTempDirectory("opml").toFile()
        // {{BASE}} is replaced with the running server's base URL, so feed links in the changed
        // OPML still reach the main server.
        val lines = File("stubs/feed/opml.xml").readText().replace("{{BASE}}", server.baseUrl()).lines()
            .filter { !it.contains("ID=\"3\"") }
            .map { if (it.contains("ID=\"4\"")) it.replace("ID=\"4\"", "ID=\"5\"").replace("PR特集", "特集") else it }
        File(dir, "opml.xml").writeText(lines.joinToString("\n"))
        // The new server's OPML URL is set as the system property the app reads for its OPML.
        return FeedServer(dir).also { System.setProperty("newsreader.opml.url", it.baseUrl() + "/opml.xml") }
    }

    private fun retryDialog(c: org.robolectric.android.controller.ActivityController<FirstActivity>): AlertDialog {
        // Waits until the RetryDialog fragment is attached and no update is running, so the dialog
        // read next is the retry dialog.
        assertTrue(Host.waitUntil { c.get().supportFragmentManager.findFragmentByTag("RetryDialog") != null && !MainScreen.update(c.get()).isUpdate })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf(app.getString(R.string.dialog_retry_title), app.getString(R.string.dialog_retry_message),
            app.getString(R.string.dialog_retry_no), app.getString(R.string.dialog_retry_ok)), dialogTexts())
        return dialog
    }

    @Test
    fun j8_firstRunWithoutOpmlOffersRetry() {
        // The OPML URL points at a path the server does not serve, so the first run cannot load
        // its channel list.
        System.setProperty("newsreader.opml.url", server.baseUrl() + "/missing.xml")
        // launch starts the app from the launcher, unlike open, so the first-run path is taken.
        val c = MainScreen.launch()
        val dialog = retryDialog(c)
        // While the retry dialog shows, the contents layout is hidden.
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.activity_first_contents_layout).visibility)
        // The URL is set back before the retry, so the second attempt succeeds.
        System.setProperty("newsreader.opml.url", server.baseUrl() + "/opml.xml")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        // The retry goes through a pending result, which reaches the activity only when the test
        // delivers it.
        PendingResults.deliver(c)
        assertTrue(Host.waitUntil { MainScreen.idle(c.get()) && rows(c.get()).isNotEmpty() })
        // After a successful first load, isChannelFirst is false.
        assertFalse(MainScreen.prefs.isChannelFirst)
    }

    @Test
    fun j8_firstRunRetryDialogQuitEndsTheApp() {
        System.setProperty("newsreader.opml.url", server.baseUrl() + "/missing.xml")
        val c = MainScreen.launch()
        retryDialog(c).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle(100)
        // deliver does not resume the activity because the quit answer has already made it finish.
        PendingResults.deliver(c)
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun j9_tutorialAfterAPullToRefresh() {
        val a = MainScreen.open().get()
        // Collects the MaterialShowcaseView children of the content view, which is where the
        // tutorial spotlight is added.
        fun spotlight() = (a.findViewById<ViewGroup>(android.R.id.content)).let { v -> (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<MaterialShowcaseView>() }
        // A drawer update does not count as a pull-to-refresh, so no tutorial follows it.
        a.findViewById<View>(R.id.view_drawer_header_button).performClick() // not user-pulled: no tutorial
        assertTrue(Host.waitUntil { MainScreen.idle(a) })
        Host.idle(500)
        assertTrue(spotlight().isEmpty())
        // Calling the page's onRefresh counts as a user pull and brings up the tutorial.
        MainScreen.page(a)!!.onRefresh() // the pull-to-refresh listener of the list
        assertTrue(Host.waitUntil { spotlight().isNotEmpty() })
        val texts = Host.texts(spotlight()[0])
        assertEquals(listOf(a.getString(R.string.activity_first_tutorial_message), a.getString(R.string.activity_first_tutorial_button)), texts)
        (spotlight()[0].getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue(spotlight().isEmpty())
    }

    @Test
    fun j10_ratePromptOnReturnFromAnArticleWhenDue() {
        val c = MainScreen.open()
        val a = c.get()
        fun readAnArticle() {
            MainScreen.list(a)!!.let { it.performItemClick(MainScreen.row(a, 0), it.headerViewsCount, 0) }
            // The screen opens in ranking mode, so a tap opens RankingArticleActivity.
            assertEquals(RankingArticleActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
            // A pause and resume stand for the return from the article; the rate check runs on
            // that return.
            c.pause(); Host.idle(100); c.resume(); Host.idle(300)
        }
        readAnArticle()
        assertNull(ShadowDialog.getLatestDialog()) // the terms screen set the first prompt a day ahead
        // Setting the next-prompt time to 0 makes the prompt due on the next return.
        MainScreen.shared.edit().putLong("show_dialog_next_time", 0).commit()
        readAnArticle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(a.getString(R.string.dialog_evaluate_title), dialogTexts()[0])
        // Drains the activities already started, so the next one read is the one the dialog's
        // button opens.
        while (shadowOf(a).nextStartedActivity != null) continue
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(100)
        val store = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(a.getString(R.string.app_url_evaluate), store.dataString)
        // Accepting the prompt stores isEndEvaluate.
        assertTrue(MainScreen.prefs.isEndEvaluate)
    }

    @Test
    fun j11_longPressClipsAndTheClipTabFollows() {
        val a = MainScreen.open().get()
        // The clip tab at page 4 starts with no rows.
        MainScreen.showPage(a, 4)
        assertTrue(rows(a).isEmpty())
        MainScreen.showPage(a, 3) // the clip tab stays alive beside it and hears the clip
        val list = MainScreen.list(a)!!
        // Child 0 is the header row; its long press returns false and clips nothing.
        assertFalse(list.getChildAt(0).performLongClick()) // the header row clips nothing
        val article = MainScreen.articles(a)[0]
        assertTrue(MainScreen.row(a, 0).performLongClick())
        Host.idle(300)
        assertTrue(snackbar(a).contains(a.getString(R.string.article_clip_on)))
        assertTrue(MainScreen.clipIcon(MainScreen.row(a, 0)))
        assertTrue(ClipHelper.isClipped(a, article))
        MainScreen.showPage(a, 4)
        assertEquals(listOf(article.subject), rows(a))
        MainScreen.row(a, 0).performLongClick() // unclip: the row stays, without its mark
        Host.idle(300)
        assertTrue(snackbar(a).contains(a.getString(R.string.article_clip_off)))
        assertFalse(ClipHelper.isClipped(a, article))
        assertFalse(MainScreen.clipIcon(MainScreen.row(a, 0)))
        // Tapping an unclipped row in the clip tab asks whether to clip it again; the positive
        // button clips it.
        MainScreen.list(a)!!.performItemClick(MainScreen.row(a, 0), 0, 0)
        Host.idle(300)
        assertEquals(listOf(a.getString(R.string.dialog_clip_title), a.getString(R.string.dialog_clip_message),
            a.getString(R.string.dialog_clip_no), a.getString(R.string.dialog_clip_ok)), dialogTexts())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(300)
        assertTrue(ClipHelper.isClipped(a, article))
        assertTrue(MainScreen.clipIcon(MainScreen.row(a, 0)))
        MainScreen.switchMode(a) // the lists reload from the database and keep the mark
        MainScreen.showPage(a, 3)
        // The article is found by its link, because the date-mode list orders rows differently
        // from the ranking list.
        assertTrue(MainScreen.clipIcon(MainScreen.row(a, MainScreen.articles(a).indexOfFirst { it.link == article.link })))
        // pr.xml's campaign.html has no article id: the clip is still sent, without app_article_id
        AltetraSdk.getInstance().events.clear()
        val other = MainScreen.articles(a).indexOfFirst { it.link.endsWith("/c2505/campaign.html") }
        assertTrue(MainScreen.row(a, other).performLongClick())
        Host.idle(300)
        assertTrue(MainScreen.clipIcon(MainScreen.row(a, other)))
        val action = AltetraSdk.getInstance().events.filterIsInstance<PerformanceEvent>().single()
        assertEquals(mapOf("app_action_name" to "it_clip"), action.customParameters.associate { it.name to it.item })
    }

    @Test
    fun j11_reclippingAnArticleUnclippedInTheClipTabListsItOnce() {
        val a = MainScreen.open().get()
        MainScreen.showPage(a, 3)
        val article = MainScreen.articles(a)[0]
        assertTrue(MainScreen.row(a, 0).performLongClick())
        Host.idle(300)
        MainScreen.showPage(a, 4)
        MainScreen.row(a, 0).performLongClick() // unclip: the row stays
        Host.idle(300)
        MainScreen.showPage(a, 3)
        assertTrue(MainScreen.row(a, 0).performLongClick()) // and clip it again
        Host.idle(300)
        MainScreen.showPage(a, 4)
        // The row kept after the unclip is not listed a second time once the article is clipped
        // again.
        assertEquals(listOf(article.subject), rows(a))
    }

    @Test
    fun j11_clipTabPagesPastARowUnclippedThere() {
        val a = MainScreen.open().get()
        // 45 subjects, "clip 00" to "clip 44", enough for three pages of 20.
        val subjects = (0 until 45).map { "clip %02d".format(it) }
        for ((i, subject) in subjects.withIndex()) {
            ClipHelper.insert(a, Clip().apply {
                group = "1"
                title = subject
                this.subject = subject
                link = "http://www.publisher.example/clip/$i.html"
                // i / 24 sets the day and i % 24 the hour. For example i = 0 gives day 28 hour 23,
                // i = 23 gives day 28 hour 00 and i = 24 gives day 27 hour 23, so each later index
                // is one hour older and newest-first order matches index order.
                date = "2025-04-%02dT%02d:00:00+09:00".format(28 - i / 24, 23 - i % 24)
            })
        }
        MainScreen.showPage(a, 4)
        // The first page holds the 20 newest clips.
        assertEquals(subjects.take(20), rows(a))
        MainScreen.row(a, 0).performLongClick() // unclip the newest: the row stays
        Host.idle(300)
        val list = MainScreen.list(a)!!
        // The jump to the last row is repeated on each poll, so every page is requested until the
        // footer goes away.
        assertTrue(Host.waitUntil(10000) { list.setSelection(list.count - 1); list.footerViewsCount == 0 })
        // All 45 rows are listed once, in order; the unclipped first row does not shift the later
        // pages.
        assertEquals(subjects, rows(a))
    }

    @Test
    fun j12_notificationChannelAndPermissionRequest() {
        val a = MainScreen.open().get()
        // The channel is looked up by its fixed ID; a null result means it was never created.
        val channel = a.getSystemService(NotificationManager::class.java).getNotificationChannel("jp.talvolix.android.NewsReader.notify.channel")
        assertNotNull(channel)
        assertEquals(a.getString(R.string.notification_channel_title), channel.name.toString())
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        // Opening the screen asks for POST_NOTIFICATIONS and for no other permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }
}
