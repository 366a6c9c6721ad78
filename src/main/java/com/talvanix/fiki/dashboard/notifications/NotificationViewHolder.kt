/*
 * On click, this passes the held model with a fixed 0 to callback, and does nothing while no model
 * is set.
 */
package com.talvanix.fiki.dashboard.notifications

import android.view.View

import com.talvanix.fiki.preferences.FikiViewHolder

class NotificationViewHolder<T>(v: View) : FikiViewHolder<T>(v) {
    override lateinit var callback: (T, Any) -> Unit
    override var model: T? = null
    override fun onViewClicked(): Unit {
        model?.let { callback.invoke(it, 0) }
    }
}
