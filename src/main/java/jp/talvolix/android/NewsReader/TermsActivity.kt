/*
 * Shows the bundled terms page in a WebView and, when opened with buttons, records whether the
 * user accepts or refuses. The companion startActivity builds an intent carrying a title and a
 * button flag, then launches it through LoadActivity's termsLauncher. onCreate reads those extras
 * to choose the title and to show either the yes/no bar or an up arrow. Accepting schedules the
 * alarm, stores acceptance in mAppPreferences and restarts LoadActivity. Refusing returns a result
 * whose INTENT_TERMS_RESULT extra is false, and both choices close this screen.
 */
package jp.talvolix.android.NewsReader

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import jp.talvolix.android.NewsReader.alarm.AlarmUtil
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.view.BaseActivity

class TermsActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 画面部品を設定
        setContentView(R.layout.activity_terms)

        setSupportActionBar(findViewById<Toolbar>(R.id.activity_terms_tool_bar))
        window.statusBarColor = Color.parseColor(ColorCode.BASE.statusColor)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor(ColorCode.BASE.toolbarColor)))

        // アクティビティ生成時に渡されてきたタイトルを取得する
        val activityTitle = intent.getStringExtra(INTENT_TERMS_TITLE)
        // When no title extra is present, the default terms title string is used instead.
        if (activityTitle != null) {
            title = activityTitle
        } else {
            title = getString(R.string.activity_terms_title)
        }
        val termsWebView = findViewById<WebView>(R.id.activity_terms_web)
        termsWebView.loadUrl(getString(R.string.app_url_terms_local))
        termsWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Both buttons share this activity's onClick, which tells them apart by view id.
        findViewById<View>(R.id.activity_terms_yes).setOnClickListener(this)
        findViewById<View>(R.id.activity_terms_no).setOnClickListener(this)
        // Defaults to false, so an intent without the extra shows a read-only page with up
        // navigation instead of the yes/no bar.
        val showButton = intent.getBooleanExtra(INTENT_TERMS_BUTTON, false)
        findViewById<View>(R.id.activity_terms_layout)!!.visibility = if (showButton) View.VISIBLE else View.GONE
        if (!showButton) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }
    }

    /**
     * Every click ends in finish(), including ids not listed, so this screen never stays open
     * after a button press.
     */
    override fun onClick(v: View) {
        val activityIntent = Intent()
        when (v.id) {
            R.id.activity_terms_no -> {
                // Refusal is reported as RESULT_OK with a false flag, so the caller must read
                // INTENT_TERMS_RESULT rather than the result code to detect it.
                activityIntent.putExtra(INTENT_TERMS_RESULT, false)
                setResult(Activity.RESULT_OK, activityIntent)
            }
            R.id.activity_terms_yes -> {
                // Acceptance schedules the alarm and persists its preferences before LoadActivity
                // is started. No setResult is made on this path, so the launcher gets Activity's
                // default canceled result.
                AlarmUtil(this).setSchedule()
                mAppPreferences.isAppTerms = true
                mAppPreferences.appVersion = 170
                mAppPreferences.setShowDialogNextTime()
                activityIntent.setClass(this, LoadActivity::class.java)
                // The extra key is a literal rather than a constant, so any reader must use
                // exactly this string.
                activityIntent.putExtra("INTENT_FROM_TERMS", true)
                // NEW_TASK with CLEAR_TOP starts LoadActivity without animation, clearing
                // activities above an existing instance in its task.
                activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivity(activityIntent)
            }
            else -> {
            }
        }
        finish()
    }

    /**
     * The up arrow, shown only when the buttons are hidden, just closes the screen and reports the
     * item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            else -> {
                result = super.onOptionsItemSelected(item)
            }
        }
        return result
    }


    companion object {

        /**
         * Key of the boolean result extra; false means the user refused.
         */
        const val INTENT_TERMS_RESULT = "INTENT_TERMS_RESULT"

        const val INTENT_TERMS = 0
        private const val INTENT_TERMS_TITLE = "INTENT_TERMS_TITLE"
        private const val INTENT_TERMS_BUTTON = "INTENT_TERMS_BUTTON"

        /**
         * Always asks for the buttons and the default title. The activity argument must be a
         * LoadActivity, because the cast throws ClassCastException otherwise; the outcome comes
         * back through its termsLauncher.
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, TermsActivity::class.java)
            intent.putExtra(INTENT_TERMS_TITLE, activity.getString(R.string.activity_terms_title))
            intent.putExtra(INTENT_TERMS_BUTTON, true)
            (activity as LoadActivity).termsLauncher.launch(intent, null)
        }
    }
}
