/*
 * Wraps one private SharedPreferences file behind typed properties and methods that read and write
 * fixed keys for settings, alarm flags, text sizes, timing checks and consent flags. Getters read
 * straight from the file and fall back to a default for a missing key, while every setter writes
 * through one shared editor and ends with commit(), which writes synchronously, so the value is
 * saved when the setter returns. Some values depend on others: text-size defaults come from the
 * cached user agent, isAllSettings compares the stored appVersion with the installed version, and
 * writing indexState also raises the channel_index_changed flag.
 */
package jp.talvolix.android.NewsReader.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.format.DateUtils
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.pow

@SuppressLint("CommitPrefEdits")
class AppPreferences(
    private val mContext: Context,
) {
    /**
     * The file name matches Android's default shared-preferences file, so
     * keys written by other code into that file live here too.
     */
    private val mPreference: SharedPreferences =
        mContext.getSharedPreferences("${mContext.packageName}_preferences", Context.MODE_PRIVATE)
    /**
     * One editor is shared by all writes, so each setter's puts and its commit go through the same
     * object.
     */
    private val mEditor: SharedPreferences.Editor =
        mPreference.edit()

    fun clear() {
        // Removes every key in the file, so every getter afterwards returns its default and
        // userAgent will be looked up again on its next read.
        mEditor.clear().commit()
    }

    var advertisingId: String?
        get() = mPreference.getString("advertising_id", "")
        set(value) {
            mEditor.putString("advertising_id", value).commit()
        }

    /**
     * Each ALARM_* hour maps to its own flag, which defaults to on; any other value, e.g. 10,
     * returns false without reading the file.
     */
    fun getAlarm(time: Int): Boolean {
        return when (time) {
            ALARM_9 -> mPreference.getBoolean("update_alarm_9", true)
            ALARM_12 -> mPreference.getBoolean("update_alarm_12", true)
            ALARM_18 -> mPreference.getBoolean("update_alarm_18", true)
            else -> false
        }
    }

    var appVersion: Int
        get() = mPreference.getInt("app_version", 0)
        set(version) {
            mEditor.putInt("app_version", version)
            mEditor.commit()
        }

    /**
     * The order is stored as a JSON array of ints by setChannelOrder; a parse exception yields an
     * empty list instead of propagating.
     */
    fun getChannelOrder(): ArrayList<Int> {
        val json = mPreference.getString("category_order", "")
        return try {
            val type = object : TypeToken<ArrayList<Int>>() {}.type
            Gson().fromJson(json, type)
        } catch (e: Exception) {
            ArrayList()
        }
    }

    val channelRank: String?
        get() = mPreference.getString("channel_rank", "")

    /**
     * Defaults to 1 when never set. Writing it also sets channel_index_changed to true in the same
     * commit, which isChannelIndexChanged then reports.
     */
    var indexState: Int
        get() = mPreference.getInt("index_mode", 1)
        set(index) {
            mEditor.putInt("index_mode", index)
            mEditor.putBoolean("channel_index_changed", true)
            mEditor.commit()
        }

    var retryCount: Int
        get() = mPreference.getInt("retry_count", 0)
        set(count) {
            mEditor.putInt("retry_count", count).commit()
        }

    var textSizeArticle: Int
        get() {
            // A stored size always wins; otherwise the default depends on the device type judged
            // from userAgent: 14 on mobile, 20 otherwise.
            return mPreference.getInt(
                "preference_text_size_news",
                if (DeviceType.isMobile(userAgent)) 14 else 20,
            )
        }
        set(size) {
            mEditor.putInt("preference_text_size_news", size)
            mEditor.commit()
        }

    var textSizeChannel: Int
        get() {
            // Same scheme as the article size with defaults 16 and 20, so a first read may also
            // trigger the userAgent lookup.
            return mPreference.getInt(
                "preference_text_size_channel",
                if (DeviceType.isMobile(userAgent)) 16 else 20,
            )
        }
        set(size) {
            mEditor.putInt("preference_text_size_channel", size)
            mEditor.commit()
        }

    /**
     * The key is spelled as stored; changing the spelling would stop reading times already saved
     * under it.
     */
    var updateTime: Long
        get() = mPreference.getLong("upate_news_time", 0)
        set(time) {
            mEditor.putLong("upate_news_time", time)
            mEditor.commit()
        }

    val userAgent: String
        get() {
            // Cached after the first lookup: when the stored value is empty, a throwaway WebView
            // is created only to read the platform's default user-agent string, then destroyed,
            // and the string is saved so later reads skip the WebView.
            var agent = mPreference.getString("user_agent", "")
            if (agent!!.isEmpty()) {
                val webView = WebView(mContext)
                agent = webView.settings.userAgentString
                webView.destroy()
                mEditor.putString("user_agent", agent)
                mEditor.commit()
            }
            return agent
        }

    var widgetUpdatedTime: Long
        get() = mPreference.getLong("widget_update_time", 0)
        set(time) {
            mEditor.putLong("widget_update_time", time).commit()
        }

    var isAllSettings: Boolean
        get() {
            // Reads true only when the stored appVersion equals the installed version code and the
            // flag is set, so after an update (stored 41, installed 42) it reads false until
            // appVersion is rewritten. The version code is read as a long on Android P and later
            // and narrowed to Int for the comparison.
            val packageInfo = AppUtil.getPackageInfo(mContext)!!
            @Suppress("deprecation")
            val current =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
            return appVersion == current.toInt() && mPreference.getBoolean("all_settings", false)
        }
        set(value) {
            mEditor.putBoolean("all_settings", value)
            mEditor.commit()
        }

    /**
     * Agreement counts only if it was saved with the version string "1.9"; the setter stamps that
     * string even when storing false.
     */
    var isAppTerms: Boolean
        get() = mPreference.getBoolean("app_terms", false) &&
            mPreference.getString("app_terms_agree_ver", "") == "1.9"
        set(value) {
            mEditor.putBoolean("app_terms", value)
            mEditor.putString("app_terms_agree_ver", "1.9")
            mEditor.commit()
        }

    var isChannelFirst: Boolean
        get() = mPreference.getBoolean("channel_first", true)
        set(first) {
            mEditor.putBoolean("channel_first", first)
            mEditor.commit()
        }

    val isChannelIndexChanged: Boolean
        get() = mPreference.getBoolean("channel_index_changed", false)

    var isAltetraEnabled: Boolean
        get() = mPreference.getBoolean("altetra_enabled", false)
        set(value) {
            mEditor.putBoolean("altetra_enabled", value)
            mEditor.commit()
        }

    var isEndEvaluate: Boolean
        get() = mPreference.getBoolean("end_evaluate", false)
        set(isEnd) {
            mEditor.putBoolean("end_evaluate", isEnd)
            mEditor.commit()
        }

    /**
     * True once the saved next-show time has passed; with none saved (0) it is true at once.
     * setShowDialogNextTime moves that time forward.
     */
    val isMarketCheck: Boolean
        get() = mPreference.getLong("show_dialog_next_time", 0) < System.currentTimeMillis()

    val isNotifySound: Boolean
        get() = mPreference.getBoolean("notify_sound", true)

    val isNotifyVibrate: Boolean
        get() = mPreference.getBoolean("notify_vibrate", true)

    val isOpmlCheck: Boolean
        get() {
            val lastCheck = mPreference.getLong("opml_check", 0)
            // True when more than a day has passed since the time saved by setOpmlTime; never set
            // (0) means true.
            return System.currentTimeMillis() > lastCheck + DateUtils.DAY_IN_MILLIS
        }

    val isOutsideBrowser: Boolean
        get() = mPreference.getBoolean("use_outside_browser", false)

    val isPreview: Boolean
        get() = mPreference.getBoolean("preference_list_preview", false)

    var isShowActivity: Boolean
        get() = mPreference.getBoolean("is_show_activity", false)
        set(show) {
            mEditor.putBoolean("is_show_activity", show)
            mEditor.commit()
        }

    /**
     * An unknown hour puts nothing, but the commit still runs.
     */
    fun setAlarm(time: Int, isCheck: Boolean) {
        when (time) {
            ALARM_9 -> mEditor.putBoolean("update_alarm_9", isCheck)
            ALARM_12 -> mEditor.putBoolean("update_alarm_12", isCheck)
            ALARM_18 -> mEditor.putBoolean("update_alarm_18", isCheck)
        }
        mEditor.commit()
    }

    fun setChannelOrder(order: ArrayList<Int>?) {
        mEditor.putString("category_order", Gson().toJson(order))
        mEditor.commit()
    }

    /**
     * Writes channel_rank, not category_order.
     */
    fun setChannelRank(rank: String?) {
        mEditor.putString("channel_rank", rank)
        mEditor.commit()
    }

    fun setOpmlTime(time: Long) {
        mEditor.putLong("opml_check", time)
        mEditor.commit()
    }

    fun setShowDialogNextTime() {
        val times = mPreference.getInt("show_dialog_times", 0)
        // Back-off: the wait is 2^(times−1) days clamped to 1..32, and the counter is capped at 6.
        // Traces: times 0 gives 0.5, truncated to 0, raised to 1 day; 1→1, 2→2, 3→4, 4→8, 5→16,
        // 6→32, and once at 6 the counter stays there so every later wait is 32 days.
        var days = 2.0.pow((times - 1).toDouble()).toInt()
        days = if (days > 32) 32 else days
        days = if (days < 1) 1 else days
        // Adds whole calendar days to the current time in the default time zone.
        val next = Calendar.getInstance()
        next.add(Calendar.DATE, days)
        mEditor.putLong("show_dialog_next_time", next.timeInMillis).commit()
        mEditor.putInt("show_dialog_times", if (times + 1 > 6) 6 else times + 1).commit()
    }

    fun setTutorial(show: Boolean) {
        mEditor.putBoolean("show_tutorial", show)
        mEditor.commit()
    }

    /**
     * Defaults to false, so this returns true only after setTutorial(true) has been saved.
     */
    fun showTutorial(): Boolean {
        return mPreference.getBoolean("show_tutorial", false)
    }

    /**
     * Hour values accepted by getAlarm and setAlarm; each selects its own alarm key.
     */
    companion object {
        const val ALARM_9 = 9
        const val ALARM_12 = 12
        const val ALARM_18 = 18
    }
}
