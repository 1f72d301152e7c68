package jp.talvolix.android.NewsReader.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import jp.talvolix.android.NewsReader.R
import jp.talvolix.android.NewsReader.util.VersionName

class AppInfoFragment : PreferenceFragmentCompat() {
    // コールバック
    private var mCallback: AppInfoFragmentCallback? = null

    /**
     * コールバックを設定する。
     * 本Fragmentをホストする側の Activity は AppInfoFragmentCallbackProvider を実装していなければならない。
     */
    override fun onAttach(context: Context) {
        // Throws ClassCastException unless the host activity implements
        // AppInfoFragmentCallbackProvider, so the host learns of a missing interface as soon as
        // this fragment is attached.
        super.onAttach(context)
        if (null == activity || activity !is AppInfoFragmentCallbackProvider) {
            throw ClassCastException(
                requireActivity().localClassName + " must implements "
                        + AppInfoFragmentCallbackProvider::class.java.simpleName
            )
        }
        val provider = activity as AppInfoFragmentCallbackProvider
        // appInfoFragmentCallback has a non-null type, so the !! on the next line cannot fail
        // here.
        mCallback = provider.appInfoFragmentCallback
        mCallback!!.onAttach(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The keys looked up below must exist in R.xml.fragment_app_info, or the !! lookups throw.
        addPreferencesFromResource(R.xml.fragment_app_info)

        // お問い合わせ
        val prefInquiry = findPreference<Preference>("preference_inquiry")
        // Returning false from the click handlers does not mark the click as handled, so the
        // preference's own default handling still runs after the browser is launched.
        prefInquiry!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> launchSupportPage(this, preference) }

        // バージョン
        val prefVersion = findPreference<PreferenceScreen>("preference_version")
        prefVersion!!.summary = VersionName.get(requireActivity())

        // マーケット
        val prefMarket = findPreference<Preference>("preference_market")
        prefMarket!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { preference -> launchMarketPage(this, preference) }
    }

    /**
     * 本 Fragment をホストする Activity が
     * 実装することを要求するインターフェイス。
     */
    interface AppInfoFragmentCallbackProvider {
        /**
         * @return 本 Fragment からのコールバックを受け取るインスタンス
         */
        val appInfoFragmentCallback: AppInfoFragmentCallback
    }

    /**
     * 本 Fragment から呼び出されるコールバックのインターフェイス。
     */
    interface AppInfoFragmentCallback {
        /**
         * 本 Fragment のアタッチ時に呼び出される。
         */
        fun onAttach(fragment: AppInfoFragment)
    }

    /**
     * [AppInfoFragment] のクラスメソッドを定義。
     */
    companion object {
        /**
         * お問い合わせリンクを開く。
         */
        private fun launchSupportPage(fragment: AppInfoFragment, preference: Preference): Boolean {
            // Opens the support URL from resources with ACTION_VIEW. startActivity throws
            // ActivityNotFoundException if no installed app can handle the URI.
            val uri = Uri.parse(fragment.getString(R.string.app_url_support))
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            fragment.startActivity(intent)
            return false
        }

        /**
         * ダウンロードリンクを開く。
         */
        private fun launchMarketPage(fragment: AppInfoFragment, preference: Preference): Boolean {
            // Same as launchSupportPage, but uses the app_url_market URL.
            val uri = Uri.parse(fragment.getString(R.string.app_url_market))
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            fragment.startActivity(intent)
            return false
        }
    }
}
