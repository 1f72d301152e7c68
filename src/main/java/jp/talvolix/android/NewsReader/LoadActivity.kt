/*
 * Runs as the start-up screen at each launch and, through the StartUpActivity callbacks, either
 * shows the terms, shows an update notice or goes straight to loading. The paths that continue all
 * lead to startLoad. startLoad builds the channel list from OpmlUtil and marks setup as done in
 * preferences. After 500 ms it hands the list to the channel screen and closes this one. The terms
 * result launcher finishes when the terms were not accepted, or records acceptance and continues
 * with loading or with the update dialog.
 */
package jp.talvolix.android.NewsReader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import jp.talvolix.android.NewsReader.model.Channel
import jp.talvolix.android.NewsReader.opml.OpmlUtil
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.view.StartUpActivity

/**
 * 起動ごとにこのActivityが起動される
 * 初回起動時・アップデート時の処理を行う。
 */
class LoadActivity : StartUpActivity() {

	private var mOpmlUtil: OpmlUtil? = null
	private var mChannelList: ArrayList<Channel>? = ArrayList()
	// 規約表示系
	val termsLauncher: ActivityResultLauncher<Intent> =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
			if (result.resultCode != Activity.RESULT_OK) {
				// A cancelled or failed terms result closes the start-up screen without loading
				// anything.
				finish()
				return@registerForActivityResult
			}
			// A RESULT_OK that carries no data intent would throw here, so the terms screen must
			// return one.
			val intent = result.data!!
			if (!intent.getBooleanExtra("INTENT_TERMS_RESULT", false)) {
				finish()
			} else {
				setTerm(true)
				if (!isTerms) {
					startLoad()
				} else {
					onUpdate(0, 0)
				}
			}
		}

	// チャンネル一覧表示
	private fun startChannelActivity() {
		// mOpmlUtil is only assigned in startLoad, so this must run after it; the delayed post in
		// startLoad keeps that order.
		FirstActivity.startChannelActivity(this, mChannelList, mOpmlUtil!!.channelHead)
		finish()
	}

	// 処理を開始する
	private fun startLoad() {
		mOpmlUtil = OpmlUtil(this)
		mChannelList = mOpmlUtil!!.channels
		mAppPreferences.isAllSettings = true
		Handler(Looper.getMainLooper()).postDelayed({ startChannelActivity() }, 500)
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_load)
		val toolBar = findViewById<Toolbar>(R.id.activity_first_tool_bar)
		setSupportActionBar(toolBar)
		window.statusBarColor = Color.parseColor(ColorCode.BASE.statusColor)
		supportActionBar!!.setBackgroundDrawable(
			ColorDrawable(Color.parseColor(ColorCode.BASE.toolbarColor))
		)
		supportActionBar!!.setLogo(ContextCompat.getDrawable(applicationContext, R.drawable.ic_talvolix_logo))
		supportActionBar!!.title = ""
	}

	override fun onNormal(): Boolean {
		// A launch flagged as coming from the terms screen shows the update dialog instead of
		// loading right away, and reports false.
		if (intent.hasExtra(INTENT_FROM_TERMS)) {
			if (intent.getBooleanExtra(INTENT_FROM_TERMS, false)) {
				onUpdate(0, 0)
				return false
			}
		}
		// Read before startLoad sets the flag to true, so the value returned is the state from
		// before this launch.
		val isAllLoaded = mAppPreferences.isAllSettings
		startLoad()
		return isAllLoaded
	}

	override fun onTerms() {
		TermsActivity.startActivity(this)
		finish()
	}

	/**
	 * Both the close button and cancelling the dialog go on to startLoad, so either way of leaving
	 * the dialog proceeds to the channel screen.
	 */
	override fun onUpdate(oldVersionCode: Int, newVersionCode: Int) {
		// アップデート処理
		AlertDialog.Builder(this, R.style.AlertDialogStyle)
			.setTitle(getString(R.string.dialog_update_title))
			.setMessage(getString(R.string.dialog_update_message))
			.setPositiveButton(getString(R.string.dialog_update_close)) { _, _ -> startLoad() }
			.setOnCancelListener { startLoad() }.show()
	}

	companion object {

		// Intent用定数
		private const val INTENT_FIRST_IS_LOAD_DIALOG = "INTENT_FIRST_IS_LOAD_DIALOG"
		const val INTENT_FROM_TERMS = "INTENT_FROM_TERMS"

		/**
		 * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity, and
		 * CLEAR_TOP removes activities above an existing LoadActivity.
		 */
		fun startActivity(context: Context, isLoadDialog: Boolean) {
			val intent = Intent()
			intent.setClass(context, LoadActivity::class.java)
			intent.putExtra(INTENT_FIRST_IS_LOAD_DIALOG, isLoadDialog)
			intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
			context.startActivity(intent)
		}
	}
}
