/*
 * Shows a restore confirmation with an optional extra message and a checkbox, and reports the
 * choice to the hosting activity through ClipRestoreListener. startFragment packs the message into
 * the arguments and shows the dialog. onAttach checks that the activity implements the listener
 * and stores it, so mCallback is set before any button can be pressed. Yes passes the checkbox
 * state to onClipRestore, while No and a cancel both end in onCancelStartRestore.
 */
package jp.talvolix.android.NewsReader.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.talvolix.android.NewsReader.R

class ClipRestoreDialog : DialogFragment() {
    private var mCallback: ClipRestoreListener? = null

    interface ClipRestoreListener {
        fun onClipRestore(removeBackupAfterRestore: Boolean)
        fun onCancelStartRestore()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var optionalMessage: String? = null
        // The message is read only when arguments exist and hold a non-null string under
        // OPTIONAL_MESSAGE; otherwise it stays null and no optional text is shown.
        if (arguments != null && requireArguments().getString(OPTIONAL_MESSAGE) != null) {
            optionalMessage = requireArguments().getString(OPTIONAL_MESSAGE)
        }
        return ClipRestoreDialogBuilder(activity, R.style.AlertDialogStyle, optionalMessage).create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        handleOnAttach()
    }

    private fun handleOnAttach() {
        // Attaching to an activity without the listener throws ClassCastException naming the
        // activity class, so the dialog is never used without a callback.
        if (activity !is ClipRestoreListener) {
            throw ClassCastException(requireActivity().localClassName + " must implements " + ClipRestoreListener::class.java.simpleName)
        }
        mCallback = activity as ClipRestoreListener?
    }

    /**
     * A cancel is a dismissal without a button, such as back or a touch outside, so the listener
     * gets the same call as for the No button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (mCallback != null) {
            mCallback!!.onCancelStartRestore()
        }
    }

    @SuppressLint("InflateParams")
    inner class ClipRestoreDialogBuilder(context: Context?, theme: Int, message: String?) : AlertDialog.Builder(context, theme) {

        init {
            setTitle(R.string.activity_setting_restore_title)
            val layout = View.inflate(context, R.layout.dialog_clip_restore, null)
            val textView = layout.findViewById<TextView>(R.id.dialog_clip_restore_optional)
            // Only a non-null message fills and reveals the optional text view; otherwise it keeps
            // the visibility it was inflated with.
            if (message != null) {
                textView.text = message
                textView.visibility = View.VISIBLE
            }
            val checkBox = layout.findViewById<CheckBox>(R.id.dialog_clip_restore_checkbox)
            setView(layout)
            this.setPositiveButton(context!!.getString(R.string.dialog_clip_restore_yes)) { _, _ ->
                if (mCallback != null) {
                    // removeBackupAfterRestore is the checkbox state at the moment the button is pressed.
                    mCallback!!.onClipRestore(checkBox.isChecked)
                }
            }
            this.setNegativeButton(context.getString(R.string.dialog_clip_restore_no)) { _, _ ->
                if (mCallback != null) {
                    mCallback!!.onCancelStartRestore()
                }
            }
        }
    }

    companion object {
        private const val DIALOG_TAG = "ClipRestoreDialog"
        private const val OPTIONAL_MESSAGE = "optional_message"

        @JvmStatic
        fun startFragment(manager: FragmentManager?, message: String?) {
            val bundle = Bundle()
            // Without a message the bundle stays empty, which onCreateDialog reads as no optional
            // text; a null manager means nothing is shown.
            if (message != null) {
                bundle.putString(OPTIONAL_MESSAGE, message)
            }
            val dialog = ClipRestoreDialog()
            dialog.arguments = bundle
            if (manager != null) {
                dialog.show(manager, DIALOG_TAG)
            }
        }
    }
}
