package com.talvanix.fiki.common.transformer

import android.support.v4.view.ViewPager
import android.view.View

class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height

        // Outside [-1,1] only alpha changes, so scale and translation keep their last values.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.alpha = 0f
        } else if (position <= 1) { // [-1,1]

//            Modify the default slide transition to shrink the page as well
            val scaleFactor = Math.max(minScale, 1 - Math.abs(position))
            // At position 0.1 the scale is 0.9 and alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. From
            // 0.15 on, both stay at 0.85 and 0.5.
            val vertMargin = pageHeight * (1 - scaleFactor) / 2
            val horzMargin = pageWidth * (1 - scaleFactor) / 2
            // Pages on either side are pulled toward the center by the horizontal margin less half
            // the vertical one.
            if (position < 0) {
                view.translationX = horzMargin - vertMargin / 2
            } else {
                view.translationX = -horzMargin + vertMargin / 2
            }

//            Scale the page down (between minScale and 1)
            view.scaleX = scaleFactor
            view.scaleY = scaleFactor

//            Fade the page relative to its size.
            view.alpha = minAlpha +
                    (scaleFactor - minScale) / (1 - minScale) * (1 - minAlpha)

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.alpha = 0f
        }
    }

    companion object {

        private const val minScale = 0.85f
        private const val minAlpha = 0.5f
    }
}
