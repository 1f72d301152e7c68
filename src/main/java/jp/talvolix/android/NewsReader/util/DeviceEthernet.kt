/*
 * Classifies the active network from its ConnectivityManager capabilities as none, Wi-Fi, or
 * anything else, which counts as LTE_3G. networkOk is the only public check and is true for either
 * connected type.
 */
package jp.talvolix.android.NewsReader.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object DeviceEthernet {
    const val NO_NETWORK = 0
    const val WIFI = 1
    const val LTE_3G = 2

    @SuppressLint("MissingPermission")
    private fun getStatus(context: Context): Int {
        val cm: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the capabilities come back null, which is treated as NO_NETWORK.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        return when {
            capabilities == null ->
                NO_NETWORK
            // Any non-Wi-Fi transport, such as cellular or ethernet, falls to LTE_3G.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                WIFI
            else ->
                LTE_3G
        }
    }

    fun networkOk(context: Context): Boolean {
        return getStatus(context) != NO_NETWORK
    }
}
