/*
 * Base for the app's screens. It creates the preferences, then sets the title and the splash
 * screen before super.onCreate. AppPreferences.isShowActivity records whether one of these screens
 * is in the foreground, and every notification is cleared on each resume.
 */
package jp.talvolix.android.NewsReader.view

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import jp.talvolix.android.NewsReader.LoadActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.AppPreferences

open class BaseActivity : AppCompatActivity() {

    lateinit var mAppPreferences: AppPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before super.onCreate, so it is ready when onPause and onResume run.
        mAppPreferences = AppPreferences(this)
        title = getString(R.string.app_name)
        // The splash screen is installed before super.onCreate, as core-splashscreen requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        Log.e("onResume","TargaPreferences.setShowActivity(false)")
        mAppPreferences.isShowActivity = false
    }

    override fun onResume() {
        super.onResume()
        Log.e("onResume","TargaPreferences.setShowActivity(true)")
        mAppPreferences.isShowActivity = true

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted.
        notificationManager.cancelAll()

    }

    fun startLoadActivity(isLoadDialog: Boolean) {
        LoadActivity.startActivity(this, isLoadDialog)
        // The current activity finishes right after LoadActivity starts.
        finish()
    }

}
