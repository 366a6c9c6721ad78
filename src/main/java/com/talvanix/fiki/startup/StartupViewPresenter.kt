/*
 * Presenter for the Startup page, passing its five constructor callbacks unchanged to the base
 * class. The title and button settings are read from StartupPagerType.Startup on every access.
 * Both button callbacks are empty lambdas, so tapping either button has no effect on this page.
 */
package com.talvanix.fiki.startup

import com.talvanix.fiki.common.FontUtility

class StartupViewPresenter(
        fontUtility: FontUtility,
        enableCallback: () -> Unit,
        disableCallback: () -> Unit,
        onNextCallback: () -> Unit,
        onCompleteCallback: () -> Unit)
    : StartupViewAbstractPresenter(
        fontUtility = fontUtility,
        enableCallback = enableCallback,
        disableCallback = disableCallback,
        onNextCallback = onNextCallback,
        onCompleteCallback = onCompleteCallback)
{
    /**
     * These hooks start as null and are left for callers to assign; nothing in this class invokes
     * them.
     */
    override var onVisibleCallback: (() -> Unit)? = null
    override var onHiddenCallback: (() -> Unit)? = null
    override var onNoResultsFoundCallback: (() -> Unit)? = null
    override var onResultsFoundCallback: (() -> Unit)? = null
    override var onBindCallback: (() -> Unit)? = null

    override val title: Int
        get() = StartupPagerType.Startup.titleId

    override val visibilityOfLeftButton: Int
        get() = StartupPagerType.Startup.visibilityOfLeftButton

    override val titleIdOfLeftButton: Int?
        get() = StartupPagerType.Startup.titleIdOfLeftButton

    // The buttons do nothing on this page
    override val callbackForLeftButton : () -> Unit
        get() = {}

    override val visibilityOfRightButton: Int
        get() = StartupPagerType.Startup.visibilityOfRightButton

    override val titleIdOfRightButton: Int?
        get() = StartupPagerType.Startup.titleIdOfRightButton

    /**
     * Returns a new empty lambda on each read, matching the left button.
     */
    override val callbackForRightButton : () -> Unit
        get() = {}
}
