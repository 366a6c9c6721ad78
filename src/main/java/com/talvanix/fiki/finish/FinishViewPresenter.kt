/*
 * Configures the Finish page by reading its title and both buttons' visibility and label ids from
 * StartupPagerType.Finish. The five constructor callbacks are passed straight on to
 * StartupViewAbstractPresenter. Both button callbacks do nothing, so taps on those buttons have no
 * effect here.
 */
package com.talvanix.fiki.finish

import com.talvanix.fiki.common.FontUtility
import com.talvanix.fiki.startup.StartupPagerType
import com.talvanix.fiki.startup.StartupViewAbstractPresenter

internal class FinishViewPresenter (
	
	fontUtility: FontUtility,
	enableCallback: () -> Unit,
	disableCallback: () -> Unit,
	onNextCallback: () -> Unit,
	onCompleteCallback: () -> Unit
): StartupViewAbstractPresenter(fontUtility, enableCallback, disableCallback, onNextCallback, onCompleteCallback) {
	
	override val title: Int
		get() = StartupPagerType.Finish.titleId
	
	override val visibilityOfLeftButton: Int
		get() = StartupPagerType.Finish.visibilityOfLeftButton
	
	override val titleIdOfLeftButton: Int?
		get() = StartupPagerType.Finish.titleIdOfLeftButton
	
	/**
	 * Each read returns a new empty lambda.
	 */
	override val callbackForLeftButton: () -> Unit
		get() = {}
	
	override val visibilityOfRightButton: Int
		get() = StartupPagerType.Finish.visibilityOfRightButton
	
	override val titleIdOfRightButton: Int?
		get() = StartupPagerType.Finish.titleIdOfRightButton
	
	override val callbackForRightButton: () -> Unit
		get() = {}
	
	/**
	 * These event hooks start as null and are left for callers to assign.
	 */
	public override var onVisibleCallback: (() -> Unit)? = null
	public override var onHiddenCallback: (() -> Unit)? = null
	public override var onNoResultsFoundCallback: (() -> Unit)? = null
	public override var onResultsFoundCallback: (() -> Unit)? = null
	override var onBindCallback: (() -> Unit)? = null
}
