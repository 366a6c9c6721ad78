/*
 * Keeps the keys readable and uploads nothing, unlike Crashlytics, which reports them.
 */
package com.crashlytics.android

import io.fabric.sdk.android.Kit

/**
 * Stand-in for Crashlytics (not served), crash reporting started through Fabric.with. It sends
 * nothing: it keeps the keys the app sets, as a crash report would carry them, readable in [keys].
 */
class Crashlytics : Kit() {
    companion object {
        private val values = LinkedHashMap<String, Any?>()

        @JvmStatic
        val keys: Map<String, Any?>
            get() = synchronized(values) { values.toMap() }

        @JvmStatic
        fun setString(key: String, value: String?) {
            synchronized(values) { values[key] = value }
        }

        @JvmStatic
        fun setInt(key: String, value: Int) {
            synchronized(values) { values[key] = value }
        }
    }
}
