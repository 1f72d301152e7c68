/*
 * Launch screen base that compares the stored app version with the installed package's version
 * code and hands control to one of three subclass hooks: onTerms while the terms are not accepted,
 * onUpdate when the code has changed, and onNormal otherwise. onCreate loads the package info
 * before verCheck runs, and every later read of it uses !!. setTerm records the user's answer and
 * stores the current code.
 */
package jp.talvolix.android.NewsReader.view

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import jp.talvolix.android.NewsReader.alarm.AlarmUtil
import jp.talvolix.android.NewsReader.util.AppUtil

abstract class StartUpActivity : BaseActivity() {

    private var mPackageInfo: PackageInfo? = null
    var isTerms: Boolean = false

    /**
     * Saves the installed version code as the stored one, so the next launch takes the onNormal
     * path. From API 28 the long code is narrowed to Int.
     */
    private fun setUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mAppPreferences.appVersion = mPackageInfo!!.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            mAppPreferences.appVersion = mPackageInfo!!.versionCode
        }
    }

    private fun verCheck() {
        if (!mAppPreferences.isAppTerms) {
            // Marks a terms-first launch. On this path nothing is compared or stored until setTerm
            // is called.
            isTerms = true
            onTerms()
            return
        }
        if (mAppPreferences.appVersion != if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mPackageInfo!!.longVersionCode.toInt() else mPackageInfo!!.versionCode) {
            //アラーム更新
            AlarmUtil(this).setSchedule()
            // Stored codes below 55 also reset settings, update and OPML times, and index state,
            // and turn the tutorial flag on.
            if (mAppPreferences.appVersion < 55) {
                mAppPreferences.isAllSettings = false
                mAppPreferences.updateTime = 0
                mAppPreferences.setOpmlTime(0)
                mAppPreferences.indexState = 0
                mAppPreferences.setTutorial(true)
            }
            if (!isTerms) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    onUpdate(
                        mAppPreferences.appVersion,
                        mPackageInfo!!.longVersionCode.toInt()
                    )
                } else {
                    @Suppress("DEPRECATION")
                    onUpdate(mAppPreferences.appVersion, mPackageInfo!!.versionCode)
                }
            }
            // Stored only after onUpdate, so that hook still receives the old code.
            setUpdate()
        } else {
            if (onNormal()) {
                // A true result from onNormal closes this activity.
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPackageInfo = AppUtil.getPackageInfo(this)
        verCheck()
    }

    /**
     * Storing the version here means a first install, after the terms, does not reach onUpdate on
     * its next launch. A false answer leaves isAppTerms false, so onTerms runs again.
     */
    fun setTerm(agreed: Boolean) {
        mAppPreferences.isAppTerms = agreed
        setUpdate()
    }

    abstract fun onUpdate(oldVersionCode: Int, newVersionCode: Int)
    abstract fun onNormal(): Boolean
    abstract fun onTerms()
}
