/*
 * Builds an app-rating prompt whose choices are saved in AppPreferences. The checkbox writes
 * isEndEvaluate each time it toggles, OK sets it to true and opens the rating URL in a viewing
 * activity, and No or releasing the back key calls setShowDialogNextTime. This class is only a
 * builder, so the caller must create and show the dialog.
 */
package jp.talvolix.android.NewsReader.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.AppPreferences

class EvaluateDialog(private val mContext: Context, themeId: Int) : AlertDialog.Builder(mContext, themeId) {
    private val mAppPreferences = AppPreferences(mContext)

    init {
        val layout = View.inflate(mContext, R.layout.dialog_evaluate, null)
        val checkBox = layout.findViewById<CheckBox>(R.id.dialog_evaluate_checkBox)
        // Each toggle overwrites the flag at once, so unchecking the box sets it back to false
        // before any button is pressed.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            mAppPreferences.isEndEvaluate = (
                isChecked
            )
        }

        setTitle(mContext.getString(R.string.dialog_evaluate_title))
        setView(layout)
        setPositiveButton(mContext.getString(R.string.dialog_evaluate_ok)) { _, _ ->
            mAppPreferences.isEndEvaluate = true
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(mContext.getString(R.string.app_url_evaluate))
            )
            mContext.startActivity(intent)
        }
        setNegativeButton(mContext.getString(R.string.dialog_evaluate_no)) { _, _ ->
            mAppPreferences.setShowDialogNextTime()
        }
        setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                mAppPreferences.setShowDialogNextTime()
            }
            // Returning false leaves the back key unconsumed, so the dialog still handles it as
            // usual after the preference is written.
            false
        }
    }
}
