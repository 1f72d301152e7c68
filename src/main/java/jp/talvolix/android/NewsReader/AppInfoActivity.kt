/*
 * Shows AppInfoFragment under a coloured toolbar with Up navigation, and gives the fragment a
 * callback whose onAttach does nothing. onCreate sets up the layout and toolbar before adding the
 * fragment. Both the back key and the Up item close the screen through finishActivity, which sets
 * a cancelled result. The companion starts the screen from another Activity with an explicit
 * Intent.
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
import androidx.fragment.app.FragmentTransaction

import jp.talvolix.android.NewsReader.fragment.AppInfoFragment
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.view.BaseActivity

class AppInfoActivity: BaseActivity(), AppInfoFragment.AppInfoFragmentCallbackProvider  {

    private fun appInfoFragmentCallback(): AppInfoFragment.AppInfoFragmentCallback {
        return object : AppInfoFragment.AppInfoFragmentCallback {
            override fun onAttach(fragment: AppInfoFragment) {
            }
        }
    }

    /**
     * Each read builds a new callback object, so callers never receive the same instance twice.
     */
    override val appInfoFragmentCallback get() = appInfoFragmentCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the activity_setting layout, so the toolbar and container ids below must exist in
        // that layout.
        setContentView(R.layout.activity_setting)

        val toolbar = findViewById<Toolbar>(R.id.activity_setting_tool_bar)
        setSupportActionBar(toolbar)

        val actionBar = getSupportActionBar()
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)


        setTitle(R.string.drawer_first_app)

        // Color.parseColor throws IllegalArgumentException if the ColorCode.BASE strings are not
        // colour strings it accepts.
        window.statusBarColor = Color.parseColor(ColorCode.BASE.statusColor)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor(ColorCode.BASE.toolbarColor)))

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            val transaction: FragmentTransaction = getSupportFragmentManager().beginTransaction()
            transaction.replace(R.id.activity_setting_layout, AppInfoFragment())
            transaction.commit()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity()
            // The screen finishes, but returning false reports the key as not handled.
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finishActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun finishActivity() {
        // A caller that used startActivityForResult receives RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED, null)
        finish()
    }

    companion object {

        fun startActivity(activity: Activity) {
            val intent = Intent()
            intent.setClass(activity, AppInfoActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
