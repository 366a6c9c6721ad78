/*
 * A row holder whose click passes its bound model and 0 to the callback; a row with no model
 * ignores clicks.
 */
package com.talvanix.fiki.common.ui

import android.view.View

import com.talvanix.fiki.preferences.FikiViewHolder

class ButtonViewHolder<T>(v: View) : FikiViewHolder<T>(v) {

    override var model: T? = null
    override lateinit var callback: (T, Any) -> Unit

    override fun onViewClicked() {
        model?.let {
            callback(it, 0)
        }
    }
}
