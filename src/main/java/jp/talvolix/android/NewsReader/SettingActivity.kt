/*
 * Hosts SettingFragment under a toolbar and tells the activity that opened it whether something it
 * must react to was changed. The fragment gets its callback through getSettingFragmentCallback,
 * and the callback's text-size and sort events set two flags on this activity. Leaving by the back
 * key or by the up button goes through finishActivity, which turns the flags into RESULT_OK or
 * RESULT_CANCELED. Callers use the companion startActivityForResult so that this result reaches
 * them.
 */
package jp.talvolix.android.NewsReader

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import jp.talvolix.android.NewsReader.fragment.SettingFragment
import jp.talvolix.android.NewsReader.fragment.SettingFragment.SettingFragmentCallback
import jp.talvolix.android.NewsReader.fragment.SettingFragment.SettingFragmentCallbackProvider
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.view.BaseActivity

/*
 * 設定画面
 */
class SettingActivity : BaseActivity(), SettingFragmentCallbackProvider {

    // インスタンスフィールド
    private var isSort: Boolean = false
    private var isTextSizeChanged: Boolean = false

    private fun finishActivity() {
        // Example: if only the text size changed, the result is RESULT_OK, and if neither flag is
        // set it is RESULT_CANCELED; no data intent is attached, so the caller learns that
        // something changed but not what.
        setResult(if (!isSort && !isTextSizeChanged) RESULT_CANCELED else RESULT_OK, null)
        finish()
    }

    /**
     * Each call returns a new callback object, but all of them write the same activity fields, so
     * events from any of them count.
     */
    override fun getSettingFragmentCallback(): SettingFragmentCallback
        = object : SettingFragmentCallback {
            override fun onAttach(settingFragment: SettingFragment) {}

            override fun onChangeTextSize() {
                isTextSizeChanged = true
            }

            override fun onChannelSort() {
                isSort = true
            }
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val toolbar = findViewById<Toolbar>(R.id.activity_setting_tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        setTitle(R.string.drawer_first_setting)
        window.statusBarColor = Color.parseColor(ColorCode.BASE.statusColor)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor(ColorCode.BASE.toolbarColor)))
        // replace adds a fresh SettingFragment into the layout container each time onCreate runs.
        supportFragmentManager.beginTransaction()
            .replace(R.id.activity_setting_layout, SettingFragment())
            .commit()
    }

    /**
     * The back key is routed through finishActivity so it sets the same result as the up button,
     * and super is not called for it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // バックボタン時
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // ホームボタン
            finishActivity()
            true
        } else super.onOptionsItemSelected(item)
    }

    companion object {
        // ------------------------------------------------------------------------
        // 固有の静的メソッド
        // ------------------------------------------------------------------------
        /* ************************************************************************
           アクティビティ起動用メソッド
        ************************************************************************ */
        fun startActivityForResult(activity: Activity, requestCode: Int) {
            // The result set by finishActivity comes back to the caller's onActivityResult under
            // this requestCode.
            val intent = Intent()
            intent.setClass(activity, SettingActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
