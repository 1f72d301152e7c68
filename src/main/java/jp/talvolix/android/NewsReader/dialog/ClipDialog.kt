/*
 * Builds a themed confirm dialog whose OK button sends the position stored in its arguments back
 * to the target fragment as a RESULT_OK activity result, while the No button only closes it.
 * Whoever opens it must set the DIALOG_ARGS_POSITION argument and a target fragment, because the
 * OK handler asserts both are non-null.
 */
package jp.talvolix.android.NewsReader.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import jp.talvolix.android.NewsReader.R

class ClipDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return ClipDialogBuilder(activity, R.style.AlertDialogStyle).create()
    }

    inner class ClipDialogBuilder internal constructor(var mContext: Context?, theme: Int) : AlertDialog.Builder(mContext, theme) {

        init {
            setTitle(mContext!!.getString(R.string.dialog_clip_title))
            setMessage(R.string.dialog_clip_message)
            this.setPositiveButton(mContext!!.getString(R.string.dialog_clip_ok)) { _, _ ->
                dismiss()
                val intent = Intent()
                // The position is put back under the same key it was read from, so the receiver
                // reads DIALOG_ARGS_POSITION from the result intent.
                intent.putExtra(DIALOG_ARGS_POSITION, arguments!!.getInt(DIALOG_ARGS_POSITION))
                // Hand the chosen position back to the fragment that opened this dialog
                targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            }
            this.setNegativeButton(mContext!!.getString(R.string.dialog_clip_no), null)
        }
    }

    companion object {

        const val DIALOG_ARGS_POSITION = "DialogArgsPosition"
        const val DIALOG_TAG = "ClipDialog"
        const val DIALOG_REQUEST_CODE = 100
    }
}
