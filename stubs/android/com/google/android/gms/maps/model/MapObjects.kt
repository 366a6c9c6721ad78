/*
 * Values are stored exactly as given. Unlike the SDK's, a LatLng neither clamps latitude to ±90
 * nor wraps longitude into −180 to 180.
 */
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/*
 * Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model), which are not
 * served with the support library 28 the app uses. They hold what the app puts on the map, so that a
 * run can read it back.
 */

/** A point on the earth in degrees. */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

/** Where the camera looks ([target], null until it was moved) and its [zoom]. */
data class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Float)

/** Describes a marker for [GoogleMap.addMarker]. */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun title(title: String?): MarkerOptions = apply { this.title = title }
}

/** A marker on a [GoogleMap]; the user can drag it when [isDraggable]. */
class Marker internal constructor(var position: LatLng, val title: String?) {
    var isDraggable = false
}

/** The kinds of pieces a dashed outline is made of. */
open class PatternItem(@JvmField val length: Float?)

/** A dash of [length] pixels. */
class Dash(length: Float) : PatternItem(length)

/** A gap of [length] pixels. */
class Gap(length: Float) : PatternItem(length)

/** Describes a circle for [GoogleMap.addCircle]. */
class CircleOptions {
    var center: LatLng? = null
        private set
    var radius = 0.0
        private set
    /**
     * Stroke width and colour start at zero here, where the SDK's CircleOptions start with a
     * 10-pixel black stroke.
     */
    var strokeWidth = 0f
        private set
    var strokeColor = 0
        private set
    var fillColor = 0
        private set
    var strokePattern: List<PatternItem>? = null
        private set
    var isClickable = false
        private set

    fun center(center: LatLng?): CircleOptions = apply { this.center = center }

    fun radius(radius: Double): CircleOptions = apply { this.radius = radius }

    fun strokeWidth(width: Float): CircleOptions = apply { strokeWidth = width }

    fun strokeColor(color: Int): CircleOptions = apply { strokeColor = color }

    fun fillColor(color: Int): CircleOptions = apply { fillColor = color }

    fun strokePattern(pattern: List<PatternItem>?): CircleOptions = apply { strokePattern = pattern }

    fun clickable(clickable: Boolean): CircleOptions = apply { isClickable = clickable }
}

/** A circle on a [GoogleMap], made from [CircleOptions]; [remove] takes it off the map. */
class Circle internal constructor(private val map: GoogleMap, options: CircleOptions) {
    var center: LatLng? = options.center
    var radius = options.radius
    var strokeWidth = options.strokeWidth
    var strokeColor = options.strokeColor
    var fillColor = options.fillColor
    var strokePattern: List<PatternItem>? = options.strokePattern
    var isClickable = options.isClickable

    fun remove() {
        map.removeCircle(this)
    }
}
