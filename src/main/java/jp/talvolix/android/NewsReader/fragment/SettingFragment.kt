/*
 * Builds a settings screen from the fragment_settings preference XML and wires four preference
 * rows to actions: a notify dialog, the channel-sort activity, a text-size dialog and the system
 * app-details screen. The host activity must implement SettingFragmentCallbackProvider. onAttach
 * fetches the callback from it and passes this fragment to the callback. The sort and text-size
 * handlers later report through that same callback. Every click handler returns false, so the
 * click is not reported as consumed.
 */
package jp.talvolix.android.NewsReader.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import jp.talvolix.android.NewsReader.ChannelSortActivity
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.dialog.NotifyDialog
import jp.talvolix.android.NewsReader.dialog.TextSizeDialog

class SettingFragment : PreferenceFragmentCompat() {

    /**
     * Contract the host activity must meet; onAttach throws ClassCastException when the activity
     * does not implement it.
     */
    interface SettingFragmentCallbackProvider {
        fun getSettingFragmentCallback(): SettingFragmentCallback
    }

    interface SettingFragmentCallback {

        fun onAttach(fragment: SettingFragment)

        fun onChangeTextSize()

        fun onChannelSort()
    }

    /**
     * Set in onAttach and dereferenced with !! by openChannelSort and showTextSizeDialog, so those
     * handlers depend on onAttach having run first.
     */
    private var mCallback: SettingFragmentCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity !is SettingFragmentCallbackProvider) {
            throw ClassCastException(requireActivity().localClassName + " must implements " + SettingFragmentCallbackProvider::class.java.simpleName)
        }
        val provider = activity as SettingFragmentCallbackProvider
        mCallback = provider.getSettingFragmentCallback()
        // The callback learns which fragment attached before any preference can be clicked.
        mCallback!!.onAttach(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.fragment_settings)

        // The three !! lookups require these keys to exist in fragment_settings; the app-info row
        // uses ?. instead, so if that key is absent the row simply gets no listener.
        findPreference<Preference>("preference_notify")!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> showNotifyDialog(this, preference) }

        findPreference<Preference>("preference_sort")!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> openChannelSort(this, preference) }

        findPreference<Preference>("preference_textsize")!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> showTextSizeDialog(this, preference) }

        findPreference<Preference>("preference_app_info")?.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> openAppSettings(this, preference) }
    }

    companion object {
        private fun openChannelSort(fragment:SettingFragment, preference: Preference): Boolean {
            val intent = Intent()
            intent.setClass(fragment.requireActivity(), ChannelSortActivity::class.java)
            fragment.startActivity(intent)
            // The callback fires right after startActivity is called, in the same click, not when
            // the sort screen is closed.
            fragment.mCallback!!.onChannelSort()
            return false
        }

        private fun showTextSizeDialog(fragment:SettingFragment,preference: Preference):Boolean{
            val dialog = TextSizeDialog(fragment.requireActivity())
            dialog.getDialog().show();
            // Likewise called in the same click, directly after show(), rather than once a size
            // has been chosen.
            fragment.mCallback!!.onChangeTextSize()
            return false
        }

        private fun showNotifyDialog(fragment:SettingFragment, preference: Preference): Boolean {
            val dialog = NotifyDialog(fragment.requireActivity())
            dialog.getDialog().show()
            return false
        }

        private fun openAppSettings(fragment:SettingFragment,preference: Preference): Boolean {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // ACTION_APPLICATION_DETAILS_SETTINGS reads a package: URI from the intent data to
            // choose which app's details page to open.
            val uri = Uri.parse("package:jp.talvolix.android.NewsReader")
            intent.data = uri
            fragment.startActivity(intent)
            return false
        }
    }
}
