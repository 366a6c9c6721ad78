package com.mapbox.mapboxsdk.annotations

import com.mapbox.mapboxsdk.geometry.LatLng

/*
 * Stand-in for the Mapbox Maps SDK's annotations (see com.mapbox.mapboxsdk.Mapbox): the markers and
 * lines the app adds to a MapboxMap, kept so that a run can read them back.
 */

/** Describes a marker for MapboxMap.addMarker. */
class MarkerOptions {
    var position: LatLng? = null
        private set

    fun position(position: LatLng?): MarkerOptions = apply { this.position = position }
}

/**
 * Keeps only the position; the SDK's Marker also carries a title, snippet and icon.
 */
class Marker internal constructor(var position: LatLng)

/** Describes a line for MapboxMap.addPolyline. */
class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
        private set
    var width = 0f
        private set

    fun color(color: Int): PolylineOptions = apply { this.color = color }

    fun width(width: Float): PolylineOptions = apply { this.width = width }

    /** Appends [points] in order; null appends nothing. */
    fun addAll(points: Iterable<LatLng>?): PolylineOptions = apply { points?.let { this.points.addAll(it) } }
}

class Polyline internal constructor(options: PolylineOptions) {
    val points: List<LatLng> = options.points.toList()
    val color = options.color
    val width = options.width
}
