/*
 * Shows the Finish page of the startup pager by inflating view_finish and sending taps on its
 * finish button to FinishViewPresenter.onComplete. The presenter reaches this view only through
 * bind, which keeps it only when it is a FinishViewPresenter. So bind with such a presenter must
 * come before the first tap.
 */
package com.talvanix.fiki.finish

import android.content.Context
import android.graphics.Point
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import com.talvanix.fiki.R
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewPresentationMarker

internal class FinishView : ConstraintLayout, FikiPageAdapterExtension  {
	
	override var callback: ((Any, Any) -> Unit)? = null
	override var presenter: FikiViewPresentationMarker? = null
	override var size: Point? = null
	
	/**
	 * Lateinit and read on every button tap, so a tap before a matching bind throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var viewPresenter: FinishViewPresenter
	
	override fun bind(fikiViewPresenter: FikiViewPresentationMarker?, size : Point?, initialValue: Any?, callback : ((Any, Any) -> Unit)?) {
		
		super.bind(fikiViewPresenter, size, initialValue, callback)
		
		// Any other presenter type is ignored and leaves the previous one in place.
		if (fikiViewPresenter != null && fikiViewPresenter is FinishViewPresenter) {
			viewPresenter = fikiViewPresenter
		}
	}
	
	constructor(context: Context) : super(context) {
		
		LayoutInflater.from(context).inflate(R.layout.view_finish, this)
		
		// The lambda reads viewPresenter at tap time, not at construction.
		findViewById<Button>(R.id.finishButton)?.setOnClickListener { viewPresenter.onComplete() }
	}
	
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		
		LayoutInflater.from(context).inflate(R.layout.view_finish, this)
		
		findViewById<Button>(R.id.finishButton)?.setOnClickListener { viewPresenter.onComplete() }
	}
	
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
		
		LayoutInflater.from(context).inflate(R.layout.view_finish, this)
		
		findViewById<Button>(R.id.finishButton)?.setOnClickListener { viewPresenter.onComplete() }
	}
}
