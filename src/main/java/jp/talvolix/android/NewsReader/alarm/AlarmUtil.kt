/*
 * Books the alarms that start AlarmUpdateService: a daily regular update at the enabled alarm
 * hours, a short-interval retry after a failed update, and a periodic widget refresh. Each
 * scheduler computes a Calendar time and then picks the mechanism by OS level: AlarmManager.set
 * below Marshmallow, setExactAndAllowWhileIdle from Marshmallow to before Oreo, and
 * AlarmJobService from Oreo on. Regular and retry alarms share request code -1, so they replace
 * one another, while widget alarms use request code 0 and a separate job id. setSchedule cancels
 * the pending regular alarm before it books the next one.
 */
package jp.talvolix.android.NewsReader.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.ArrayList
import java.util.Calendar
import java.util.Random
import jp.talvolix.android.NewsReader.util.AppPreferences
import jp.talvolix.android.NewsReader.util.AppUtil
import jp.talvolix.android.NewsReader.util.AppValue

class AlarmUtil(private var mContext: Context) {
	/**
	 * Read only by setSchedule for the per-alarm on/off flags; setRetryAlarm and setWidgetAlarm
	 * open their own AppPreferences.
	 */
	private var mPreferences: AppPreferences = AppPreferences(mContext)

	/**
	 * スケジュール済みのアラームを全てキャンセルする
	 */
	private fun cancelService() {
		// Matches the PendingIntent from scheduleService and setRetryAlarm, because the request
		// code (-1) and component are the same and intent extras do not count in the match; widget
		// alarms (code 0) stay untouched.
		val intent = Intent(mContext, AlarmUpdateService::class.java)
		val pi = PendingIntent.getService(
			mContext, -1, intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		val alarmManager = mContext
			.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		alarmManager.cancel(pi)
		if (AppUtil.hasOreo()) {
			AlarmJobService.cancelServices(mContext)
		}
	}

	/**
	 * 次のアラームをスケジューリングする
	 *
	 * @param alarmType アラームタイプ
	 */
	private fun scheduleService(alarmType: Int) {
		// The alarm type is used directly as the hour of day; for example type 12 checked at 14:05
		// gives tomorrow at 12:mm, and checked at 08:00 gives today at 12:mm.
		val intent = AlarmUpdateService.createIntent(mContext, alarmType)
		val pendingIntent = PendingIntent.getService(
			mContext, -1, intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		val alarmManager = mContext
			.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		val currentTime = System.currentTimeMillis()
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = currentTime

		var hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
		// ">=" means an alarm whose hour has already begun is pushed to the next day.
		if (hourOfDay >= alarmType) {
			calendar.add(Calendar.DAY_OF_MONTH, 1)
		}
		val random = Random()
		calendar.set(Calendar.HOUR_OF_DAY, alarmType)
		// A random minute from 0 to 29 is picked on each call.
		calendar.set(Calendar.MINUTE, random.nextInt(30))
		calendar.set(Calendar.SECOND, 0)
		calendar.set(Calendar.MILLISECOND, 0)

		hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
		val minute = calendar.get(Calendar.MINUTE)
		val second = calendar.get(Calendar.SECOND)
		val date = String.format(
			"alarm=%04d/%02d/%02d %02d:%02d:%02d",
			calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
			hourOfDay, minute, second
		)
		Log.e("time", date)
		if (AppUtil.lessThanMarshmallow()) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
		} else if (AppUtil.hasMarshmallow() && AppUtil.lessThanOreo()) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
		} else {
			AlarmJobService.schedule(mContext, AlarmJobService.BACKGROUND_JOB_ID, alarmType, calendar.timeInMillis)
		}
	}

	/**
	 * Cancels the widget alarm, which setWidgetAlarm books with request code 0, and on Oreo and
	 * later its job as well.
	 */
	fun cancelWidgetService() {
		val intent = Intent(mContext, AlarmUpdateService::class.java)
		val pi = PendingIntent.getService(
			mContext, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		val alarmManager = mContext
			.getSystemService(Context.ALARM_SERVICE) as AlarmManager
		alarmManager.cancel(pi)

		if (AppUtil.hasOreo()) {
			AlarmJobService.cancelWidgetServices(mContext)
		}
	}

	/**
	 * Books a retry RETRY_INTERVAL (10) minutes from now; after MAX_RETRY_COUNT (3) retries in a
	 * row, it resets the count and returns to the regular schedule.
	 */
	fun setRetryAlarm() {
		val preferences = AppPreferences(mContext)
		val retryCount = preferences.retryCount
		if (MAX_RETRY_COUNT <= retryCount) {
			preferences.retryCount = 0
			setSchedule()
			return
		}

		val currentTime = System.currentTimeMillis()
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = currentTime

		val hour = calendar.get(Calendar.HOUR_OF_DAY)
		var alarmType = AppPreferences.ALARM_18
		// Only the alarm type sent with the retry depends on the hour: strictly between 9 and 12
		// gives ALARM_9, strictly between 12 and 18 gives ALARM_12, and any other hour gives
		// ALARM_18.
		if (9 < hour && hour < 12) {
			alarmType = AppPreferences.ALARM_9
		} else if (12 < hour && hour < 18) {
			alarmType = AppPreferences.ALARM_12
		}
		calendar.add(Calendar.MINUTE, RETRY_INTERVAL)

		val intent = AlarmUpdateService.createIntent(mContext, alarmType)
		val pendingIntent = PendingIntent.getService(
			mContext, -1, intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		val alarmManager = mContext
			.getSystemService(Context.ALARM_SERVICE) as AlarmManager

		val date = String.format(
			"retry alarm=%04d/%02d/%02d %02d:%02d:%02d",
			calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND)
		)
		Log.e("time", date)
		if (AppUtil.lessThanMarshmallow()) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
		} else if (AppUtil.hasMarshmallow() && AppUtil.lessThanOreo()) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
		} else {
			AlarmJobService.schedule(mContext, AlarmJobService.BACKGROUND_JOB_ID, alarmType, calendar.timeInMillis)
		}

		// The count goes up only after the retry is booked; AlarmUpdateService resets it to 0 on a
		// successful update.
		preferences.retryCount = retryCount + 1
	}

	/**
	 * アラームをスケジューリングする
	 */
	fun setSchedule() {
		// The order of this array decides which enabled alarm is tried first.
		val alarmList = intArrayOf(
			AppPreferences.ALARM_9,
			AppPreferences.ALARM_12,
			AppPreferences.ALARM_18
		)
		// The previous regular alarm is cancelled first, so if every alarm is disabled none
		// remains scheduled.
		cancelService()
		val nextAlarm = ArrayList<Int>(alarmList.size)
		for (i in alarmList.indices) {
			if (mPreferences.getAlarm(alarmList[i])) {
				nextAlarm.add(alarmList[i])
			}
		}
		if (nextAlarm.size == 0) {
			return
		}

		val currentTime = System.currentTimeMillis()
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = currentTime

		var isNextAlarm = false
		for (alarm in nextAlarm) {
			// "<" skips an alarm whose hour is the current hour; for example at 12:10 with 9, 12
			// and 18 enabled, 18 is chosen.
			if (calendar.get(Calendar.HOUR_OF_DAY) < alarm) {
				scheduleService(alarm)
				isNextAlarm = true
				break
			}
		}

		// If no enabled hour is later today, the current hour is at or past all of them, so
		// scheduleService moves the first enabled alarm to tomorrow.
		if (!isNextAlarm) {
			scheduleService(nextAlarm[0])
		}
	}

	/**
	 * With isUpdateTime false, the alarm is booked 1 hour from now between 05:00 and 20:59 and 3
	 * hours from now otherwise, so 22:00 gives 01:00 the next day.
	 */
	fun setWidgetAlarm(isUpdateTime: Boolean) {
		var calendar = Calendar.getInstance()

		if (isUpdateTime) {
			val updateTime = AppPreferences(mContext).widgetUpdatedTime

			val updateCal = Calendar.getInstance()
			updateCal.timeInMillis = updateTime
			val hour = updateCal.get(Calendar.HOUR_OF_DAY)
			if (5 <= hour && hour < 21) {
				updateCal.add(Calendar.HOUR_OF_DAY, 1)
			} else {
				updateCal.add(Calendar.HOUR_OF_DAY, 3)
			}

			// With isUpdateTime true, the last update time plus the same interval is the due time;
			// for example a 10:30 update is due at 11:30, so a call at 11:00 books nothing, while
			// a call at 12:00 books the alarm for the current time.
			if (calendar.timeInMillis < updateCal.timeInMillis) {
				return
			}
		} else {
			val hour = calendar.get(Calendar.HOUR_OF_DAY)
			if (5 <= hour && hour < 21) {
				calendar.add(Calendar.HOUR_OF_DAY, 1)
			} else {
				calendar.add(Calendar.HOUR_OF_DAY, 3)
			}
		}

		val alarmType = AppValue.INTENT_WIDGET_ALARM_VALUE
		val intent = AlarmUpdateService.createIntent(mContext, alarmType)
		val pendingIntent = PendingIntent.getService(
			mContext, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		)
		val alarmManager = mContext
			.getSystemService(Context.ALARM_SERVICE) as AlarmManager

		val date = String.format(
			"widget alarm=%04d/%02d/%02d %02d:%02d:%02d",
			calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND)
		)
		Log.e("time", date)
		if (AppUtil.lessThanMarshmallow()) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
		} else if (AppUtil.hasMarshmallow() && AppUtil.lessThanOreo()) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
		} else {
			AlarmJobService.schedule(mContext, AlarmJobService.WIDGET_BACKGROUND_JOB_ID, alarmType, calendar.timeInMillis)
		}
	}

	companion object {
		/**
		 * These values are used only by setRetryAlarm.
		 */
		private val MAX_RETRY_COUNT = 3
		private val RETRY_INTERVAL = 10
	}
}
