package jp.talvolix.android.NewsReader.alarm

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmInitReceiver : BroadcastReceiver() {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context, intent: Intent) {
        // Re-registers the schedule for every received broadcast; the intent action is never
        // checked.
        AlarmUtil(context).setSchedule()
    }

}
