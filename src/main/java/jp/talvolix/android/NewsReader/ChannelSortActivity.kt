/*
 * Shows ChannelSortFragment under a toolbar coloured from ColorCode.BASE, with an Up button.
 * onCreate installs the toolbar as the action bar before styling and titling it. The fragment is
 * added only on first creation, and the Up item closes the screen.
 */
package jp.talvolix.android.NewsReader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction

import jp.talvolix.android.NewsReader.fragment.ChannelSortFragment
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.view.BaseActivity

class ChannelSortActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_channel_sort)

        val toolbar = findViewById<Toolbar>(R.id.activity_channel_sort_tool_bar)
        // This must come before the supportActionBar calls below; without a support action bar
        // they see null and do nothing.
        setSupportActionBar(toolbar)
        val colorCode = ColorCode.BASE
        window.statusBarColor = Color.parseColor(colorCode.statusColor)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor(colorCode.toolbarColor)))
        setTitle(R.string.activity_setting_sort_title)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        // On recreation the restored fragment is kept rather than replaced.
        if (savedInstanceState == null) {
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.activity_channel_sort_layout, ChannelSortFragment())
            transaction.commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Finishes directly without setting a result.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
