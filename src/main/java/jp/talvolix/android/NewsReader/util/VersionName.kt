/*
 * Reads this app's versionName from the package manager and returns an empty string when the
 * lookup fails or the name is null.
 */
package jp.talvolix.android.NewsReader.util

import android.content.Context
import android.content.pm.PackageManager

object VersionName {

    /**
     * アプリのバージョン(manifest内のversionName)を取得する
     *
     * @param context コンテキスト
     * @return バージョン名
     */
    fun get(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
