/*
 * Holds the bound model and, on a click, passes it with 0 to the callback; it does nothing while
 * no model is set.
 */
package com.talvanix.fiki.photos

import android.view.View

import com.talvanix.fiki.preferences.FikiViewHolder

class PhotoViewHolder<T>(v: View) : FikiViewHolder<T>(v) {
    //region FIELDS
    override lateinit var callback: (T, Any) -> Unit
    override var model: T? = null
    //endregion

    //region METHODS
    override fun onViewClicked() {
        model?.let { callback(it, 0) }
    }
    //endregion
}
