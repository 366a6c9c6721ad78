/*
 * Base RecyclerView holder: bind runs the inherited default bind, then sends taps on the whole
 * item view to onViewClicked.
 */
package com.talvanix.fiki.preferences

import android.support.v7.widget.RecyclerView
import android.view.View

import com.talvanix.fiki.common.ui.FikiViewholding

abstract class FikiViewHolder<T>(v: View) : RecyclerView.ViewHolder(v), FikiViewholding<T> {
    override fun bind(model: T, value: Any, callback: (T, Any) -> Unit) {
        super.bind(model, value, callback)
        this.itemView.setOnClickListener { onViewClicked() }
    }

    abstract fun onViewClicked()
}
