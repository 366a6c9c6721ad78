/*
 * A row holder that, after the base binding, sets the FontAwesome font on its disclosure TextView,
 * and on click passes its model and 0 to the callback.
 */
package com.talvanix.fiki.common.ui

import android.view.View
import android.widget.TextView

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.preferences.FikiViewHolder

class DisclosureViewHolder<T>(v: View) : FikiViewHolder<T>(v) {

    override var model: T? = null
    override lateinit var callback: (T, Any) -> Unit

    override fun bind(model: T, value: Any, callback: (T, Any) -> Unit) {
        super.bind(model, value, callback)
        // If the row has no view with this id, no font is set.
        itemView.findViewById<TextView>(R.id.disclosure)?.let {
            FikiApplication.fontUtility.setFontAwesome(it, itemView.context)
        }
    }

    override fun onViewClicked() {
        model?.let {
            callback(it, 0)
        }
    }
}
