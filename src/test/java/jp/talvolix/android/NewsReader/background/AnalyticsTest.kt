/*
 * Checks what the app tracker and the analytics SDK receive: launch and article events with their
 * query parameters, the SDK page view switched by the OPML flag, the retry file for failed sends,
 * version-2 query keys, and a flag file of zero that silences tracking. Tracker traffic is read
 * back from the feed server's request log and parsed into parameter maps by tracked, and SDK
 * events come from the SDK's in-memory list. setUp clears the tracker singleton and the SDK's
 * events to stand for a new process, and the retry test does the same mid-test to model another
 * run. serveChanged restarts the server on the same port with an edited copy of the feed.
 */
package jp.talvolix.android.NewsReader.background

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.tracker.AccessPoint
import app.tracker.AppTracker
import app.tracker.TrackingRecord
import com.altetra.cxensesdk.AltetraSdk
import com.altetra.cxensesdk.model.PageViewEvent
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.tracker.TrackingHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Date

/** J28 app tracker and J29 Altetra analytics, as the app sends them. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private lateinit var server: FeedServer
    /**
     * Read on each use, since Robolectric gives every test a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A new process: no tracker yet, nothing pushed to the SDK.
        AppTracker.instance = null
        AltetraSdk.getInstance().events.clear()
        Host.resetDatabase()
        server = Host.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
        Host.resetDatabase()
    }

    /** The feed server, serving a copy of stubs/feed changed by [edit]. */
    private fun serveChanged(edit: (File) -> Unit) {
        // The copy sits in a temp directory, so the edit never touches stubs/feed.
        val dir = Files.createTempDirectory("feed").toFile()
        File("stubs/feed").copyRecursively(dir)
        edit(dir)
        // The port is kept, so URLs the app has already built still reach the new server.
        val port = server.port()
        server.stop()
        server = FeedServer(dir, port)
    }

    /** Launcher, terms, main screen, then the first article of the current list. Returns its link. */
    private fun openFirstArticle(): String {
        val first = Host.openMain()
        // Waits up to 60 seconds for a shown list with more than one row, because row 1 is tapped
        // next.
        assertTrue(Host.waitUntil(60000) { list(first.window.decorView)?.let { it.adapter.count > 1 } == true })
        list(first.window.decorView)!!.performItemClick(null, 1, 0)
        val open = shadowOf(first).nextStartedActivity
        // The class to build is read from the intent, since the list shown decides which article
        // screen starts.
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(open.component!!.className) as Class<Activity>, open).setup()
        // This link is the value the tracker's x-pn and the SDK's page view carry for the article.
        return open.getStringExtra("INTENT_ARTICLE_URL")!!
    }

    private fun list(view: View): ListView? {
        // Hidden views are skipped, so only a list on the visible page is picked.
        if (!view.isShown) return null
        if (view is ListView && view.adapter != null) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) list(view.getChildAt(i))?.let { return it }
        return null
    }

    /** The query parameters of each request the tracker's access point got. */
    private fun tracked(): List<Map<String, String>> = server.requests().filter { it.path.contains("/tracker/v1?") }.map { r ->
        r.path.substringAfter('?').split('&').associate { p ->
            URLDecoder.decode(p.substringBefore('='), "UTF-8") to URLDecoder.decode(p.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun pageViews() = AltetraSdk.getInstance().events.filterIsInstance<PageViewEvent>()

    @Test
    fun launchAndArticleViewReachTheTrackerAndAltetra() {
        val link = openFirstArticle()
        // The article event is awaited; single then fails if the launch event is missing or was
        // sent more than once.
        assertTrue(Host.waitUntil(60000) { tracked().any { it["x-pn"] == "it:$link" } })
        val launch = tracked().single { it["x-pn"] == "newsreader_android_launch" }
        assertEquals("SE", launch["posall"])
        assertEquals("event1", launch["x-e"])
        assertEquals("app,newsreader,android", launch["x-dp"])
        assertEquals("newsreader_android_3.17.1", launch["x-sav"])
        assertEquals(app.packageName, launch["x-said"])
        // x-sof is 0 for a first send; the retry test expects 1 for a resent record.
        assertEquals("0", launch["x-sof"])
        val article = tracked().single { it["x-pn"] == "it:$link" }
        assertEquals("SN", article["posall"])
        // Launch and article events share one visitor id within a run.
        assertEquals(launch["x-vid"], article["x-vid"])
        assertTrue(article["x-dp"]!!.matches(Regex("app,it,android,\\w+,article")))
        // An index view is also tracked as SN in this run, with any word in the channel slot.
        assertTrue(tracked().any { it["x-dp"]!!.matches(Regex("app,it,android,\\w+,index")) && it["posall"] == "SN" })
        // The OPML's altetra flag is on: the article view is pushed to the SDK.
        val view = pageViews().single { it.location == link }
        assertEquals("article", view.customParameters["app_page_kind"])
    }

    @Test
    fun altetraFlagOffPushesNoPageView() {
        // Only the OPML flag is changed; the tracker still sends, so the article event is awaited
        // before the SDK is checked for nothing.
        serveChanged { File(it, "opml.xml").run { writeText(readText().replace("<altetra enabled=\"true\"/>", "<altetra enabled=\"false\"/>")) } }
        val link = openFirstArticle()
        assertTrue(Host.waitUntil(60000) { tracked().any { it["x-pn"] == "it:$link" } })
        assertEquals(emptyList<PageViewEvent>(), pageViews())
    }

    @Test
    fun failedSendIsKeptAndSentOnTheNextRunButRefusedOneIsDropped() {
        // The retry file sits in the app's cache directory.
        val retryFile = File(app.cacheDir, "ITMAppTracker_retry.json")
        // The tracker host does not answer: the launch event is kept in the retry file.
        val base = server.baseUrl()
        // With the server stopped, every send fails.
        server.stop()
        TrackingHelper(app).trackAppLaunch()
        assertTrue(Host.waitUntil(60000) { retryFile.exists() && retryFile.readText().contains("newsreader_android_launch") })
        val kept = org.json.JSONArray(retryFile.readText()).getJSONObject(0)

        // The next run (a new process) reads the file back and sends the event again.
        server = FeedServer(File("stubs/feed"), base.substringAfterLast(':').toInt())
        AppTracker.instance = null
        TrackingHelper(app).trackAppLaunch()
        // Two records in all: the resent launch and this run's own launch.
        assertTrue(Host.waitUntil(60000) { tracked().size == 2 })
        // The resent record is marked by x-sof 1 and keeps its first timestamp and visitor id.
        val resent = tracked().single { it["x-sof"] == "1" }
        assertEquals(kept.getString("x-sts"), resent["x-sts"])
        assertEquals(kept.getString("x-vid"), resent["x-vid"])
        assertEquals("newsreader_android_launch", resent["x-pn"])
        // After the resend succeeds, the file is rewritten as an empty JSON array.
        assertEquals("[]", retryFile.readText())

        // A 4xx reply is final: that record is not kept for a retry.
        System.setProperty("newsreader.tracker.base", "$base/gone")
        AppTracker.instance = null
        TrackingHelper(app).trackAppLaunch()
        assertTrue(Host.waitUntil(60000) { server.requests().any { it.path.startsWith("/gone/tracker/v1?") } })
        // Submits an empty task to the tracker's executor and waits on it, as a barrier behind the
        // work queued before it.
        AppTracker.executor.submit {}.get()
        // Nothing pending and an empty retry file: the refused record is dropped, not kept.
        assertEquals(0, AppTracker.instance.queue.pending.size)
        assertEquals("[]", retryFile.readText())
    }

    @Test
    fun versionTwoAccessPointKeepsThePrefixOfPositionKeys() {
        // An access point built from JSON with version 2.
        val point = AccessPoint(JSONObject("{\"name\":\"v2\",\"accessURL\":\"${server.baseUrl()}/tracker/v2\",\"flagIndex\":0,\"version\":2}"))
        val query = TrackingRecord(Date(), "top", mapOf("x-p1" to "news", "x-dp" to "app"), "v2").toQueryString(point).split('&')
        assertTrue(query.toString(), query.contains("x-p1=news"))
        // With version 2, x-p1 is sent unchanged while x-dp goes out as dp.
        assertTrue(query.toString(), query.contains("dp=app"))
    }

    @Test
    fun flagFileOfZeroKeepsTheTrackerSilent() {
        // A flag file holding 0: the tracker fetches it and then sends no event.
        serveChanged { File(it, "tracker/flag.txt").writeText("0") }
        TrackingHelper(app).trackAppLaunch()
        assertTrue(Host.waitUntil(60000) { server.requests().any { it.path == "/tracker/flag.txt" } })
        // The same barrier, so any send the tracker queued has run before the log is checked.
        AppTracker.executor.submit {}.get()
        assertEquals(emptyList<Map<String, String>>(), tracked())
    }
}
