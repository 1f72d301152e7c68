/*
 * Exercises the home-screen widget under Robolectric. It covers the widget refresh job that
 * AlarmUtil schedules, the ArticleListWidget list filled from ArticleWidgetService's factory, and
 * the intents its rows and header button start. Each test begins with an empty database, a running
 * feed server and that server's OPML saved as the channel list; tearDown stops the server and
 * clears the database. The other test checks that an ArticleActivity opened from a widget intent
 * without its advertisement builds no vertical pager.
 */
package jp.talvolix.android.NewsReader.background

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RemoteViews
import android.widget.TextView
import com.android.internal.widget.IRemoteViewsFactory
import android.widget.ListView
import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.FirstActivity
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.alarm.AlarmJobService
import jp.talvolix.android.NewsReader.alarm.AlarmUtil
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.provider.ArticleHelper
import jp.talvolix.android.NewsReader.widget.ArticleListWidget
import jp.talvolix.android.NewsReader.widget.ArticleWidgetService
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
import java.net.URL

/** J27: the home-screen widget, its refresh job, its rows and its header. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var server: FeedServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        Host.resetDatabase()
        server = Host.startServer()
        app = RuntimeEnvironment.getApplication()
        // The saved OPML is what OpmlUtil(app).channels reads back in the tests.
        OpmlUtil(app).saveChannelList(URL(server.baseUrl() + "/opml.xml").readText())
    }

    @After
    fun tearDown() {
        server.stop()
        Host.resetDatabase()
    }

    @Test
    fun anArticleIntentWithoutItsAdvertisementOpensNoPager() {
        val channel = OpmlUtil(app).channels!![0]
        // The intent is built with null and an empty string for the two trailing arguments.
        val intent = ArticleActivity.createWidgetIntent(app, channel, null, server.baseUrl() + "/articles/1.html", "")
        val article = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
        // The one-second wait lets any late pager creation happen before the check.
        Host.idle(1000)
        assertEquals(null, article.mVerticalViewPager)
    }

    @Test
    fun widgetListsChannelOneAndOpensTheArticleOrTheMainScreen() {
        // The widget's refresh timer: the job fetches channel 1 and sets the next refresh.
        AlarmUtil(app).setWidgetAlarm(false)
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // setWidgetAlarm(false) must leave job 0 pending with INTENT_ALARM 24.
        val job = scheduler.getPendingJob(0)!!
        assertEquals(24, job.extras.getInt("INTENT_ALARM"))
        // Cancelling first means the job found pending after the run can only be the one the run
        // scheduled itself.
        scheduler.cancel(0)
        val service = Robolectric.buildService(AlarmJobService::class.java).create().get()
        // The job is started as the scheduler would start it, reusing the pending job's extras.
        service.onStartJob(JobParameters(null, null, 0, job.extras, null, null, 0, false, false, false, null, null, null))
        assertTrue(Host.waitUntil(60000) { shadowOf(service).isJobFinished })
        assertEquals(24, scheduler.getPendingJob(0)!!.extras.getInt("INTENT_ALARM"))

        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Each update is applied as a launcher applies it, inside an AppWidgetHostView.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val id = manager.createWidget(ArticleListWidget::class.java, R.layout.widget_article)
        val root = manager.getViewFor(id)
        // This lets the widget provider's update be applied before the list is looked up.
        Host.idle(100)
        val list = root.findViewById<ListView>(R.id.widget_article_list)
        val stored = ArticleHelper.instance.findArticle(app, "1", 20)
        // Every item of the served news feed must be stored for channel 1. Splitting on "<item "
        // yields the item count plus one.
        assertEquals(URL(server.baseUrl() + "/rss/news.xml").readText().split("<item ").size - 1, stored.size)
        // The list's own adapter already holds one row per stored article.
        assertEquals(stored.size, list.adapter.count)
        // Robolectric's list adapter calls the factory directly, on the main thread; a launcher
        // takes the rows from the service's binder off its main thread (the factory loads
        // thumbnails blocking) and shows them in that list.
        val intent = Intent(app, ArticleWidgetService::class.java)
        // The factory is reached through its binder interface, as a launcher reaches it.
        val factory = IRemoteViewsFactory.Stub.asInterface(
            Robolectric.buildService(ArticleWidgetService::class.java, intent).create().get().onBind(intent))
        var rows = emptyList<RemoteViews>()
        // The rows are built on a separate thread, and join() waits for it, so rows is complete
        // before the adapter below reads it.
        Thread { rows = (0 until factory.count).map { factory.getViewAt(it) } }.apply { start(); join() }
        // This adapter replaces Robolectric's. It inflates the prepared RemoteViews into the list
        // and keeps the factory's item ids.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows[position].apply(app, parent)
        }
        // The measure and layout pass at 480 x 1600 makes the list create child views; before it,
        // getChildAt has no rows to return.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 1600)
        // The list is not scrolled, so child 1 is the row for stored[1].
        val row = list.getChildAt(1)
        assertEquals(stored[1].subject, row.findViewById<TextView>(R.id.widget_article_row_title).text.toString())
        // Clicking the row must start ArticleActivity for that article, with INTENT_WIDGET set.
        list.performItemClick(row, 1, list.adapter.getItemId(1))
        Host.idle(100)
        val article = shadowOf(app).nextStartedActivity
        assertEquals(ArticleActivity::class.java.name, article.component!!.className)
        assertEquals(stored[1].link, article.getStringExtra("INTENT_ARTICLE_URL"))
        assertEquals(true, article.getBooleanExtra("INTENT_WIDGET", false))

        // The header's all button must open FirstActivity, also with INTENT_WIDGET set.
        root.findViewById<View>(R.id.widget_button_all).performClick()
        Host.idle(100)
        val main = shadowOf(app).nextStartedActivity
        assertEquals(FirstActivity::class.java.name, main.component!!.className)
        assertEquals(true, main.getBooleanExtra("INTENT_WIDGET", false))
    }
}
