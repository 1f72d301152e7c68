/*
 * Runs the screen for backing up clips to Google Drive, restoring them, removing the backup and
 * logging out of Drive. Buttons in ClipStoreFragment call the onStart methods. Each one stops if
 * the drive client is busy or Play services are missing, records its operation in startEvent, and
 * asks the client to prepare. If prepare returns false, the method shows progress and returns, and
 * onDriveClientReady re-enters the method that startEvent names. ClipBackup reports through the
 * BackupListener callbacks, which hide progress and show the outcome. The loggedOut flag goes back
 * to the caller when the screen closes.
 */
package jp.talvolix.android.NewsReader

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import jp.talvolix.android.NewsReader.dialog.ClipRestoreDialog
import jp.talvolix.android.NewsReader.fragment.ClipStoreFragment
import jp.talvolix.android.NewsReader.provider.ClipHelper
import jp.talvolix.android.NewsReader.util.AnimationUtil
import jp.talvolix.android.NewsReader.util.ClipBackup
import jp.talvolix.android.NewsReader.util.ClipBackup.BackupEvent
import jp.talvolix.android.NewsReader.util.ClipBackup.ClipMetadataListener
import jp.talvolix.android.NewsReader.util.ColorCode
import jp.talvolix.android.NewsReader.util.GoogleDriveClient
import jp.talvolix.android.NewsReader.util.PauseHandler
import jp.talvolix.android.NewsReader.view.BaseActivity

class ClipStoreActivity : BaseActivity(),
    ClipStoreFragment.ClipStorePreferenceListener,
    ClipRestoreDialog.ClipRestoreListener,
    GoogleDriveClient.DriveListener,
    ClipBackup.BackupListener {
    /**
     * Created in onCreate; the other methods dereference it with !! and so rely on onCreate having
     * run first.
     */
    private var driveClient: GoogleDriveClient? = null
    /**
     * Becomes true only after a successful logout in onDriveLogout; finishWithResult returns it
     * under ParamKeyLoggedOut.
     */
    private var loggedOut = false
    /**
     * Stays null until onDriveClientReady builds it from the ready Drive service; the operation
     * paths reach it only after prepare has returned true.
     */
    private var backup: ClipBackup? = null
    /**
     * Names the operation to resume when the drive client becomes ready; IDLE means only hide
     * progress, and null means do nothing.
     */
    private var startEvent: BackupEvent? = BackupEvent.IDLE
    /**
     * Tied to the lifecycle by onResume, onPause and onDestroy, so work posted through pausePost
     * follows the activity's resumed state.
     */
    val pauseHandler = PauseHandler()

    // MARK: - life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clip_store)

        setSupportActionBar(findViewById(R.id.activity_setting_tool_bar))
        val bar = supportActionBar!!
        bar.setDisplayHomeAsUpEnabled(true)
        bar.setHomeButtonEnabled(true)
        bar.setTitle(getString(R.string.drawer_first_clip))

        // The base color set is applied to both the status bar and the toolbar background.
        val colorCode = ColorCode.BASE
        window.statusBarColor = Color.parseColor(colorCode.statusColor)
        supportActionBar!!.setBackgroundDrawable(
            ColorDrawable(Color.parseColor(colorCode.toolbarColor))
        )

        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // The fragment is placed in activity_setting_layout; the Drive callbacks later look it up
        // by that same id to update the account name.
        transaction.replace(R.id.activity_setting_layout, ClipStoreFragment())
        transaction.commit()

        driveClient = GoogleDriveClient(this)
        // The activity registers itself before any prepare call, so every Drive callback reaches
        // this class.
        driveClient!!.setListener(this)

        // check google play services
        if (!driveClient!!.isAvailableGooglePlayService(this)) {
            // fail
            return
        }

        // An already signed-in user is prepared with IDLE, so the ready callback fills in the
        // account name, builds backup and hides the progress shown here; the result of prepare is
        // ignored on this path.
        if (driveClient!!.isLogin) {
            startEvent = BackupEvent.IDLE
            driveClient!!.prepare(this)

            showProgress()
        }
    }

    public override fun onResume() {
        super.onResume()

        pauseHandler.resume()
    }

    public override fun onPause() {
        super.onPause()

        pauseHandler.pause()
    }

    public override fun onDestroy() {
        super.onDestroy()
        pauseHandler.destroy()

        // The listeners are detached so that results arriving after destruction do not call into
        // this activity.
        if (driveClient != null) {
            driveClient!!.setListener(null)
        }

        if (backup != null) {
            backup!!.setListener(null)
        }
    }

    public override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every activity result is forwarded to the drive client, whatever its request code.
        if (driveClient != null) {
            driveClient!!.handleOnActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is routed through finishWithResult so the caller still receives the loggedOut
        // extra.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult()
            return false
        }

        return super.onKeyDown(keyCode, event)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finishWithResult()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // MARK: - ClipStoreFragment.ClipStorePreferenceListener

    override fun onStartClipBackup() {
        // start clip backup
        if (driveClient!!.isProgressing) return

        // check google play services
        if (!driveClient!!.isAvailableGooglePlayService(this)) return

        // startEvent is set before prepare so that a deferred ready callback replays the backup
        // rather than another operation.
        startEvent = BackupEvent.BACKUP
        if (!driveClient!!.prepare(this)) {
            showProgress()
            return
        }

        // check clip items
        val clips = ClipHelper.findClip(this)

        // Both a null and an empty list end here. Progress is hidden because a replay from
        // onDriveClientReady may still be showing it.
        if (clips == null || clips.size == 0) {
            hideProgress()
            showMessageClipStoreOperation(R.string.clip_not_exist_items, false)
            return
        }

        val message = getString(R.string.dialog_clip_store_confirm1) +
                "\n\n" +
                getString(R.string.dialog_clip_store_confirm3) +
                "\n\n" +
                getString(R.string.dialog_clip_store_confirm2)

        // No and cancel both hide progress; Yes shows it and starts createBackup, whose result
        // arrives in onBackupCompleted.
        AlertDialog.Builder(this)
            .setTitle(R.string.activity_setting_bkup_title)
            .setMessage(message)
            .setNegativeButton(getString(R.string.dialog_clip_store_no)) {
                    _, _ ->
                hideProgress()
            }
            .setOnCancelListener { hideProgress() }
            .setPositiveButton(getString(R.string.dialog_clip_store_yes)) {
                    _, _ ->
                showProgress()
                backup!!.createBackup()
            }
            .show()
    }

    override fun onStartClipRestore() {
        // start clip restore
        if (driveClient!!.isProgressing) return

        // check google play services
        if (!driveClient!!.isAvailableGooglePlayService(this)) return

        startEvent = BackupEvent.RESTORE
        if (!driveClient!!.prepare(this)) {
            showProgress()
            return
        }

        // The metadata lookup decides whether a backup exists; a missing one goes to
        // onBackupNotFound, which hides progress and shows an error dialog.
        backup!!.findMetadataInfo(object : ClipMetadataListener {
            public override fun onMetadataResult(found: Boolean, metaFile: File?) {
                if (!found) {
                    onBackupNotFound()
                    return
                }

                // A file without a modified time gives a null message to the restore dialog
                // instead of a date line.
                val message = if (metaFile != null && metaFile.modifiedTime != null) {
                    ClipBackup.dateMessageFromFile(this@ClipStoreActivity, metaFile)
                } else {
                    null
                }

                // The dialog fragment is posted through pauseHandler so it is added only while the
                // activity is resumed. Its answer comes back through onCancelStartRestore or
                // onClipRestore.
                pauseHandler.pausePost {
                    ClipRestoreDialog.startFragment(supportFragmentManager, message)
                }
            }
        })
    }

    public override fun onStartDriveLogout() {
        if (driveClient!!.isProgressing) return

        // check google play services
        if (!driveClient!!.isAvailableGooglePlayService(this)) return

        // Logout does not touch startEvent or progress; its outcome arrives in onDriveLogout.
        AlertDialog.Builder(this)
            .setMessage(R.string.clip_drive_logout_confirm)
            .setPositiveButton(R.string.clip_drive_logout_yes) {
                    _, _ ->
                driveClient!!.logout()
            }
            .setNegativeButton(R.string.clip_drive_logout_cancel, null)
            .show()
    }

    public override fun onStartRemoveClipBackup() {
        // remove backup file
        if (driveClient!!.isProgressing) return

        // check google play services
        if (!driveClient!!.isAvailableGooglePlayService(this)) return

        startEvent = BackupEvent.REMOVE_BACKUP
        if (!driveClient!!.prepare(this)) {
            showProgress()
            return
        }

        backup!!.findMetadataInfo(object : ClipMetadataListener {
            public override fun onMetadataResult(found: Boolean, metaFile: File?) {
                if (!found) {
                    onBackupNotFound()
                    return
                }

                // The confirmation joins the prompt and the backup's date text, taken from the
                // metadata file.
                val message = getString(R.string.dialog_rm_bkup_confirm) +
                        "\n" +
                        ClipBackup.dateMessageFromFile(this@ClipStoreActivity, metaFile)

                // Yes shows progress and calls removeBackup, reported in onBackupRemoved; No and
                // cancel only hide progress.
                AlertDialog.Builder(this@ClipStoreActivity)
                    .setTitle(R.string.activity_setting_rm_bkup_title)
                    .setMessage(message)
                    .setNegativeButton(getString(R.string.dialog_rm_bkup_no)) {
                            _, _ ->
                        hideProgress()
                    }
                    .setOnCancelListener { hideProgress() }
                    .setPositiveButton(getString(R.string.dialog_rm_bkup_yes)) {
                            _, _ ->
                        showProgress()
                        backup!!.removeBackup()
                    }
                    .show()
            }
        })
    }

    // MARK: - ClipRestoreDialog.ClipRestoreListener

    override fun onCancelStartRestore() {
        hideProgress()
    }

    /**
     * The user's choice to delete the backup after restoring is passed through unchanged; the
     * result arrives in onBackupRetrieved.
     */
    override fun onClipRestore(removeBackupAfterRestore: Boolean) {
        showProgress()
        backup!!.retrieveBackup(removeBackupAfterRestore)
    }

    // MARK: - DriveListener

    override fun onDriveClientCancelled() {
        hideProgress()
    }

    override fun onDriveClientPrepareFailed(
        newAccount: Boolean, 
        account: String?,
        rateExceed: Boolean
    ) {
        hideProgress()

        var message: Int

        // With rateExceed false, startEvent decides the message: RESTORE gives
        // clip_loading_failure. IDLE or null falls to the rate-exceeded text, the same text used
        // when rateExceed is true.
        if (!rateExceed) {
            // Even on failure, a new account with a known name is shown in the fragment.
            if (newAccount && account != null) {
                val fragment = supportFragmentManager.findFragmentById(
                    R.id.activity_setting_layout
                ) as ClipStoreFragment?

                if (fragment != null) {
                    fragment.assignAccountGoogleDrive(account)
                }
            }

            message =
                when (startEvent) {
                    BackupEvent.BACKUP -> R.string.clip_storing_failure
                    BackupEvent.RESTORE -> R.string.clip_loading_failure
                    BackupEvent.REMOVE_BACKUP -> R.string.clip_rm_bkup_failure
                    else -> R.string.clip_loading_failure_rate_exceeded
                }
        } else {
            message = R.string.clip_loading_failure_rate_exceeded
        }

        showMessageClipStoreOperation(message, false)
    }

    /**
     * Each time the client is ready, the account name is refreshed and a new ClipBackup replaces
     * any earlier one before the pending operation is replayed.
     */
    override fun onDriveClientReady(drive: Drive, account: String?) {
        // assign account name
        val fragment = supportFragmentManager.findFragmentById(
            R.id.activity_setting_layout
        ) as ClipStoreFragment?
        if (fragment != null) {
            fragment.assignAccountGoogleDrive(account)
        }

        backup = ClipBackup(this, drive)
        backup!!.setListener(this)

        // Re-entering an onStart method now passes prepare and goes on to its dialog; a null
        // startEvent leaves the progress view as it is.
        when(startEvent) {
            BackupEvent.BACKUP -> onStartClipBackup()
            BackupEvent.RESTORE -> onStartClipRestore()
            BackupEvent.REMOVE_BACKUP -> onStartRemoveClipBackup()
            BackupEvent.IDLE -> hideProgress()
            null -> {}
        }
    }

    override fun onDriveLogout(success: Boolean) {
        if (success) {
            // remove drive account name
            val fragment = supportFragmentManager.findFragmentById(R.id.activity_setting_layout) as ClipStoreFragment?
            if (fragment != null) {
                fragment.assignAccountGoogleDrive(null)
            }

            // The client is cleared and loggedOut is set so the caller learns of the logout when
            // this screen closes.
            driveClient!!.clear()
            loggedOut = true
        } else {
            // fail
            showMessageClipStoreOperation(R.string.clip_drive_logout_failed, false)
        }
    }

    // MARK: - ClipBackup.BackupListener

    override fun onBackupRetrieved(success: Boolean, originalCount: Int, importedCount: Int) {
        hideProgress()

        // The failure text stays in place unless success is true.
        var message = getString(R.string.clip_loading_failure)

        if (success) {
            // The format takes total, importedCount, originalCount in that order. For example,
            // originalCount 5 and importedCount 2 give total 7.
            val total = originalCount + importedCount

            val format = getString(R.string.activity_setting_clip_restore_format)
            message = String.format(format, total, importedCount, originalCount)
        }

        // The result goes to a dialog even on success, because result is passed as false.
        showMessageClipStoreOperation(message, false)
    }

    override fun onBackupCompleted(success: Boolean) {
        hideProgress()

        val message = if (success) {
            R.string.activity_setting_clip_store_complete
        } else {
            R.string.clip_storing_failure
        }

        // Success goes to a snackbar and failure to a dialog, since success is also the result
        // flag.
        showMessageClipStoreOperation(message, success)
    }

    override fun onBackupRemoved(success: Boolean) {
        hideProgress()

        val message = if (success) {
            R.string.activity_setting_clip_rm_bkup_complete
        } else {
            R.string.clip_rm_bkup_failure
        }

        showMessageClipStoreOperation(message, success)
    }

    override fun onBackupNotFound() {
        hideProgress()
        showMessageClipStoreOperation(R.string.activity_setting_clip_not_found, false)
    }

    // MARK: - common

    private fun finishWithResult() {
        // RESULT_OK is sent on every exit; the caller tells a logout apart only through the
        // boolean extra.
        val bundle = Bundle()
        bundle.putBoolean(ParamKeyLoggedOut, loggedOut)

        val intent = Intent()
        intent.putExtras(bundle)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun showProgress() {
        // The progress view is faded in and, by hideProgress, out again, so repeated calls just
        // set its last visible state.
        val root = findViewById<View>(R.id.activity_clip_store_progress)
        AnimationUtil.fadeIn(this, root, null)
    }

    private fun hideProgress() {
        val root = findViewById<View>(R.id.activity_clip_store_progress)
        AnimationUtil.fadeOut(this, root, null)
    }

    private fun showMessageClipStoreOperation(messageId: Int, 
                                               result: Boolean)
    {
        showMessageClipStoreOperation(getString(messageId), result)
    }

    /**
     * A true result shows a long Snackbar on the main layout; false shows a dialog with only a
     * close button, which the user must dismiss.
     */
    private fun showMessageClipStoreOperation(message: String, result: Boolean) {
        if (result) {
            val root = findViewById<View>(R.id.activity_clip_store_main)
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
        } else {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_clip_failure_close, null)
                .show()
        }
    }


    companion object {
        /**
         * This is the extra key under which finishWithResult stores loggedOut for the launching
         * activity.
         */
        const val ParamKeyLoggedOut = "param_logged_out"
        const val REQUEST_CODE = 1801

        /**
         * The activity is launched for a result with REQUEST_CODE, so the caller can read the
         * loggedOut extra from the returned intent.
         */
        @JvmStatic
        fun startActivity(activity: Activity) {
            val intent = Intent()
            intent.setClass(activity, ClipStoreActivity::class.java)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
