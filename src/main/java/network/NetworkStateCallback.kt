/*
 * Forwards each network gain or loss reported by ConnectivityManager to the ConnectivityHelper's
 * current listener, labelled by transport type. When no listener is set, both events are dropped.
 */
package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import connectivity.ConnectivityHelper

/** Hands network availability changes to the helper's listener, with the network's transport type. */
class NetworkStateCallback(private val helper: ConnectivityHelper) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        helper.listener?.onConectado(typeOf(network))
    }

    override fun onLost(network: Network) {
        helper.listener?.onDesconectado(typeOf(network))
    }

    private fun typeOf(network: Network): String? {
        // getNetworkCapabilities can return null for a network it no longer knows, and the label
        // is then null.
        val caps = helper.connectivityManager.getNetworkCapabilities(network) ?: return null
        // The first matching transport wins, so a network with both Wi-Fi and cellular is reported
        // as WIFI. Any other transport gives null.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> null
        }
    }
}
