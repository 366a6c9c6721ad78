/*
 * Shows the help list. Each constructor inflates view_help, sets up its RecyclerView as a vertical
 * list and attaches a HelpBinding whose row taps are passed on to this view's callback property.
 * The three constructors do the same setup and differ only in what they pass to ConstraintLayout.
 * bind keeps the presenter only when it is a HelpViewPresenter.
 */
package com.talvanix.fiki.help

import android.content.Context
import android.graphics.Point
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import com.talvanix.fiki.R
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewPresentationMarker

internal class HelpView : ConstraintLayout, FikiPageAdapterExtension {
	
	override var callback: ((Any, Any) -> Unit)? = null
	override var presenter: FikiViewPresentationMarker? = null
	override var size: Point? = null
	
	/**
	 * Stays null until bind receives a HelpViewPresenter; any other presenter type leaves it
	 * unchanged.
	 */
	private var viewPresenter: HelpViewPresenter? = null
	
	override fun bind(
		fikiViewPresenter: FikiViewPresentationMarker?,
		size: Point?,
		initialValue: Any?,
		callback: ((Any, Any) -> Unit)?
	) {
		
		super.bind(fikiViewPresenter, size, initialValue, callback)

		if (fikiViewPresenter != null && fikiViewPresenter is HelpViewPresenter) {
			viewPresenter = fikiViewPresenter
		}
		
	}
	
	constructor(context: Context) : super(context) {
		
		LayoutInflater.from(context).inflate(R.layout.view_help, this)
		
		// Nullable: when the layout has no recycler_view, every setup step below is skipped.
		val recyclerView: RecyclerView? =
			findViewById(R.id.recycler_view)
		
		val layoutManager =
			LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		
		recyclerView?.layoutManager = layoutManager
		// Tells RecyclerView that its own size does not depend on adapter contents, so item
		// changes skip a relayout.
		recyclerView?.setHasFixedSize(true)
		recyclerView?.setItemViewCacheSize(20)
		recyclerView?.isDrawingCacheEnabled = true
		// Nested scrolling is off so the list does not hand scroll events to a scrolling parent.
		recyclerView?.isNestedScrollingEnabled = false
		
		// The lambda reads callback when a row is tapped, so a callback assigned after
		// construction still receives taps; while it is null, taps are dropped.
		val adapter = HelpBinding(context, callback = { helpPageType, value ->
			callback?.invoke(helpPageType, value)
		})
		
		recyclerView?.adapter = adapter
	}
	
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		
		LayoutInflater.from(context).inflate(R.layout.view_help, this)
		
		val recyclerView: RecyclerView? =
			findViewById(R.id.recycler_view)
		
		val layoutManager =
			LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		
		recyclerView?.layoutManager = layoutManager
		recyclerView?.setHasFixedSize(true)
		recyclerView?.setItemViewCacheSize(20)
		recyclerView?.isDrawingCacheEnabled = true
		recyclerView?.isNestedScrollingEnabled = false
		
		val adapter = HelpBinding(context, callback = { helpPageType, value ->
			callback?.invoke(helpPageType, value)
		})
		
		recyclerView?.adapter = adapter
	}
	
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
		
		LayoutInflater.from(context).inflate(R.layout.view_help, this)
		
		val recyclerView: RecyclerView? =
			findViewById(R.id.recycler_view)
		
		val layoutManager =
			LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		
		recyclerView?.layoutManager = layoutManager
		recyclerView?.setHasFixedSize(true)
		recyclerView?.setItemViewCacheSize(20)
		recyclerView?.isDrawingCacheEnabled = true
		recyclerView?.isNestedScrollingEnabled = false
		
		val adapter = HelpBinding(context, callback = { helpPageType, value ->
			callback?.invoke(helpPageType, value)
		})
		
		recyclerView?.adapter = adapter
	}
}
