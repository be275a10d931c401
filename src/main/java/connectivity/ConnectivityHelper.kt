package connectivity

import android.content.Context
import android.net.ConnectivityManager
import network.NetworkStateCallback

/** Tells its listener when the network comes and goes, and whether the device is online now. */
class ConnectivityHelper(context: Context) {

    interface Listener {
        fun onDesconectado(tipo: String?)
        fun onConectado(tipo: String?)
    }

    var listener: Listener? = null

    val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val networkCallback = NetworkStateCallback(this)

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
