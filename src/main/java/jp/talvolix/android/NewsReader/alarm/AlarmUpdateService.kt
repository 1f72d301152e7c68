/*
 * Runs the background refresh started by scheduled alarms, on the IntentService worker thread.
 * onHandleIntent reads the alarm type and then starts one of two paths. A widget alarm runs
 * UpdateTask with widgetUpdateListener. A regular alarm runs UpdateTask with mMultiTaskListener,
 * which on success queries articles, picks one through mTaskListener, loads its thumbnail and
 * posts it through showNotify, and on error asks AlarmUtil for a retry. The listeners and
 * showNotify share the mutable fields, so mAppPreferences, mMaxId and mNotifyType must be set in
 * onHandleIntent before any task starts.
 */
package jp.talvolix.android.NewsReader.alarm

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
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
import jp.talvolix.android.NewsReader.util.AppValue
import jp.talvolix.android.NewsReader.util.ChannelRank
import jp.talvolix.android.NewsReader.util.FileUtil
import jp.talvolix.android.NewsReader.widget.ArticleListWidget

class AlarmUpdateService : IntentService(TAG) {

    /**
     * Set by startUpdate/startWidgetUpdate and again by each listener's onStart; getChannel reads
     * it when the notification is built.
     */
    private var mChannels: List<Channel>? = null
    /**
     * Rank id from ChannelRank, taken before the update; it is both the query argument in
     * sendNotification and the channel id getChannel looks for.
     */
    private var mMaxId = 0
    /**
     * Reset to false before every UpdateTask run; only mMultiTaskListener.onError sets it, and
     * both onFinish handlers skip their success path when it is true.
     */
    private var isUpdateError: Boolean = false
	/**
	 * Assigned at the top of onHandleIntent; mMultiTaskListener and showNotify read it, so they
	 * only work after that assignment.
	 */
	private lateinit var mAppPreferences: AppPreferences
	/**
	 * Keeps its earlier value (empty at first) when the alarm type matches none of the three
	 * regular alarms.
	 */
	private var mNotifyType: String = ""

    private val widgetUpdateListener = object : UpdateTask.TaskListener {

        override fun onProgress() {}

        override fun onStartTask(taskNum: Int) {}

        override fun onError() {}

        override fun onStart(channelList: ArrayList<Channel>?) {
            mChannels = channelList
        }

        // On success this stores the widget update time and broadcasts ACTION_UPDATE to the
        // widget; whatever the outcome, it reschedules the widget alarm relative to now
        // (setWidgetAlarm(false)).
        override fun onFinish(isLoad: Boolean, showTutorial: Boolean, addChannelName: ArrayList<String>) {
            if (!isUpdateError) {
                val currentTime = Calendar.getInstance().timeInMillis
                AppPreferences(applicationContext).widgetUpdatedTime = currentTime
                val intent = Intent(applicationContext, ArticleListWidget::class.java)
                intent.action = ArticleListWidget.ACTION_UPDATE
                try {
                    val pendingIntent = PendingIntent.getBroadcast(
                        applicationContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                    pendingIntent.send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }

            }
            AlarmUtil(applicationContext).setWidgetAlarm(false)

        }

        override fun onCancel(): Boolean {
            return false
        }
    }

    private val mMultiTaskListener = object : UpdateTask.TaskListener {
        override fun onProgress() {
        }

        override fun onStartTask(taskNum: Int) {}

        // Marks the run as failed so onFinish skips the success steps, and books a short retry;
        // setRetryAlarm falls back to the regular schedule once its retry limit is reached.
        override fun onError() {
            isUpdateError = true
            AlarmUtil(baseContext).setRetryAlarm()
        }

        override fun onStart(channelList: ArrayList<Channel>?) {
            mChannels = channelList
        }

        override fun onFinish(
            isLoad: Boolean,
            showTutorial: Boolean,
            addChannelName: ArrayList<String>
        ) {
            // The order matters: retryCount is reset before the notification query and the next
            // regular alarm is booked, so a later failure starts counting retries from zero.
            if (!isUpdateError) {
                val currentTime = System.currentTimeMillis()
                mAppPreferences.updateTime = currentTime
                mAppPreferences.retryCount = 0
                sendNotification()
                AlarmUtil(baseContext).setSchedule()
                val intent = Intent(applicationContext, ArticleListWidget::class.java)
                intent.action = ArticleListWidget.ACTION_UPDATE
                try {
                    val pendingIntent = PendingIntent.getBroadcast(
                        applicationContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                    pendingIntent.send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }

            }
        }

        override fun onCancel(): Boolean {
            return false
        }
    }

    /**
     * Rebuilt from the OPML head on every read, keeping only the file names of the two ad URLs;
     * the !! throws if the OPML has no head.
     */
    private val advertisement: Advertisement
        get() {
            val model = OpmlUtil(applicationContext).channelHead!!

            val ktbName = FileUtil.getFileName(model.adPlusKTBUrl)
            val beaconName = FileUtil.getFileName(model.adPlusBeaconUrl)

            val item = Advertisement()
            item.ktbName = ktbName
            item.beaconName = beaconName
            return item
        }
	
	/**
	 * Picks the channel whose id equals mMaxId, else the first one; for example with ids [3, 7]
	 * and mMaxId 7 it returns the second, with mMaxId 9 the first, and null when the list is null
	 * or empty.
	 */
	private fun getChannel(): Channel? {
		val channels = mChannels
		if (channels == null || channels.isEmpty()) {
			return null
		}
		
		var channel = channels[0]
		for (c in channels) {
			if (c.id == mMaxId) {
				channel = c
				break
			}
		}
		
		return channel
	}
	
	/**
	 * A date-ordered index asks for up to 5 articles, any other index for up to 20 ranking rows;
	 * both are keyed by mMaxId and deliver their results to mTaskListener.
	 */
	private fun sendNotification() {
		val indexState = mAppPreferences.indexState
		if (IndexContext(indexState).isDate) {
			SelectArticle(applicationContext)
					.setTaskListener(mTaskListener)
					.setLimit(5)
					.execute(mMaxId.toString())
		} else {
			SelectRanking(applicationContext)
					.setTaskListener(mTaskListener)
					.setLimit(20)
					.execute(mMaxId.toString())
		}
	}

	/**
	 * Called from the NotifyBitmapTask callback with the chosen article and its thumbnail, which
	 * may be null.
	 */
	fun showNotify(article: Article, bitmap: Bitmap?) {
		val indexState = mAppPreferences.indexState
		val indexContext = IndexContext(indexState)

		// With no channels loaded, nothing is posted and nothing is logged.
		val channel = getChannel() ?: return

		val intent = ArticleActivity.createNotifyIntent(
			baseContext, mNotifyType, channel,
			advertisement, article.link, indexContext.scC25
		)
		val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		val pi = PendingIntent.getActivity(baseContext, 0, intent, flags)
		var largeIcon: Bitmap? = bitmap
		if (largeIcon == null) {
			largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
		}
		// Lights are always on; sound and vibration are added from the two preferences, so sound
		// only gives lights+sound, both give all three, and vibrate only gives lights+vibrate.
		var defaults = Notification.DEFAULT_LIGHTS
		if (mAppPreferences.isNotifySound) {
			if (!mAppPreferences.isNotifyVibrate) {
				defaults = Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND
			} else {
				defaults = Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE
			}
		} else if (mAppPreferences.isNotifyVibrate) {
			defaults = Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE
		}
		
		val builder = NotificationCompat.Builder(applicationContext, AppValue.CHANNEL_ID)
				.setContentIntent(pi)
				.setTicker(article.title)
				.setSmallIcon(R.drawable.ic_launcher_notify)
				.setContentTitle(getString(R.string.notification_summary))
				.setContentText(article.title)
				.setLargeIcon(largeIcon)
				.setColor(-1297109)
				.setWhen(System.currentTimeMillis())
				.setDefaults(defaults)
		
		builder.setAutoCancel(true)
		val bigTextStyle = NotificationCompat.BigTextStyle(builder)
				.bigText(article.description)
				.setBigContentTitle(article.title)
				.setSummaryText(getString(R.string.notification_summary))
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// A fixed id of 0 makes each new notification replace the previous one rather than stack.
		notificationManager.notify(0, bigTextStyle.build())
	}

	/**
	 * With no channels, no task runs, so neither the success path nor the retry path reschedules
	 * anything.
	 */
	private fun startUpdate() {
		val channels = OpmlUtil(applicationContext).channels
		mChannels = channels
		if (channels != null && !channels.isEmpty()) {
			isUpdateError = false
			UpdateTask(applicationContext).setTaskListener(mMultiTaskListener).execute()
		}
	}

	/**
	 * Same as startUpdate, but the UpdateTask is built with the extra true flag and reports to
	 * widgetUpdateListener, so no notification is sent.
	 */
	private fun startWidgetUpdate() {
		val channels = OpmlUtil(applicationContext).channels
		mChannels = channels
		if (channels != null && !channels.isEmpty()) {
			isUpdateError = false
			UpdateTask(applicationContext, true).setTaskListener(widgetUpdateListener).execute()
		}
	}

    /**
     * Widget alarms return right after starting the widget update; every other intent, including a
     * null one or an unmatched type, falls through to the regular-alarm check below.
     */
    override fun onHandleIntent(intent: Intent?) {
		mAppPreferences = AppPreferences(applicationContext)
		if (intent != null) {
			// A missing extra reads as 0.
			val type = intent.getIntExtra(AppValue.INTENT_ALARM, 0)
			when (type) {
				AppPreferences.ALARM_9 -> mNotifyType = AppValue.NOTIFY_9
				AppPreferences.ALARM_12 -> mNotifyType = AppValue.NOTIFY_12
				AppPreferences.ALARM_18 -> mNotifyType = AppValue.NOTIFY_18
				AppValue.INTENT_WIDGET_ALARM_VALUE -> {
					startWidgetUpdate()
					return
				}
			}
		}
		
		// When isShowActivity is true, no update runs and only the next regular alarm is booked.
		if (!mAppPreferences.isShowActivity) {
			mMaxId = ChannelRank(this).getRankMaxID()
			startUpdate()
		} else {
			AlarmUtil(baseContext).setSchedule()
		}
    }

    /**
     * Receives the SelectArticle/SelectRanking result; onResponse keeps the list and onFinish acts
     * on it, so an empty or null list ends the chain without a notification.
     */
    private val mTaskListener = object : SelectTaskListener {
        var list: ArrayList<Article>? = null

        override fun onResponse(list: ArrayList<Article>?) {
            this.list = list
        }

        override fun onFinish() {
            if (list == null || list!!.size == 0) {
                return
            }

            // Notify only the first article that is neither read nor PR
            for (article in list!!) {
                if (!article.is_read && !article.is_pr) {
                    // The thumbnail loads asynchronously and the notification is posted from its
                    // callback; break ensures at most one article is sent per run.
                    NotifyBitmapTask()
                        .setTaskListener(object : NotifyBitmapTask.TaskListener {
                            override fun onFinish(bitmap: Bitmap?) {
                                showNotify(article, bitmap) }
                        })
                        .execute(article.thumbnail)
                    break
                }
            }
        }
    }

    companion object {
        private val TAG = AlarmUpdateService::class.java.name

        /**
         * The alarm type travels as an int extra under INTENT_ALARM, which onHandleIntent reads
         * back.
         */
        fun createIntent(context: Context, alarmType: Int): Intent {
            val intent = Intent(context, AlarmUpdateService::class.java)
            intent.putExtra(AppValue.INTENT_ALARM, alarmType)
            return intent
        }
    }
}
