package com.mapbox.mapboxsdk

import android.content.Context

/**
 * Stand-in for the Mapbox Maps SDK 6 (com.mapbox.mapboxsdk): the served AAR draws through a native
 * renderer that cannot load here. Like its maps and annotations stand-ins, it keeps what the app
 * sets: here the access token that [getInstance] registers for the whole app.
 */
class Mapbox private constructor(val accessToken: String?) {
    companion object {
        @Volatile
        private var instance: Mapbox? = null

        /** Registers [accessToken]; a later call with another token replaces it. */
        @JvmStatic
        @Synchronized
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context, accessToken: String?): Mapbox {
            val current = instance
            // A new token gives a new instance here; the SDK keeps one instance and swaps its
            // token.
            if (current != null && current.accessToken == accessToken) return current
            return Mapbox(accessToken).also { instance = it }
        }
    }
}
