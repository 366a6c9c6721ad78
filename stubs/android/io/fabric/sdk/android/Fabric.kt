package io.fabric.sdk.android

import android.content.Context

/**
 * Stand-in for Fabric (not served), which starts crash-reporting kits such as Crashlytics. The first
 * [with] keeps the app context and the kits; later calls return that same Fabric, as the app starts
 * it from every splash screen.
 */
class Fabric private constructor(val context: Context, val kits: List<Kit>) {
    companion object {
        private var singleton: Fabric? = null

        /**
         * The kits are only kept here, while Fabric initializes each kit it is given.
         */
        @JvmStatic
        @Synchronized
        fun with(context: Context, vararg kits: Kit): Fabric =
            singleton ?: Fabric(context.applicationContext, kits.toList()).also { singleton = it }
    }
}

/** A part that [Fabric.with] starts. */
abstract class Kit
