/*
 * Shows the app's license list in a WebView under a toolbar with an up button. onCreate sets the
 * toolbar colours and title and loads the page whose address comes from a string resource, and
 * onOptionsItemSelected closes the screen when that up button is pressed.
 */
package jp.talvolix.android.NewsReader

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import jp.talvolix.android.NewsReader.view.BaseActivity

/**
 * ライセンス一覧を表示するActivity
 */
class LicenseActivity : BaseActivity() {

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_license)
		val toolBar = findViewById<Toolbar>(R.id.activity_license_tool_bar)
		setSupportActionBar(toolBar)
		window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.base_status_bar)
		val color = ColorDrawable(ContextCompat.getColor(applicationContext, R.color.color_primary))
		supportActionBar?.setBackgroundDrawable(color)
		setTitle(R.string.activity_license_title)
		// Makes the home icon act as up, sending android.R.id.home to onOptionsItemSelected, where
		// it ends in finish().
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)
		val webView = findViewById<WebView>(R.id.activity_license_web)
		webView.loadUrl(getString(R.string.app_url_license_local))
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == android.R.id.home) {
			finish()
			true
		} else {
			super.onOptionsItemSelected(item)
		}
	}
}
