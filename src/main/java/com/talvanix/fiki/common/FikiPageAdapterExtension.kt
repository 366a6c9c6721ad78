package com.talvanix.fiki.common

import android.graphics.Point

interface FikiPageAdapterExtension<T> {
    /**
     * The default bind stores only size and callback; presenter and initialValue are left to
     * implementers.
     */
    fun bind(fikiViewPresenter: FikiViewPresentationMarker?, size: Point?, initialValue: Any?, callback: ((T, Any?) -> Unit)?) {
        this.size = size
        this.callback = callback
    }

    var presenter: FikiViewPresentationMarker?
    var size: Point?
    var callback: ((T, Any?) -> Unit)?
}
