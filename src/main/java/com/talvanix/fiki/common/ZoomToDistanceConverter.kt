package com.talvanix.fiki.common

import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

class ZoomToDistanceConverter {
    companion object {
        private const val metersPerMile = 1609.34
    }

    // Converts a distance in miles to a map zoom level
    fun distanceToZoom(distance: Int? = 50) : Double {
        if (distance != null) {
            // For example, 50 miles is 80467 m; divided by 250 that is 321.9, whose log2 is 8.33,
            // giving zoom 7.67.
            return (16 - ln((distance * metersPerMile) / 250) / ln(2.0))
        }
        return 10.0
    }

    // Converts a map zoom level back to a distance in miles
    fun zoomToDistance(zoom: Double = 10.0): Int {
        val exp: Double = (Math.E.pow((16 - zoom) * ln(2.0)))
        // This inverts distanceToZoom and rounds up: zoom 10 gives 250·64/1609.34 ≈ 9.94, so 10
        // miles.
        return ceil(250 * exp  / metersPerMile).toInt()
    }

    fun distanceToRadius(distance: Int?): Double {
        when {
            distance != null -> {
                // Miles to meters; a null distance falls back to 25.0.
                return distance * metersPerMile
            }

            else -> return 25.0
        }
    }
}
