/*
 * Holds presenter, size and callback state for page adapters; the default bind stores only the
 * size and callback it receives.
 */
package com.talvanix.fiki.common

import android.graphics.Point

interface FikiPageAdapterExtension {
    fun bind(fikiViewPresenter: FikiViewPresentationMarker?, size: Point?, initialValue: Any?, callback: ((Any, Any) -> Unit)?) {
        this.size = size
        this.callback = callback
    }

    var presenter: FikiViewPresentationMarker?
    var size: Point?
    var callback: ((Any, Any) -> Unit)?
}
