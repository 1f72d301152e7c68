package jp.talvolix.android.NewsReader.alarm

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PersistableBundle

import androidx.core.app.NotificationCompat

import java.util.ArrayList
import java.util.Calendar

import jp.talvolix.android.NewsReader.ArticleActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.background.NotifyBitmapTask
import jp.talvolix.android.NewsReader.background.UpdateTask
import jp.talvolix.android.NewsReader.model.Advertisement
import jp.talvolix.android.NewsReader.model.Article
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.provider.db.SelectArticle
import jp.talvolix.android.NewsReader.provider.db.SelectRanking
import jp.talvolix.android.NewsReader.provider.db.SelectTaskListener
import jp.talvolix.android.NewsReader.state.IndexContext
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.ChannelRank
import jp.talvolix.android.NewsReader.util.FileUtil
import jp.talvolix.android.NewsReader.widget.ArticleListWidget

/**
 * 記事の更新と通知を行うサービス
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
class AlarmJobService : JobService() {

    /**
     * Set by onError and read in onFinish to skip the post-update steps.
     */
    private var isUpdateError = false

    /**
     * Channel id from ChannelRank. It selects both the notified channel and the article query.
     */
    private var maxId: Int = 0

    private var channels: List<Channel>? = null

    /**
     * Passed to the article intent. It stays empty unless the alarm type is 9, 12 or 18.
     */
    private var notifyType = ""

    private var appPreferences: AppPreferences? = null

    var jobParams: JobParameters? = null

    private val advertisement: Advertisement
        get() {
            val channelHead = OpmlUtil(applicationContext).channelHead
            // channelHead must be non-null here, or this throws NullPointerException.
            val ktbName = FileUtil.getFileName(channelHead!!.adPlusKTBUrl)
            val beaconName = FileUtil.getFileName(channelHead.adPlusBeaconUrl)
            val advertisement = Advertisement()
            advertisement.ktbName = ktbName
            advertisement.beaconName = beaconName
            return advertisement
        }

    // maxId のチャンネル、なければ先頭のチャンネル
    private val channel: Channel?
        get() {
            // The local copy lets the null check smart-cast the mutable property.
            val channels = channels
            if (channels != null && !channels.isEmpty()) {
                // Falls back to the first channel when no id equals maxId.
                var result = channels[0]
                for (channel in channels) {
                    if (channel.id == maxId) {
                        result = channel
                        break
                    }
                }
                return result
            }
            return null
        }

    private val mTaskListener = object : SelectTaskListener {
        var list: ArrayList<Article>? = null

        override fun onResponse(list: ArrayList<Article>?) {
            this.list = list
        }

        override fun onFinish() {
            if (list == null || list!!.size == 0) {
                jobFinished(jobParams, false)
                return
            }

            for (article in list!!) {
                // Only the first unread, non-PR article is notified; the loop stops once its
                // bitmap load starts.
                if (!article.is_read && !article.is_pr) {
                    NotifyBitmapTask()
                        .setTaskListener(object : NotifyBitmapTask.TaskListener {
                            override fun onFinish(bitmap: Bitmap?) {
                                showNotify(article, bitmap)
                                // On the notify path, the job ends here, after the notification is
                                // posted.
                                jobFinished(jobParams, false);
                            }
                        })
                        .execute(article.thumbnail)
                    return
                }
            }
            jobFinished(jobParams, false)
        }
    }

    private val mMultiTaskListener = object : UpdateTask.TaskListener {

        override fun onError() {
            // A failed update schedules a retry, and onFinish then skips the notification and the
            // normal schedule.
            isUpdateError = true
            AlarmUtil(baseContext).setRetryAlarm()
        }

        override fun onCancel(): Boolean {
            return false
        }

        override fun onStart(channelList: ArrayList<Channel>?) {

        }

        override fun onStartTask(taskNum: Int) {

        }

        override fun onProgress() {

        }

        override fun onFinish(isLoad: Boolean, showTutorial: Boolean, addChannelName: ArrayList<String>) {
            // Update time, notification, next schedule and widget refresh all happen only after an
            // error-free update.
            if (!isUpdateError) {
                val appPreferences = appPreferences!!
                appPreferences.updateTime = System.currentTimeMillis()
                appPreferences.retryCount = 0
                sendNotification()
                AlarmUtil(baseContext).setSchedule()
                // ウィジェットを更新
                val intent = Intent(applicationContext, ArticleListWidget::class.java)
                intent.action = ArticleListWidget.ACTION_UPDATE
                try {
                    // Broadcasts ACTION_UPDATE to ArticleListWidget so it reloads its list.
                    PendingIntent.getBroadcast(applicationContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }

            } else {
                jobFinished(jobParams, false)
            }
        }
    }

    /**
     * 通信完了時の処理
     */
    private val widgetUpdateListener = object : UpdateTask.TaskListener {

        override fun onCancel(): Boolean {
            return false
        }

        override fun onStart(channelList: ArrayList<Channel>?) {

        }

        override fun onStartTask(taskNum: Int) {

        }

        override fun onProgress() {

        }

        override fun onFinish(isLoad: Boolean, showTutorial: Boolean, addChannelName: ArrayList<String>) {
            if (!isUpdateError) {
                // ウィジェットの情報を保存
                val calendar = Calendar.getInstance()
                AppPreferences(applicationContext).widgetUpdatedTime = calendar.timeInMillis
                // ウィジェットを更新
                val intent = Intent(applicationContext, ArticleListWidget::class.java)
                intent.action = ArticleListWidget.ACTION_UPDATE
                try {
                    PendingIntent.getBroadcast(applicationContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }
            }
            // 次回アラーム
            AlarmUtil(applicationContext).setWidgetAlarm(false)
            // Reached whether or not the update failed, so the widget path always ends the job
            // here.
            jobFinished(jobParams, false)
        }

        // This path records no error, so isUpdateError stays false from startWidgetUpdate.
        override fun onError() {

        }

    }

    override fun onStartJob(params: JobParameters): Boolean {
        this.jobParams = params
        this.appPreferences = AppPreferences(applicationContext)
        // INTENT_ALARM picks the path. 9, 12 and 18 set the notification tag, and 24 only
        // refreshes the widget. Any other value leaves notifyType empty.
        val bundle: PersistableBundle = params.extras
        // 通知種別 (24 はウィジェットの更新)
        when (bundle.getInt(AppValue.INTENT_ALARM, 0)) {
            AppPreferences.ALARM_9 -> {
                notifyType = AppValue.NOTIFY_9
            }
            AppPreferences.ALARM_12 -> {
                notifyType = AppValue.NOTIFY_12
            }
            AppPreferences.ALARM_18 -> {
                notifyType = AppValue.NOTIFY_18
            }
            AppValue.INTENT_WIDGET_ALARM_VALUE -> {
                startWidgetUpdate()
                // Returning true keeps the job running; widgetUpdateListener.onFinish calls
                // jobFinished, or startWidgetUpdate when it starts no update.
                return true
            }
        }

        val appPreferences = appPreferences!!
        // Update and notify only while the activity is not shown; otherwise just reschedule and
        // end the job.
        if (!appPreferences.isShowActivity) {
            maxId = ChannelRank(this).getRankMaxID()
            startUpdate()
            // The job stays running; mTaskListener calls jobFinished after the notification is
            // posted or when there is none to post, mMultiTaskListener after a failed update and
            // startUpdate when it starts no update.
            return true
        }

        AlarmUtil(baseContext).setSchedule()
        jobFinished(params, false)
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        jobFinished(params,false);
        return false
    }

    /**
     * 通知対象の記事を取得する
     */
    private fun sendNotification() {
        val appPreferences = appPreferences!!
        val state = appPreferences.indexState
        // A date-ordered index queries up to 5 articles, a ranking index up to 20, both for maxId.
        if (IndexContext(state).isDate) {
            val task = SelectArticle(applicationContext)
                .setTaskListener(mTaskListener)
                .setLimit(5)
            task.execute(maxId.toString())
        } else {
            val task = SelectRanking(applicationContext)
                .setTaskListener(mTaskListener)
                .setLimit(20)
            task.execute(maxId.toString())
        }
    }

    /**
     * 通知
     * 時間範囲のチェックなど
     */
    internal fun showNotify(article: Article, bitmap: Bitmap?) {
        // 5時〜21時の間なら通知する
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Outside 5:00 to 20:59 local time nothing is posted. For example, a run at 21:30 is
        // dropped.
        if (hour < 5 || hour >= 21) {
            return
        }

        val appPreferences = appPreferences!!
        val state = appPreferences.indexState
        val indexContext = IndexContext(state)
        val channel = channel
        if (channel == null) {
            return
        }
        val intent = ArticleActivity.createNotifyIntent(baseContext, notifyType, channel,
            advertisement,
            article.link, indexContext.scC25)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with this article.
        val contentIntent = PendingIntent.getActivity(baseContext,
            0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        val icon: Bitmap
        // Uses the launcher icon when the thumbnail bitmap is null.
        icon = bitmap ?: BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        var defaults = Notification.DEFAULT_LIGHTS
        defaults = if (appPreferences.isNotifySound) {
            defaults or Notification.DEFAULT_SOUND
        } else {
            defaults or Notification.DEFAULT_LIGHTS
        }
        if (appPreferences.isNotifyVibrate) {
            defaults = defaults or Notification.DEFAULT_VIBRATE
        }

        val builder = NotificationCompat.Builder(
            applicationContext,
            AppValue.CHANNEL_ID)
        builder.setContentIntent(contentIntent)
        builder.setContentTitle(article.title)
        builder.setSmallIcon(R.drawable.ic_launcher_notify)
        builder.setSubText(getString(R.string.notification_summary))
        builder.setContentText(article.title)
        builder.setLargeIcon(icon)
        builder.setColor(-1297109)
        builder.setWhen(System.currentTimeMillis())
        // DEFAULT_LIGHTS を含む場合は FLAG_SHOW_LIGHTS も立つ
        builder.setDefaults(defaults)
        builder.setAutoCancel(true)
        if (AppUtil.hasOreo()) {
            builder.setChannelId(AppValue.CHANNEL_ID)
        }
        val style = NotificationCompat.BigTextStyle(builder)
        style.setBigContentTitle(article.title)
        style.bigText(article.description)
        style.setSummaryText(getString(R.string.notification_summary))
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        // Fixed id 0, so each new notification replaces the previous one.
        notificationManager.notify(0,builder.build())
    }

    /**
     * 更新開始
     */
    private fun startUpdate() {
        // Cached for the channel lookup in showNotify.
        channels = OpmlUtil(applicationContext).channels
        if (channels != null && !channels!!.isEmpty()) {
            // Reset so an error from an earlier run does not suppress this run's onFinish.
            isUpdateError = false
            UpdateTask(applicationContext)
                .setTaskListener(mMultiTaskListener)
                .execute()
        } else {
            jobFinished(jobParams, false)
        }
    }

    /**
     * ウィジェットの更新開始
     */
    private fun startWidgetUpdate() {
        channels = OpmlUtil(applicationContext).channels
        if (channels != null && !channels!!.isEmpty()) {
            isUpdateError = false
            UpdateTask(applicationContext, true)
                .setTaskListener(widgetUpdateListener)
                .execute()
        } else {
            jobFinished(jobParams, false)
        }
    }

    companion object {
        /**
         * Background updates use job id -1 and the widget uses 0; the cancel methods rely on these
         * ids.
         */
        const val BACKGROUND_JOB_ID = -1

        // 1秒 (ミリ秒)
        private const val SECONDS = 1000

        const val WIDGET_BACKGROUND_JOB_ID = 0

        /**
         * バックグラウンド処理を停止する
         * @param context コンテキスト
         */
        fun cancelServices(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Cancels only the background job; the widget job keeps its schedule.
            jobScheduler.cancel(BACKGROUND_JOB_ID)
        }

        /**
         * ウィジェットの更新を停止する
         * @param context コンテキスト
         */
        fun cancelWidgetServices(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(WIDGET_BACKGROUND_JOB_ID)
        }

        /**
         * 指定時刻にjobを設定します
         *
         * @param jobId ジョブID
         * @param pushType 通知種別
         * @param delayed 実行時刻 (ミリ秒)
         */
        fun schedule(context: Context, jobId: Int, pushType: Int, delayed: Long) {
            val componentName = ComponentName(context, AlarmJobService::class.java)
            val bundle = PersistableBundle()

            bundle.putInt(AppValue.INTENT_ALARM, pushType)
            // delayed is an absolute epoch time, so latency is measured from now. For example,
            // 10:00:00 at 09:59:00 gives a 60000 ms latency and a 120000 ms deadline.
            val triggerTime = delayed - System.currentTimeMillis()

            val builder = JobInfo.Builder(jobId, componentName)
                // 指定時間後に実行される
                .setMinimumLatency(triggerTime)
                // 遅くとも指定時間の60秒後までに実行させる
                .setOverrideDeadline(triggerTime + (60 * SECONDS))
                // 引数受け取り
                .setExtras(bundle)
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(builder.build())

        }

    }
}
