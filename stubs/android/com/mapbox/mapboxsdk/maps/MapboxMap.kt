package com.mapbox.mapboxsdk.maps

import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * Stand-in for the Mapbox Maps SDK's MapboxMap (see com.mapbox.mapboxsdk.Mapbox). It draws nothing:
 * it keeps the markers, lines and camera the app sets so that a run can read them back, and
 * [longClick] lets a test act as the user and fire the long-click listeners.
 */
class MapboxMap internal constructor(
    /** Starts with no target at zoom 0 (the whole earth) until it is set. */
    var cameraPosition: CameraPosition = CameraPosition(null, 0.0)
) {

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng)
    }

    private val markerList = mutableListOf<Marker>()
    private val polylineList = mutableListOf<Polyline>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()

    val markers: List<Marker>
        get() = markerList.toList()

    val polylines: List<Polyline>
        get() = polylineList.toList()

    fun addMarker(options: MarkerOptions): Marker {
        // A missing position throws IllegalArgumentException here, where the SDK throws its
        // InvalidMarkerPositionException.
        val position = requireNotNull(options.position) { "MarkerOptions without a position" }
        return Marker(position).also { markerList.add(it) }
    }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options).also { polylineList.add(it) }

    fun removePolyline(polyline: Polyline) {
        polylineList.remove(polyline)
    }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) {
        longClickListeners.add(listener)
    }

    /** The user long-presses the map at [point]: every listener hears it, in the order added. */
    fun longClick(point: LatLng) {
        longClickListeners.toList().forEach { it.onMapLongClick(point) }
    }
}
