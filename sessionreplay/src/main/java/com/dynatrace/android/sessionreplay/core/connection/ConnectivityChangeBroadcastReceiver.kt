/*
 * Updates the shared network status provider each time a connectivity broadcast arrives. It reads
 * the active network from the system connectivity service.
 */
package com.dynatrace.android.sessionreplay.core.connection

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager

internal class ConnectivityChangeBroadcastReceiver(
    private val networkStatusProvider: NetworkStatusProvider
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val packageManager = context.packageManager
        // If ACCESS_NETWORK_STATE is not granted, the receiver does nothing and the provider keeps
        // its previous status.
        if (packageManager.checkPermission(
                Manifest.permission.ACCESS_NETWORK_STATE,
                context.packageName
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // A null active network counts as disconnected, so getNetworkStatus returns
            // NO_CONNECTION whatever the metered flag says.
            val isConnected = activeNetworkInfo?.isConnected ?: false
            val isConnectionMetered = connectivityManager.isActiveNetworkMetered
            networkStatusProvider.networkStatus =
                NetworkStatus.getNetworkStatus(
                    isConnected,
                    isConnectionMetered
                )
        }
    }
}
