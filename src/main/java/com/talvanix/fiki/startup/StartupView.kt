/*
 * Serves as the startup page view. It inflates view_startup into itself on construction, and when
 * the pager adapter binds it, it keeps the given presenter after running the interface's own bind.
 */
package com.talvanix.fiki.startup

import android.content.Context
import android.graphics.Point
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater

import com.talvanix.fiki.R
import com.talvanix.fiki.common.FikiPageAdapterExtension
import com.talvanix.fiki.common.FikiViewPresentationMarker

class StartupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), FikiPageAdapterExtension {

    override var presenter : FikiViewPresentationMarker? = null

    override var size: Point? = null

    override var callback: ((Any, Any) -> Unit)? = null

    override fun bind(fikiViewPresenter: FikiViewPresentationMarker?, size: Point?, initialValue: Any?, callback: ((Any, Any) -> Unit)?) {
        super.bind(fikiViewPresenter, size, initialValue, callback)
        presenter = fikiViewPresenter
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_startup, this)
    }
}
