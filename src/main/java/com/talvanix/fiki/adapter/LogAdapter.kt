package com.talvanix.fiki.adapter

import android.util.Log

/**
 * Writes the app's log through android.util.Log under one tag.
 */
class LogAdapter : LogAdaptation {

    override fun v(message: String) { Log.v(TAG, message) }

    override fun d(message: String) { Log.d(TAG, message) }

    override fun i(message: String) { Log.i(TAG, message) }

    override fun w(message: String) { Log.w(TAG, message) }

    override fun e(message: String) { Log.e(TAG, message) }

    companion object {
        private const val TAG = "Fiki"
    }
}
