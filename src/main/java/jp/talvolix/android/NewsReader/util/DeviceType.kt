/*
 * Treats a device as mobile when its stored user agent contains "Mobile" (case-sensitive); a null
 * context gives false.
 */
package jp.talvolix.android.NewsReader.util

import android.content.Context

object DeviceType {
    fun isMobile(context: Context?): Boolean {
        context ?: return false

        return isMobile(AppPreferences(context).userAgent)
    }

    fun isMobile(userAgent: String): Boolean {
        return userAgent.contains("Mobile")
    }
}
