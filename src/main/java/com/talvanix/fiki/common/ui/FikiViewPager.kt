/*
 * Extends ViewPager with a flag that turns swipe paging off. When it is off, touch events are
 * neither intercepted nor consumed, so they pass through to the child pages and the parent views.
 */
package com.talvanix.fiki.common.ui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

@Suppress("ConvertSecondaryConstructorToPrimary")
class FikiViewPager : ViewPager, EnableViewPaging {
  /**
   * Swiping is on by default, so the pager behaves like a plain ViewPager until the flag is
   * cleared.
   */
  private var isSwipingEnabled = true

  override fun isSwipingEnabled(): Boolean {
    return isSwipingEnabled
  }

  override fun setSwipingEnabled(isSwipingEnabled: Boolean) {
    this.isSwipingEnabled = isSwipingEnabled
  }

  constructor (context: Context): super(context)
  constructor (context: Context, attrs: AttributeSet?): super(context, attrs)

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    // When swiping is disabled this returns false, so the pager never takes the gesture away from
    // a child.
    return if (isSwipingEnabled) super.onInterceptTouchEvent(event) else isSwipingEnabled
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    return if (isSwipingEnabled) super.onTouchEvent(event) else isSwipingEnabled
  }

  override fun performClick(): Boolean {
    // Does the same thing as the parent class
    return super.performClick()
  }

  /**
   * Every scroll is forced to 350 ms with a decelerating curve, whatever duration the caller asks
   * for.
   */
  inner class MyScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
      super.startScroll(startX, startY, dx, dy, 350)
    }
  }

  private fun setMyScroller() {
    try {
      val viewpager = ViewPager::class.java
      val scroller = viewpager.getDeclaredField("mScroller")
      scroller.isAccessible = true
      scroller.set(this, MyScroller(context))
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
