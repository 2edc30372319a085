/*
 * Exposes a NetworkStatus that implementations let callers both read and replace.
 */
package com.dynatrace.android.sessionreplay.core.connection

internal interface NetworkStatusProvider {
    var networkStatus: NetworkStatus
}
