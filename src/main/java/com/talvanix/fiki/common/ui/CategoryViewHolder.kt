/*
 * A row holder that keeps a model and callback but does nothing when clicked.
 */
package com.talvanix.fiki.common.ui

import android.view.View

import com.talvanix.fiki.preferences.FikiViewHolder

class CategoryViewHolder<T>(v: View) : FikiViewHolder<T>(v) {

    override var model: T? = null
    override lateinit var callback: (T, Any) -> Unit

    override fun onViewClicked() {}
}
