package net.dalrivik.posnative

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow

object Net {
    /**
     * Starts true, so collectors see online until start() takes its first reading.
     */
    val online = MutableStateFlow(true)
    private var registered = false

    fun hasInternet(cm: ConnectivityManager): Boolean {
        return try {
            val n = cm.activeNetwork ?: return false   // no active network: offline
            val c = cm.getNetworkCapabilities(n) ?: return false
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)  // default network advertises internet capability (no live reachability probe)
        } catch (e: Exception) {
            true   // can't tell -> assume online
        }
    }

    fun start(ctx: Context) {   // idempotent, only the first call registers
        if (registered) return
        // Set before the service lookup, so a missing ConnectivityManager or failed registration
        // is never retried.
        registered = true
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return
        online.value = hasInternet(cm)
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { online.value = true }
                // Re-reads the active network instead of assuming offline, since another network
                // may already be default.
                override fun onLost(network: Network) { online.value = hasInternet(cm) }
            })
        } catch (e: Exception) { /* registration failed -> keep current value */ }
    }
}
