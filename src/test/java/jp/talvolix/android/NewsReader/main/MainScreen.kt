package jp.talvolix.android.NewsReader.main

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.LoadActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.adapter.BasePagerAdapter
import jp.talvolix.android.NewsReader.fragment.SwipeRefreshListFragment
import jp.talvolix.android.NewsReader.fragment.UpdateFragment
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.view.SlidingTabLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** The main screen as the app opens it: launcher -> LoadActivity -> FirstActivity, terms agreed. */
object MainScreen {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = AppPreferences(app)
    /** The file AppPreferences and the settings screen share. */
    val shared get() = app.getSharedPreferences(app.packageName + "_preferences", 0)
    private val opened = ArrayList<ActivityController<*>>()

    /** Stores what the terms screen's Agree stores, starts the launcher activity and builds the main screen it opens. */
    fun launch(): ActivityController<FirstActivity> {
        prefs.isAppTerms = true
        prefs.appVersion = 170
        prefs.setShowDialogNextTime()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        opened.add(Robolectric.buildActivity(LoadActivity::class.java, launch).setup())
        Host.idle(600)
        val intent = shadowOf(app).nextStartedActivity
        check(intent.component!!.className == FirstActivity::class.java.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(FirstActivity::class.java, intent).setup().also { opened.add(it) }
    }

    /** launch(), then waits until the first update has ended and the first page lists rows. */
    fun open(): ActivityController<FirstActivity> {
        val c = launch()
        check(Host.waitUntil(30000) { idle(c.get()) && rows(c.get()).isNotEmpty() }) { "main screen not ready" }
        return c
    }

    /** Destroys what launch() built and drops the database helper the app keeps for its process (a test is a new install). */
    fun close() {
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        Host.resetDatabase()
    }

    fun idle(a: FirstActivity): Boolean = !update(a).isUpdate &&
        a.findViewById<View>(R.id.activity_first_update_layout).visibility == View.GONE &&
        a.findViewById<View>(R.id.activity_first_contents_layout).visibility == View.VISIBLE

    fun update(a: FirstActivity) = a.supportFragmentManager.findFragmentById(R.id.activity_update_fragment) as UpdateFragment
    fun pager(a: FirstActivity): ViewPager = a.findViewById(R.id.activity_first_pager)
    fun page(a: FirstActivity, i: Int = pager(a).currentItem) =
        (pager(a).adapter as BasePagerAdapter?)?.getFragment(i) as SwipeRefreshListFragment?

    fun list(a: FirstActivity, i: Int = pager(a).currentItem): ListView? = page(a, i)?.view?.findViewById(android.R.id.list)

    /** The articles of page [i] (PR rows included), in list order. */
    fun articles(a: FirstActivity, i: Int = pager(a).currentItem): List<Article> {
        val lv = list(a, i) ?: return emptyList()
        return (0 until lv.count).mapNotNull { lv.getItemAtPosition(it) as? Article }
    }

    fun rows(a: FirstActivity, i: Int = pager(a).currentItem) = articles(a, i).map { it.subject }

    /** The row view of the article at [index] of the current page (the list's header comes first). */
    fun row(a: FirstActivity, index: Int): View {
        val lv = list(a)!!
        return lv.getChildAt(index + lv.headerViewsCount - lv.firstVisiblePosition)
    }

    fun clipIcon(row: View) = row.findViewById<TextView>(R.id.fragment_article_row_date_textview).compoundDrawables[2] != null

    fun tab(a: FirstActivity, i: Int): ViewGroup =
        (a.findViewById<SlidingTabLayout>(R.id.activity_first_pager_title).getChildAt(0) as ViewGroup).getChildAt(i) as ViewGroup

    /** Shows page [i] by tapping its tab, and waits until it lists rows. */
    fun showPage(a: FirstActivity, i: Int) {
        tab(a, i).performClick()
        check(Host.waitUntil(10000) { pager(a).currentItem == i && page(a)?.view != null }) { "page $i not shown" }
        Host.idle(300)
    }

    /** Taps the mode switch in the toolbar and waits until the rebuilt pager lists rows again. */
    fun switchMode(a: FirstActivity) {
        val before = pager(a).adapter
        a.findViewById<View>(R.id.activity_first_switch).performClick()
        check(Host.waitUntil(10000) { pager(a).adapter !== before && idle(a) && rows(a).isNotEmpty() }) { "mode not switched" }
        Host.idle(300)
    }

    /** The subjects of a served feed file, in file order. */
    fun served(name: String): List<String> =
        Regex("<dc:subject>([^<]*)</dc:subject>").findAll(File("stubs/feed/rss/$name").readText()).map { it.groupValues[1] }.toList()

    const val PR1 = "サンプル商事の新しい宅配サービス"
    const val PR2 = "春の家電セールのお知らせ"
}
