/*
 * Animates a view's layout height between the given measured height and zero, flipping direction
 * on each toggle call.
 */
package com.talvanix.fiki.common.ui

import android.animation.ValueAnimator
import android.view.View

class CollapseAnimator(private val view: View?, private val measuredHeight: Int) {

    private var from: Int = 0
    private var to: Int = 0
    private var collapse: Boolean = true
    private var animator: ValueAnimator? = null
    private var duration: Long = 300

    val isCollapsing: Boolean
        get() = collapse

    /**
     * The first call collapses from measuredHeight to 0 and the next expands back, so isCollapsing
     * tells whether the next call will collapse.
     */
    fun toggle() {
        if (collapse) {
            from = measuredHeight
            to = 0
            collapse = false
        } else {
            from = 0
            to = measuredHeight
            collapse = true
        }
        animator = ValueAnimator.ofInt(from, to)
        animator?.addUpdateListener {
            val layoutParams = view?.layoutParams
            val value = it?.animatedValue as Int
            layoutParams?.height = value
            // Reassigning layoutParams makes the view lay out again with this frame's height.
            view?.layoutParams = layoutParams
        }
        animator?.duration = duration
        animator?.start()
    }
}
