/*
 * Robolectric tests that drive the app the way a user would, from the launcher through the terms
 * to the main screen, and then into the settings and app info screens from the drawer footer. Each
 * test starts a fresh stub feed server before it runs and stops it afterwards. Each test changes
 * one setting and follows it back out to where it takes effect: article row text size, the pending
 * notification jobs, the saved channel order and tab titles, and the licence and terms pages.
 */
package jp.talvolix.android.NewsReader.settings

import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.os.SystemClock
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import com.mobeta.android.dslv.DragSortListView
import jp.talvolix.android.NewsReader.AppInfoActivity
import jp.talvolix.android.NewsReader.ChannelSortActivity
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.LicenseActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.SettingActivity
import jp.talvolix.android.NewsReader.TermsActivity
import jp.talvolix.android.NewsReader.util.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer
import java.util.Calendar

/** J23 to J25: settings, channel order, app info, opened from the drawer of the main screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var server: FeedServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // A new server for each test, so no test sees feeds or requests left over from another.
        server = Host.startServer()
    }

    @After
    fun stop() {
        server.stop()
    }

    private fun openSettings(main: Screen<FirstActivity>) =
        Screens.fromDrawer(main, R.id.view_drawer_footer_button, SettingActivity::class.java)

    /**
     * The key goes straight to onKeyDown; Screens.back then checks that the activity is finishing,
     * so a screen that ignores back fails there.
     */
    private fun pressBack(screen: Screen<*>) =
        screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun textSizeReachesList() {
        val main = Screens.openMain()
        val settings = openSettings(main)
        Screens.tap(settings.activity, "preference_textsize")
        val dialog = Screens.dialog() as AlertDialog
        // Progress 15 must show the label 25, which is the sp size the rows are later expected to
        // use.
        dialog.findViewById<SeekBar>(R.id.dialog_textsize_index_seekbar).progress = 15
        assertEquals("25", dialog.findViewById<TextView>(R.id.dialog_textsize_index_textview).text.toString())
        Screens.button(DialogInterface.BUTTON_POSITIVE)
        pressBack(settings)
        val first = Screens.back(settings, main)
        // TextView.textSize is in pixels, so 25 sp is converted with the same display metrics
        // before the exact comparison.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25f, app.resources.displayMetrics)
        // Without the list preview a row's headline is in its description view, at the base size.
        assertTrue(Host.waitUntil {
            val headlines = shown(first.findViewById(R.id.activity_first_pager), R.id.fragment_article_row_description_textview)
            // The isNotEmpty check stops the wait from passing on a pager that shows no rows yet.
            headlines.isNotEmpty() && headlines.all { it.textSize == px }
        })
    }

    private fun shown(view: View, id: Int): List<TextView> = when {
        // The cast assumes every shown view with this id is a TextView, and it throws otherwise.
        view.id == id && view.isShown -> listOf(view as TextView)
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it), id) }
        else -> emptyList()
    }

    @Test
    fun untickingNoonReschedulesWithoutIt() {
        val main = Screens.openMain()
        val settings = openSettings(main)
        Screens.tap(settings.activity, "preference_notify")
        val dialog = Screens.dialog() as AlertDialog
        // Item 1 is the noon entry, which AppPreferences reads back as getAlarm(12); it must start
        // ticked.
        assertTrue(dialog.listView.isItemChecked(1))
        dialog.listView.performItemClick(dialog.listView.getChildAt(1), 1, 1)
        Host.idle(100)
        assertFalse(AppPreferences(app).getAlarm(12))
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        // Exactly one job must remain, for the next of 9 or 18 after the current hour, wrapping to
        // 9: at 10 it is 18, at 9 it is also 18 (9 < 9 fails), and at 20 it is 9.
        assertEquals(listOf(listOf(9, 18).firstOrNull { hour < it } ?: 9), jobs.map { it.extras.getInt("INTENT_ALARM") })
    }

    @Test
    fun newChannelOrderIsSavedAndTabsFollow() {
        val main = Screens.openMain()
        val settings = openSettings(main)
        Screens.tap(settings.activity, "preference_sort")
        val sort = Screens.opened(settings, ChannelSortActivity::class.java)
        val list = sort.activity.findViewById<DragSortListView>(android.R.id.list)
        Host.idle(300)
        // Rows after the header: テクノロジー, ライフ, PR特集, クリップ (ニュース is not reorderable).
        val life = list.getChildAt(2)
        assertEquals("ライフ", life.findViewById<TextView>(R.id.fragment_channel_sort_row_title).text.toString())
        val knob = life.findViewById<View>(R.id.fragment_channel_sort_row_knob)
        // The drag has to start on the knob, the row's handle, so x is the knob's horizontal
        // centre.
        val x = knob.left + knob.width / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, life.top + life.height / 2f)
        // Dropping just inside the top of row 1 places ライフ above テクノロジー.
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(1).top + 5f)
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(1).top + 5f)
        Host.idle(300)
        // The order is saved while the sort screen is still open, before anything leaves it.
        assertEquals(listOf(1, 3, 2, 4, 99), AppPreferences(app).getChannelOrder())

        sort.activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(android.R.id.home))
        // With forResult false the settings screen is restarted without receiving any result from
        // the sort screen.
        Screens.back(sort, settings, forResult = false)
        pressBack(settings)
        val first = Screens.back(settings, main)
        assertTrue(Host.waitUntil {
            Host.texts(first.findViewById(R.id.activity_first_pager_title)) == listOf("ニュース", "ライフ", "テクノロジー", "PR特集", "クリップ")
        })
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // Down time and event time are both now, with meta state 0; Host.idle then lets the list
        // handle the event before the next one is sent.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        Host.idle(50)
    }

    @Test
    fun appInfoShowsVersionAndOpensLicenceAndTerms() {
        val main = Screens.openMain()
        val info = Screens.fromDrawer(main, R.id.view_drawer_footer_app, AppInfoActivity::class.java)
        assertTrue(Host.texts(info.activity.window.decorView).contains("3.17.1"))

        Screens.tap(info.activity, "preference_license")
        val licence = Screens.next(LicenseActivity::class.java).activity
        assertEquals("file:///android_asset/license.html",
            shadowOf(licence.findViewById<WebView>(R.id.activity_license_web)).lastLoadedUrl)

        Screens.tap(info.activity, "preference_terms")
        val terms = Screens.next(TermsActivity::class.java).activity
        assertEquals("file:///android_asset/terms.html",
            shadowOf(terms.findViewById<WebView>(R.id.activity_terms_web)).lastLoadedUrl)
        // When the terms are opened from app info, the agree layout is hidden, unlike on first
        // launch, where its Agree button is tapped.
        assertEquals(View.GONE, terms.findViewById<View>(R.id.activity_terms_layout).visibility)
    }
}
