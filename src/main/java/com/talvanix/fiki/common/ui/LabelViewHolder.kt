/*
 * Row holder for a non-interactive label whose clicks are ignored.
 */
package com.talvanix.fiki.common.ui

import android.view.View
import com.talvanix.fiki.preferences.FikiViewHolder

class LabelViewHolder<T>(v: View): FikiViewHolder<T>(v) {
    override var model: T? = null
    override lateinit var callback: (model: T, newValue: Any) -> Unit

    override fun onViewClicked() {
        // do nothing
    }
}
