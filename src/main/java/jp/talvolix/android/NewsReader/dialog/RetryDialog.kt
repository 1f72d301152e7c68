/*
 * Asks whether to retry and delivers the answer to the hosting activity as an activity result,
 * with targetRequestCode as the request code: RESULT_OK for retry and RESULT_CANCELED for no. The
 * dialog cannot be cancelled, so the only way out is one of the two buttons.
 */
package jp.talvolix.android.NewsReader.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import jp.talvolix.android.NewsReader.R

class RetryDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set before the dialog is created, so back presses and outside touches cannot close it
        // without a result.
        this.isCancelable = false

        val context = requireActivity()

        return RetryDialogBuilder(context, R.style.AlertDialogStyle).create()
    }

    inner class RetryDialogBuilder internal constructor(internal var mContext: Context, theme: Int) : AlertDialog.Builder(mContext, theme) {

        init {
            this.setTitle(mContext.getString(R.string.dialog_retry_title))
            this.setMessage(R.string.dialog_retry_message)
            this.setPositiveButton(mContext.getString(R.string.dialog_retry_ok)) { _, _ ->
                dismiss()
                val requestCode = targetRequestCode
                // createPendingResult makes a one-shot, immutable PendingIntent that calls the
                // activity's onActivityResult with this request code when it is sent. The request
                // code is 0 if the opener set no target.
                val pendingResult = activity!!.createPendingResult(requestCode, Intent(), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                try {
                    pendingResult.send(Activity.RESULT_OK)
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }
            }
            this.setNegativeButton(mContext.getString(R.string.dialog_retry_no)) { _, _ ->
                dismiss()
                val requestCode = targetRequestCode
                val pendingResult = activity!!.createPendingResult(requestCode, Intent(), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                try {
                    pendingResult.send(Activity.RESULT_CANCELED)
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        const val DIALOG_TAG = "RetryDialog"
        const val REQUEST_CODE = 1803
    }
}
