/*
 * A view holder that, when clicked, passes its model and 0 to the callback, doing nothing while
 * the model is null.
 */
package com.talvanix.fiki.dashboard.messages

import android.view.View

import com.talvanix.fiki.preferences.FikiViewHolder

class MessageViewHolder<T>(v: View) : FikiViewHolder<T>(v) {
    override var model: T? = null
    override lateinit var callback: ((T, Any) -> Unit)

    override fun onViewClicked() {
        model?.let {
            callback(it, 0)
        }
    }
}
