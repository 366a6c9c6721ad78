package com.talvanix.fiki.common

/*
 *   Any view that will render using the Fiki library will be required to conform to this protocol
 */
interface FikiViewPresentationMarker {
    /**
     * Each hook is nullable, so a view may leave any of them unset.
     */
    var onBindCallback: (() -> Unit)?
    var onHiddenCallback: (() -> Unit)?
    var onNoResultsFoundCallback: (() -> Unit)?
    var onResultsFoundCallback: (() -> Unit)?
    var onVisibleCallback: (() -> Unit)?
}
