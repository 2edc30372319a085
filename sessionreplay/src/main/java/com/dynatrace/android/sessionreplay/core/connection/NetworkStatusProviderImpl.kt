/*
 * Holds the current network status behind synchronized accessors and assumes an unmetered
 * connection until something sets another value.
 */
package com.dynatrace.android.sessionreplay.core.connection

internal class NetworkStatusProviderImpl(initializedNetworkStatus: NetworkStatus = NetworkStatus.UNMETERED_CONNECTION) :
    NetworkStatusProvider {
    @get:Synchronized
    @set:Synchronized
    override var networkStatus: NetworkStatus = initializedNetworkStatus
}
