package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * Stand-in for the Mapbox Maps SDK's CameraPosition (see com.mapbox.mapboxsdk.Mapbox): where the
 * camera looks and its zoom, made with [Builder].
 */
data class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double) {

    /**
     * Sets only target and zoom, not the SDK's bearing and tilt.
     */
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?): Builder = apply { this.target = target }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun build() = CameraPosition(target, zoom)
    }
}
