/*
 * Row holder whose click passes its bound model and 0 to the callback, and ignores clicks while no
 * model is bound.
 */
package com.talvanix.fiki.map

import android.view.View

import com.talvanix.fiki.preferences.FikiViewHolder

class FikiPersonInProximityViewHolder<T>(v: View) : FikiViewHolder<T>(v) {
    override var model: T? = null
    override lateinit var callback: (T, Any) -> Unit

    override fun onViewClicked() {
        model?.let { callback(it, 0) }
    }
}
