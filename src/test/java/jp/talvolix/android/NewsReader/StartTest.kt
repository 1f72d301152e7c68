/*
 * Checks the start flow from the manifest's launcher intent, with a fresh local feed server for
 * each test. Agreeing to the terms stores isAppTerms and leads through a second LoadActivity and
 * the updated dialog to FirstActivity with its five tabs in order. Declining, or backing out,
 * finishes the app without storing consent. A stored OPML lets the main screen build the same tabs
 * offline. An older stored appVersion makes launch store the new version, reset settings, schedule
 * jobs and show the dialog.
 */
package jp.talvolix.android.NewsReader

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.view.View
import jp.talvolix.android.NewsReader.util.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.FeedServer
import java.io.File

/** J1 (launch) and J2 (terms), started from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: FeedServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() { server = Host.startServer() }
    /**
     * One test stops the server itself; runCatching keeps a second stop from failing that test.
     */
    @After fun stopServer() { runCatching { server.stop() } }

    /**
     * setup() takes the activity through create, start and resume, as a tap on the launcher icon
     * would.
     */
    private fun launch(): LoadActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LoadActivity::class.java, intent).setup().get()
    }

    /**
     * Tab titles are the visible, non-blank texts under the pager title, in child order.
     */
    private fun tabTitles(first: FirstActivity): List<String> =
        Host.texts(first.findViewById<View>(R.id.activity_first_pager_title))

    /**
     * The second LoadActivity shows the updated dialog. After its positive button, 600 ms on the
     * main looper let the follow-up run before Host.next looks for the started activity.
     */
    private fun closeUpdatedDialog(): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle(600)
        return dialog
    }

    @Test
    fun agreeingToTheTermsStoresThemAndOpensTheMainScreen() {
        val load = launch()
        // The first LoadActivity finishes once it has sent the user to the terms.
        assertTrue(load.isFinishing)
        val terms = Host.next(load, TermsActivity::class.java)
        terms.findViewById<View>(R.id.activity_terms_yes).performClick()
        assertTrue(AppPreferences(app).isAppTerms)
        val again = Host.next(terms, LoadActivity::class.java)
        closeUpdatedDialog()
        val first = Host.next(again, FirstActivity::class.java)
        // The tabs fill in after the channels load, so the test waits for one of them before
        // checking the whole list and its order.
        assertTrue(Host.waitUntil { tabTitles(first).contains("ライフ") })
        assertEquals(listOf("ニュース", "テクノロジー", "ライフ", "PR特集", "クリップ"), tabTitles(first))
    }

    @Test
    fun decliningTheTermsClosesTheApp() {
        val load = launch()
        val terms = Host.next(load, TermsActivity::class.java)
        terms.findViewById<View>(R.id.activity_terms_no).performClick()
        assertTrue(terms.isFinishing)
        // Declining is an answer, not a cancel: it gives RESULT_OK with INTENT_TERMS_RESULT false.
        // The default of true means a missing extra fails the check.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).resultCode)
        assertFalse(shadowOf(terms).resultIntent.getBooleanExtra("INTENT_TERMS_RESULT", true))
        assertFalse(AppPreferences(app).isAppTerms)
    }

    @Test
    fun backingOutOfTheTermsClosesTheApp() {
        val load = launch()
        // The terms activity is built from launch's own request, so its result can be handed back
        // to load through receiveResult, the way Android returns a result.
        val request = shadowOf(app).nextStartedActivity
        val terms = Robolectric.buildActivity(TermsActivity::class.java, request).setup().get()
        terms.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).resultCode)
        shadowOf(load).receiveResult(request, shadowOf(terms).resultCode, shadowOf(terms).resultIntent)
        // A canceled terms result closes the app, as declining does.
        assertTrue(load.isFinishing)
        assertFalse(AppPreferences(app).isAppTerms)
    }

    @Test
    fun aStoredOpmlOpensTheMainScreenWithItsChannels() {
        val prefs = AppPreferences(app)
        prefs.isAppTerms = true
        // 170 is the version launch stores on an update (see the last test), so this start is no
        // update and FirstActivity follows without a dialog to close.
        prefs.appVersion = 170
        prefs.isChannelFirst = false // an earlier run stored the OPML
        // The stored copy names this run's server in place of {{BASE}}.
        val opml = File("stubs/feed/opml.xml").readText().replace("{{BASE}}", server.baseUrl())
        app.openFileOutput("opml.xml", Context.MODE_PRIVATE).use { it.write(opml.toByteArray()) }
        server.stop() // offline: the channels can only come from the stored OPML
        val load = launch()
        Host.idle(600)
        val first = Host.next(load, FirstActivity::class.java)
        assertTrue(Host.waitUntil { tabTitles(first).isNotEmpty() })
        assertEquals(listOf("ニュース", "テクノロジー", "ライフ", "PR特集", "クリップ"), tabTitles(first))
    }

    @Test
    fun aNewVersionReschedulesResetsOldSettingsAndShowsTheUpdatedDialog() {
        val prefs = AppPreferences(app)
        prefs.isAppTerms = true
        // An older version and a nonzero indexState, so the test can see launch store 170 and
        // reset the index state to 0.
        prefs.appVersion = 50
        prefs.indexState = 1
        val load = launch()
        assertEquals(170, AppPreferences(app).appVersion)
        assertEquals(0, AppPreferences(app).indexState)
        assertTrue(AppPreferences(app).showTutorial())
        // A pending job in the scheduler shows that the update scheduled the background work
        // again.
        assertTrue((app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.isNotEmpty())
        closeUpdatedDialog()
        Host.next(load, FirstActivity::class.java)
    }
}
