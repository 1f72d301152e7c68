/*
 * Builds a preference screen whose four entries ask the host activity to back up the clip log,
 * restore it, delete the backup, or log out of Google Drive. Both onAttach overloads check that
 * the host implements ClipStorePreferenceListener and then store it as the callback. Each click
 * runs a companion helper that forwards the request to that callback and reports the click as
 * unhandled. The logout entry starts disabled. assignAccountGoogleDrive later enables it or clears
 * it, and it needs onCreatePreferences to have run first, or the !! fails.
 */
package jp.talvolix.android.NewsReader.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import jp.talvolix.android.NewsReader.R

class ClipStoreFragment : PreferenceFragmentCompat() {
    private var callback: ClipStorePreferenceListener? = null
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.fragment_clip_store)

        // クリップ・ログのバックアップ
        val prefClipBkup = findPreference<PreferenceScreen>("preference_clip_bkup")
        prefClipBkup!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> startClipBackup(this, preference) }

        // クリップ・ログの復元
        val prefClipRestore = findPreference<PreferenceScreen>("preference_clip_restore")
        prefClipRestore!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> startClipRestore(this, preference) }

        // クリップ・ログのバックアップの削除
        val prefClipRmBkup = findPreference<PreferenceScreen>("preference_clip_rm_bkup")
        prefClipRmBkup!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> startRemoveClipBackup(this, preference) }

        // Google Drive からログアウト
        val prefClipDriveLogout = findPreference<PreferenceScreen>(PrefKeyDriveLogout)
        // Stays disabled until assignAccountGoogleDrive receives a non-null user.
        prefClipDriveLogout!!.isEnabled = false
        prefClipDriveLogout.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> startDriveLogout(this, preference) }
    }

    /**
     * コールバックを設定する。
     * 本Fragmentをホストする側の Activity は ClipStorePreferenceListener を実装していなければならない。
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // If both overloads run for one attach, each run stores the same activity, so running it
        // again changes nothing.
        handleOnAttach(activity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        handleOnAttach(context)
    }

    private fun handleOnAttach(context: Context) {
        // Throws instead of attaching without a listener, so a host that lacks the interface fails
        // as soon as it is attached.
        if (null == getActivity() || getActivity() !is ClipStorePreferenceListener) {
            throw ClassCastException(
                (requireActivity().getLocalClassName() + " must implements "
                        + ClipStorePreferenceListener::class.java.getSimpleName())
            )
        }
        this.callback = getActivity() as ClipStorePreferenceListener?
    }

    /**
     * Google Driveアカウントの設定を画面に反映させる。
     *
     * @param user ユーザ名( アカウント名 )
     */
    fun assignAccountGoogleDrive(user: String?) {
        val prefDriveLogout = findPreference<PreferenceScreen>(PrefKeyDriveLogout)
        // A null user means no account is signed in, so the summary is cleared and logout cannot
        // be tapped.
        if (null == user) {
            prefDriveLogout!!.summary = null
            prefDriveLogout.isEnabled = false
        } else {
            val text = getString(R.string.clip_drive_login_user)
            // The resource text is used as a format pattern with the account name as its argument,
            // and the result is shown under the logout entry.
            val summary = String.format(text, user)
            prefDriveLogout!!.setSummary(summary)
            prefDriveLogout.setEnabled(true)
        }
    }

    /*
     *  本 Fragment から呼び出されるコールバックのインターフェイス。
     */
    interface ClipStorePreferenceListener {
        // バックアップ開始を要求
        fun onStartClipBackup()

        // リストア開始を要求
        fun onStartClipRestore()

        // バックアップ削除を要求
        fun onStartRemoveClipBackup()

        // GoogleDrive ログアウトを要求
        fun onStartDriveLogout()
    }

    companion object {
        /**
         * バックアップを要求する。
         */
        private fun startClipBackup(fragment: ClipStoreFragment, preference: Preference): Boolean {
            val callback = fragment.callback
            // If the callback has not been stored yet, the click does nothing.
            callback?.onStartClipBackup()
            // Returning false reports the click as unhandled, so the preference's own default
            // click handling still runs. The other three helpers work the same way.
            return false
        }

        /**
         * リストアを要求する。
         */
        private fun startClipRestore(fragment: ClipStoreFragment, preference: Preference): Boolean {
            val callback = fragment.callback
            callback?.onStartClipRestore()
            return false
        }

        /**
         * バックアップ削除を要求する。
         */
        private fun startRemoveClipBackup(
            fragment: ClipStoreFragment,
            preference: Preference
        ): Boolean {
            val callback = fragment.callback
            callback?.onStartRemoveClipBackup()
            return false
        }

        /**
         * GoogleDriveログアウトを要求する。
         */
        private fun startDriveLogout(fragment: ClipStoreFragment, preference: Preference): Boolean {
            val callback = fragment.callback
            callback?.onStartDriveLogout()
            return false
        }

        /**
         * Shared by onCreatePreferences and assignAccountGoogleDrive, so both find the same logout
         * entry.
         */
        private const val PrefKeyDriveLogout = "preference_clip_drive_logout" // Google Drive ログアウト
    }
}
