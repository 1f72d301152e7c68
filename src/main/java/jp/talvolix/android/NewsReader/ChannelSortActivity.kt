package jp.talvolix.android.NewsReader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.a0_2
import androidx.fragment.app.a_2

import jp.talvolix.android.NewsReader.fragment.ChannelSortFragment
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.view.BaseActivity

class ChannelSortActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The home action finishes without setting a result.
        setContentView(R.layout.activity_channel_sort)

        val toolbar = findViewById<View>(R.id.activity_channel_sort_tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        val mTheme = ColorCode.BASE
        val window = window
        // parseColor throws IllegalArgumentException for an unparseable color string.
        window.statusBarColor = Color.parseColor(mTheme.statusColor)
        supportActionBar?.l(ColorDrawable(Color.parseColor(mTheme.toolbarColor)))
        setTitle(R.string.activity_setting_sort_title)
        val actionBar = supportActionBar
        actionBar?.n(true)
        actionBar?.q(true)

        // Only on first creation. On recreation the fragment manager restores the fragment, so it
        // is not added twice.
        if (savedInstanceState == null) {
            val transaction: a0_2 = a_2(supportFragmentManager)
            transaction.h(R.id.activity_channel_sort_layout, ChannelSortFragment())
            transaction.e()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
