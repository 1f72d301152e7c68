/*
 * Reports whether the device has an active network, by asking ConnectivityManager for the
 * capabilities of the current network.
 */
package jp.talvolix.android.NewsReader

import android.content.Context
import android.net.ConnectivityManager

/**
 * ネットワークの接続状態を確認するクラス。
 */
object NetworkCheck {

	// ネットワークの接続状態を確認します
	fun isNetworkActive(context: Context?): Boolean {
		if (context == null) {
			return false
		}
		val service = context.getSystemService(Context.CONNECTIVITY_SERVICE)
			?: return false
		val connectivityManager = service as ConnectivityManager
		val activeNetwork = connectivityManager.activeNetwork
		val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
		// Only the presence of capabilities is tested, not whether they include internet access;
		// when no capabilities come back the result is false.
		return networkCapabilities != null
	}
}
