/*
 * Ignores the context and answers a settable value, SERVICE_MISSING by default, not the device's
 * state.
 */
package com.google.android.gms.common

import android.content.Context

/*
 * Stand-in for Google Play services' availability check (GoogleApiAvailability, ConnectionResult).
 * This machine has no Play services, so the check answers SERVICE_MISSING, as a device without them
 * would. Only a test sets [GoogleApiAvailability.availability], to take the Google Maps path.
 */

class ConnectionResult private constructor() {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}

class GoogleApiAvailability private constructor() {
    /** What [isGooglePlayServicesAvailable] answers; set by tests only. */
    var availability = ConnectionResult.SERVICE_MISSING

    @Suppress("UNUSED_PARAMETER")
    fun isGooglePlayServicesAvailable(context: Context): Int = availability

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
