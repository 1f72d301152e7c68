/*
 * Signs the user in with Google and builds a Drive client for the app folder scope, reporting the
 * outcome through a DriveListener. Callers call prepare with an Activity. If no client is ready,
 * it reuses a cached account that already holds the email and app folder scopes, or else starts
 * the Google sign-in screen. In that case the Activity must pass its onActivityResult arguments to
 * handleOnActivityResult. isProgressing stays true from the start of a sign-in or logout until it
 * ends.
 */
package jp.talvolix.android.NewsReader.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive

class GoogleDriveClient(private val context: Context) {

    private var googleApiClient: GoogleApiClient? = null
    var drive: Drive? = null
        private set
    /**
     * Becomes true only if a listener was set when the client was built, and prepare checks it to
     * decide whether to sign in.
     */
    var isDriveClientReady = false
        private set
    var isProgressing = false
        private set

    interface DriveListener {
        fun onDriveClientPrepareFailed(showMessage: Boolean, message: String?, retry: Boolean)

        fun onDriveClientReady(drive: Drive, name: String?)

        fun onDriveClientCancelled()

        fun onDriveLogout(success: Boolean)
    }

    private var listener: DriveListener? = null

    fun setListener(listener: DriveListener?) {
        this.listener = listener
    }

    /**
     * Returns the last signed-in account only if it was granted both the email and the app folder
     * scopes. An account holding only email gives null, so signIn falls back to the sign-in
     * screen.
     */
    private val lastAccount: GoogleSignInAccount?
        get() {
            val requiredScopes = hashSetOf(
                Scope(Scopes.EMAIL),
                Scope(Scopes.DRIVE_APPFOLDER))

            val account = GoogleSignIn.getLastSignedInAccount(context)

            return if (account != null && account.grantedScopes.containsAll(requiredScopes)) {
                account
            } else {
                null
            }
        }

    private fun initializeDriveClient(signInAccount: GoogleSignInAccount) {
        val credential = GoogleAccountCredential.usingOAuth2(context, listOf(Scopes.DRIVE_APPFOLDER))
        credential.selectedAccount = signInAccount.account
        // The setting newsreader.drive.root points the Drive client at another server.
        this.drive = Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(), credential)
            .setRootUrl(System.getProperty("newsreader.drive.root", Drive.DEFAULT_ROOT_URL)).build()
        this.isProgressing = false
        if (listener != null) {
            this.isDriveClientReady = true
            // Posting to the main looper runs onDriveClientReady on the main thread after the
            // current call returns. On the cached-account path, prepare has therefore already
            // returned false by the time the callback runs.
            val handler = Handler(Looper.getMainLooper())
            handler.post { listener!!.onDriveClientReady(this.drive!!, signInAccount.displayName) }
        }
    }

    private fun signIn(activity: Activity) {
        this.isProgressing = true

        val account = this.lastAccount
        if (account != null) {
            initializeDriveClient(account)
        } else {
            val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Scope(Scopes.DRIVE_APPFOLDER))
                .build()

            val googleSignInClient = GoogleSignIn.getClient(context, signInOptions)
            activity.startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE_SIGN_IN)
        }
    }

    /**
     * Resets only the two flags and leaves drive as it is, so the next prepare runs sign-in again.
     */
    fun clear() {
        this.isDriveClientReady = false
        this.isProgressing = false
    }

    /**
     * Only REQUEST_CODE_SIGN_IN is handled here, and every other code, including
     * REQUEST_CODE_PLAY_SERVICE_UPDATE, is ignored.
     */
    fun handleOnActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        when (requestCode) {
            // サインイン処理
            REQUEST_CODE_SIGN_IN -> {
                // RESULT_CANCELED goes to onDriveClientCancelled, and any other non-OK code goes
                // to onDriveClientPrepareFailed with no message and no retry. With no listener,
                // only isProgressing is cleared.
                if (resultCode != Activity.RESULT_OK) {
                    Log.e(TAG, "Sign-in failed.")
                    this.isProgressing = false
                    if (listener != null) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            listener!!.onDriveClientCancelled()
                            return
                        }
                        listener!!.onDriveClientPrepareFailed(false, null, false)
                    }
                    return
                }

                // Even with RESULT_OK, resolving the account from the intent can fail, and that
                // failure is reported like a failed sign-in.
                GoogleSignIn.getSignedInAccountFromIntent(dataIntent)
                    .addOnSuccessListener { this.initializeDriveClient(it) }
                    .addOnFailureListener {
                        this.isProgressing = false
                        if (listener !== null) {
                            listener!!.onDriveClientPrepareFailed(false, null, false)
                        }
                    }
            }
        }
    }


    /**
     * Returns false for any status other than SUCCESS. The resolution dialog is shown only when
     * the service is missing, disabled or needs an update, and its result comes back under
     * REQUEST_CODE_PLAY_SERVICE_UPDATE.
     */
    fun isAvailableGooglePlayService(activity: Activity): Boolean {
        // Google Play Serviceのチェック
        var result = true
        val googleAPI = GoogleApiAvailability.getInstance()
        val resultCode = googleAPI.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_DISABLED || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                googleAPI.showErrorDialogFragment(activity, resultCode, REQUEST_CODE_PLAY_SERVICE_UPDATE)
            }
            result = false
        }
        return result
    }

    val isLogin: Boolean
        get() {
            return this.lastAccount != null
        }

    /**
     * Signs out of Google but leaves drive and isDriveClientReady unchanged.
     */
    fun logout() {

        isProgressing = true

        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        val googleSignInClient = GoogleSignIn.getClient(context, signInOptions)
        googleSignInClient.signOut()
            .addOnSuccessListener {
                this.isProgressing = false
                listener?.onDriveLogout(true)
            }
            .addOnFailureListener {
                this.isProgressing = false
                listener?.onDriveLogout(false)
            }
    }

    /**
     * True only once a client is ready. False means sign-in has started and its outcome will
     * arrive through the listener.
     */
    fun prepare(activity: Activity): Boolean {
        if (!isDriveClientReady) {
            // 未接続の場合は接続する
            this.signIn(activity)

            return false
        }
        return true
    }

    companion object {
        const val REQUEST_CODE_PLAY_SERVICE_UPDATE = 1001
        private const val REQUEST_CODE_SIGN_IN = 1000
        private const val TAG = "talvolix_clip_store"
    }

}
