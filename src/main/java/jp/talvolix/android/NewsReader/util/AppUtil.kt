/*
 * Stateless helpers for date display, image URL rewriting, package lookups, host checks,
 * night-mode and platform version tests. Timestamp strings of the form yyyy-MM-dd'T'HH:mm:ss are
 * parsed by getDateList, whose Calendar feeds getDateFullString and getDateString, and
 * getDateString hands same-day gaps to formatCourseTime. Empty or unparsable input leaves that
 * Calendar at the current time instead of failing, so callers then display "now".
 */
package jp.talvolix.android.NewsReader.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

object AppUtil {
    fun formatCourseTime(time: Long): String {
        // Takes an elapsed time in milliseconds: under one hour it shows whole minutes, otherwise
        // whole hours, each followed by a Japanese suffix. E.g. 5,400,000 ms is 90 minutes, and 90
        // / 60 truncates to 1 hour.
        return if (time < DateUtils.HOUR_IN_MILLIS) {
            "${time / DateUtils.MINUTE_IN_MILLIS}分前"
        } else {
            "${time / DateUtils.MINUTE_IN_MILLIS / 60}時間前"
        }
    }

    fun getDateFullString(str: String): String {
        // The literal text "null" is returned unchanged instead of being parsed.
        if (str == "null") return str
        val calendar = getDateList(str)
        // Full date and time in the default locale, without zero padding, e.g. 9:05 prints as
        // 9時5分.
        val format = SimpleDateFormat("yyyy年M月d日 H時m分", Locale.getDefault())
        return format.format(calendar.time)
    }

    @SuppressLint("SimpleDateFormat")
    fun getDateList(time: String): Calendar {
        val calendar = Calendar.getInstance()
        // Empty input returns the current time.
        if (time.isEmpty()) {
            return calendar
        }
        try {
            val format =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val d = format.parse(time)
            if (d != null) {
                calendar.time = d
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return calendar
    }

    fun getDateString(str: String): String {
        if (str == "null") return str
        val calendar = getDateList(str)
        val now = Calendar.getInstance()
        // Same calendar day as now shows the elapsed gap, e.g. 30 minutes ago gives 30 plus the
        // minutes suffix; the same year shows month and day; any other year adds the year.
        return if (calendar[Calendar.YEAR] == now[Calendar.YEAR] && calendar[Calendar.MONTH] == now[Calendar.MONTH] && calendar[Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH]) {
// 今日
            formatCourseTime(now.timeInMillis - calendar.timeInMillis)
        } else if (calendar[Calendar.YEAR] == now[Calendar.YEAR]) {
// 今年
            SimpleDateFormat("M月d日", Locale.getDefault()).format(calendar.time)
        } else {
// それ以外
            SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(calendar.time)
        }
    }

    fun getLargeImage(url: String): String {
        var url = url
        // Everything after the last "/" is matched as literal text, and its first occurrence gets
        // the "l_" prefix: "img/a.jpg" becomes "img/l_a.jpg". URLs containing "dc/spv" are left
        // unchanged.
        if (url.indexOf("/") != -1 && url.indexOf("dc/spv") == -1) {
            val base = url.substring(url.lastIndexOf("/") + 1)
            // Quoting both the pattern and the replacement keeps characters such as "." or "$" in
            // the file name literal.
            val p = Pattern.compile(Pattern.quote(base))
            url = p.matcher(url).replaceFirst(Matcher.quoteReplacement("l_$base"))
        }
        return url
    }

    fun getPackageInfo(context: Context): PackageInfo? {
        var info: PackageInfo? = null
        // Returns null when the lookup throws NameNotFoundException. Android 13 and later use the
        // flags-object overload with no flags; older versions ask for meta-data.
        try {
            info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA,
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return info
    }

    /**
     * Each hasX and lessThanX pair tests the same API level, so one is always the negation of the
     * other.
     */
    fun hasMarshmallow(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun hasNougat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    fun hasOreo(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    fun isTalvoLix(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host
        // A missing or empty host is false. Any other host must not contain the delivery host and
        // must be one of the listed domains or a subdomain of one.
        return host != null && host.isNotEmpty() && !host.contains("delivery.news-two.example") && (".$host".endsWith(
            ".news-one.example",
        ) || ".$host".endsWith(".news-two.example") || ".$host".endsWith(".news-three.example") || ".$host".endsWith(
            ".news-four.example",
        ) || ".$host".endsWith(".news-five.example") || ".$host".endsWith(".news-six.example"))
    }

    fun isNightMode(context: Context): Boolean {
        // Masks uiMode down to its night bits, so only an explicit night setting gives true;
        // undefined and not-night both give false.
        return context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    fun lessThanMarshmallow(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
    }

    fun lessThanNougat(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
    }

    fun lessThanOreo(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
    }
}
