/*
 * Shows a multi-choice list of three alarm slots, 9, 12 and 18, with their ticks loaded from
 * AppPreferences. Every tick change saves that slot and reschedules the alarms straight away, so
 * the button only closes the dialog.
 */
package jp.talvolix.android.NewsReader.dialog

import android.app.AlertDialog
import android.content.Context
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.alarm.AlarmUtil
import jp.talvolix.android.NewsReader.util.AppPreferences

class NotifyDialog {

    private var mContext: Context? = null

    constructor(context: Context) {
        mContext = context
    }

    fun getDialog(): AlertDialog {
        return NotifyDialogBuilder(mContext!!, R.style.AlertDialogStyle).create()
    }

    inner class NotifyDialogBuilder internal constructor(context: Context, theme: Int) : AlertDialog.Builder(context, theme) {

        init {
            val appPreferences = AppPreferences(context)
            val item1 = context.getString(R.string.activity_setting_alarm_title9)
            val item2 = context.getString(R.string.activity_setting_alarm_title12)
            val item3 = context.getString(R.string.activity_setting_alarm_title18)
            val items = arrayOf<CharSequence>(item1, item2, item3)
            // The order here must match items and the int array in the listener: index 0 is 9,
            // index 1 is 12 and index 2 is 18.
            val checkedItems = booleanArrayOf(appPreferences.getAlarm(9), appPreferences.getAlarm(12), appPreferences.getAlarm(18))
            this.setTitle(context.getString(R.string.activity_setting_dialog_title))
            this.setMultiChoiceItems(items, checkedItems) { _, which, isChecked ->
                val alarm = intArrayOf(9, 12, 18)[which]
                appPreferences.setAlarm(alarm, isChecked)

                // A new AlarmUtil is made on each click, and setSchedule runs only after the
                // preference has been written.
                AlarmUtil(context).setSchedule()
            }
            this.setPositiveButton(context.getString(R.string.activity_setting_dialog_button), null)
        }
    }
}
