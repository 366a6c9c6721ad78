/*
 * Holds one list row that shows a FikiMessage and passes clicks on that row to a callback.
 */
package com.talvanix.fiki.chat

import android.view.View

import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.preferences.FikiViewHolder

class ChatViewHolder(view: View): FikiViewHolder<FikiMessage>(view) {

    override var model: FikiMessage? = null
    override lateinit var callback: (FikiMessage, Any) -> Unit

    override fun onViewClicked() {
        // Clicks arrive before a model is bound are ignored, so the callback only sees a real
        // message.
        model?.let {
            callback.invoke(it, 0)
        }
    }

}
