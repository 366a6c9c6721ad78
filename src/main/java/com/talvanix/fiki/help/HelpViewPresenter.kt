/*
 * Declares five nullable callbacks required by FikiViewPresentationMarker; each starts null, and
 * nothing in this class ever invokes them.
 */
package com.talvanix.fiki.help

import com.talvanix.fiki.common.FikiViewPresentationMarker

class HelpViewPresenter : FikiViewPresentationMarker {
    override var onVisibleCallback: (() -> Unit)? = null

    override var onHiddenCallback: (() -> Unit)? = null

    override var onNoResultsFoundCallback: (() -> Unit)? = null

    override var onResultsFoundCallback: (() -> Unit)? = null

    override var onBindCallback: (() -> Unit)? = null
}
