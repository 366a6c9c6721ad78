package com.talvanix.fiki.common.transformer

import android.support.v4.view.ViewPager
import android.view.View

class DepthPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width

        // Position is the page's offset in page widths from the current page: 0 is centered, -1 is
        // one page left, 1 is one page right.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.alpha = 0f
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.alpha = 1f
            // Pages are reused, so a page that was shrunk while on the right must be reset here.
            view.translationX = 0f
            view.scaleX = 1f
            view.scaleY = 1f

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.alpha = 1 - position

            // Counteract the default slide transition
            view.translationX = (pageWidth * -position)

            // Scale the page down (between MIN_SCALE and 1)
            val scaleFactor = (MIN_SCALE + ((1 - MIN_SCALE) * (1 - Math.abs(position))))
            // At position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and alpha is 0.5.
            view.scaleX = scaleFactor
            view.scaleY = scaleFactor

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.alpha = 0f
        }
    }

    companion object {

        private var MIN_SCALE = 0.75f
    }
}
