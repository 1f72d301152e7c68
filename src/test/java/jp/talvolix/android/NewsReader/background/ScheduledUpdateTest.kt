/*
 * Runs the scheduled update end to end under Robolectric, against a local feed server. A boot
 * broadcast, or a hand-built JobInfo, schedules or runs AlarmJobService. The tests then read back
 * the pending job, the stored ranking, the posted notification and the retry count. setUp shifts
 * the default time zone so that the moment it runs is 12:15 local time, which fixes the expected
 * next hour and latencies. tearDown restores that zone and clears the database. The run helper
 * starts a job by calling onStartJob directly, and the tests poll until the service reports the
 * job finished.
 */
package jp.talvolix.android.NewsReader.background

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import jp.talvolix.android.NewsReader.Host
import jp.talvolix.android.NewsReader.RankingArticleActivity
import jp.talvolix.android.NewsReader.alarm.AlarmJobService
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.provider.RankingHelper
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.ChannelRank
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
import java.util.Calendar
import java.util.TimeZone

/** J26: the scheduled update (boot, job run, notification, retry). */
@RunWith(RobolectricTestRunner::class)
class ScheduledUpdateTest {
    private lateinit var server: FeedServer
    private lateinit var app: Application
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // The job notifies only from 05:00 to 20:59 local time: the test runs at 12:15 local time.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // This is the offset in minutes that puts the current UTC time at 12:15, folded into
        // -720..719 by adding 720, taking floorMod 1440 and subtracting 720. At 03:40 UTC: 735 -
        // 220 = 515, then +720 = 1235, mod 1440 = 1235, -720 = 515, giving GMT+08:35. At 22:00
        // UTC: 735 - 1320 = -585, which folds back to -585, giving GMT-09:45.
        val offset = Math.floorMod(12 * 60 + 15 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720
        // The sign is written separately and abs is applied before dividing, so hours and minutes
        // are both printed as positive two-digit fields.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
        Host.resetDatabase()
        // Every test gets an empty database and its own server; tearDown stops both.
        server = Host.startServer()
        app = RuntimeEnvironment.getApplication()
        // A former launch left the channel list (OPML) in the app's files.
        OpmlUtil(app).saveChannelList(URL(server.baseUrl() + "/opml.xml").readText())
    }

    @After
    fun tearDown() {
        server.stop()
        Host.resetDatabase()
        TimeZone.setDefault(zone)
    }

    @Test
    fun bootSchedulesTheUpdateWhichStoresAndNotifiesTheMostReadChannel() {
        // Channel 2 is counted once as read and saved, which makes it the most read channel.
        ChannelRank(app).run { add(2); save() }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle(100)
        // pending's !! fails the test if no job with id -1 was scheduled.
        val job = pending(-1)
        // At 12:15 the next enabled hour is 18.
        assertEquals(18, job.extras.getInt("INTENT_ALARM"))
        // From 12:15 to 18:00 is 5 h 45 min. The window from 5 h 40 to 6 h 15 leaves slack on both
        // sides for time passing since setUp.
        assertTrue(job.minLatencyMillis in (5 * 60 + 40) * 60_000L..(6 * 60 + 15) * 60_000L)

        val service = run(job)
        assertTrue(Host.waitUntil(60000) { shadowOf(service).isJobFinished })
        val ranking = RankingHelper.instance!!.findArticle(app, "2", 20)
        val tech = URL(server.baseUrl() + "/rss/tech_ranking.xml").readText()
        // Splitting the feed on "<item " gives one more piece than there are items, so this
        // demands that every served item was stored.
        assertEquals(tech.split("<item ").size - 1, ranking.size)

        // single() also fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(ranking[0].title, posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(ranking[0].description, posted.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(RankingArticleActivity::class.java.name, open.component!!.className)
        assertEquals(ranking[0].link, open.getStringExtra("INTENT_ARTICLE_URL"))
        assertEquals(2, (open.getSerializableExtra("INTENT_ARTICLE_CHANNEL") as Channel).id)
        // Opening it shows (and marks read) that article.
        Robolectric.buildActivity(RankingArticleActivity::class.java, open).setup()
        // Opening the activity marks the article read asynchronously, so the flag on channel 2's
        // first ranked row is polled.
        assertTrue(Host.waitUntil(60000) { RankingHelper.instance!!.findArticle(app, "2", 20)[0].is_read })
        // The next run is scheduled again.
        assertEquals(18, pending(-1).extras.getInt("INTENT_ALARM"))
    }

    @Test
    fun failedRunSchedulesTheRetryInTenMinutes() {
        // With the server down every download fails, so the run counts as failed.
        server.stop()
        // The job is built by hand as the 12 h update, due at once.
        val service = run(JobInfo.Builder(-1, android.content.ComponentName(app, AlarmJobService::class.java))
            .setExtras(android.os.PersistableBundle().apply { putInt("INTENT_ALARM", 12) })
            .setOverrideDeadline(0).build())
        // retryCount reaching 1 marks the first failed attempt.
        assertTrue(Host.waitUntil(60000) { AppPreferences(app).retryCount == 1 })
        val retry = pending(-1)
        // Failing at 12:15, the retry runs as the 18 h update, 10 minutes later.
        assertEquals(18, retry.extras.getInt("INTENT_ALARM"))
        // The 9 to 10 minute window allows for time passing between scheduling and this read.
        assertTrue(retry.minLatencyMillis in 9 * 60_000L..10 * 60_000L)
        // The pause gives a late notification time to appear before none are counted.
        Host.idle(500)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        // The failed run ends its job too.
        assertTrue(Host.waitUntil(60000) { shadowOf(service).isJobFinished })
    }

    @Test
    fun runWithNothingToNotifyEndsTheJob() {
        // The most read channel is the PR one: it has no ranking, so no article is notified.
        ChannelRank(app).run { add(4); save() }
        val service = run(JobInfo.Builder(-1, android.content.ComponentName(app, AlarmJobService::class.java))
            .setExtras(android.os.PersistableBundle().apply { putInt("INTENT_ALARM", 12) })
            .setOverrideDeadline(0).build())
        assertTrue(Host.waitUntil(60000) { shadowOf(service).isJobFinished })
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // Even with nothing notified, the next run is scheduled for 18 h.
        assertEquals(18, pending(-1).extras.getInt("INTENT_ALARM"))
    }

    @Test
    fun refusedDownloadReleasesItsConnection() {
        // The update's OPML check downloads through HttpTask; a 404 gives an empty text.
        val pool = OkHttpSingleton.getInstance()!!.okHttpClient.connectionPool
        // This counts connections in use (total minus idle) before the download, so a connection
        // still held afterwards would raise the count by one.
        val inUse = pool.connectionCount() - pool.idleConnectionCount()
        assertEquals("", HttpTask().doExecuteSync(server.baseUrl() + "/missing.xml"))
        assertEquals(inUse, pool.connectionCount() - pool.idleConnectionCount())
    }

    private fun pending(id: Int): JobInfo =
        (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(id)!!

    /** Runs the job as JobScheduler starts it. */
    private fun run(job: JobInfo): AlarmJobService {
        // create() runs the service's onCreate before the job is started, as the system would.
        val service = Robolectric.buildService(AlarmJobService::class.java).create().get()
        // Only the job id and extras are taken from the JobInfo; every other constructor argument
        // is null, zero or false.
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)
        service.onStartJob(params)
        return service
    }
}
