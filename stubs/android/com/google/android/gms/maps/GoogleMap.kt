/*
 * Draws nothing: it only stores the markers, circles, camera and description the app sets. It also
 * adds readers and gestures the SDK's GoogleMap lacks (markers, circles, longPress, dragMarker,
 * clickCircle), through which a test reads the map and plays the user.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/*
 * Stand-in for the Google Maps SDK's map (GoogleMap, UiSettings, CameraUpdate, CameraUpdateFactory),
 * a renderer backed by Google Play services that this machine does not have. The map draws nothing:
 * it keeps the markers, circles and camera the app sets so that a run can read them back, and
 * [longPress], [dragMarker] and [clickCircle] let a test act as the user and fire the listeners.
 */

/** A map as handed over by [SupportMapFragment.getMapAsync]. */
class GoogleMap internal constructor() {

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng)
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }

    fun interface OnCircleClickListener {
        fun onCircleClick(circle: Circle)
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    private val markerList = mutableListOf<Marker>()
    private val circleList = mutableListOf<Circle>()
    private var description: String? = null
    private var mapLongClickListener: OnMapLongClickListener? = null
    private var markerDragListener: OnMarkerDragListener? = null
    private var circleClickListener: OnCircleClickListener? = null

    val uiSettings = UiSettings()

    /** Starts with no target at zoom 0 (the whole earth) until [moveCamera]. */
    var cameraPosition = CameraPosition(null, 0f)
        private set

    val markers: List<Marker>
        get() = markerList.toList()

    val circles: List<Circle>
        get() = circleList.toList()

    val contentDescription: String?
        get() = description

    /** Adds a marker at the options' position; null options add nothing. */
    fun addMarker(options: MarkerOptions?): Marker? {
        if (options == null) return null
        val position = requireNotNull(options.position) { "MarkerOptions without a position" }
        return Marker(position, options.title).also { markerList.add(it) }
    }

    fun addCircle(options: CircleOptions): Circle = Circle(this, options).also { circleList.add(it) }

    internal fun removeCircle(circle: Circle) {
        circleList.remove(circle)
    }

    /** Removes every marker and circle. */
    fun clear() {
        markerList.clear()
        circleList.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target ?: cameraPosition.target, update.zoom)
    }

    fun setContentDescription(description: String?) {
        this.description = description
    }

    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) {
        mapLongClickListener = listener
    }

    fun setOnMarkerDragListener(listener: OnMarkerDragListener?) {
        markerDragListener = listener
    }

    fun setOnCircleClickListener(listener: OnCircleClickListener?) {
        circleClickListener = listener
    }

    /** The user long-presses the map at [point]. */
    fun longPress(point: LatLng) {
        mapLongClickListener?.onMapLongClick(point)
    }

    /**
     * The user drags [marker] to [destination]: start, move and end, as the map reports them. A marker
     * that is not draggable (or no longer on the map) does not move; returns whether it moved.
     */
    fun dragMarker(marker: Marker, destination: LatLng): Boolean {
        // One drag reports a single onMarkerDrag between start and end, where the SDK's map
        // reports it repeatedly as the finger moves.
        if (!marker.isDraggable || marker !in markerList) return false
        markerDragListener?.onMarkerDragStart(marker)
        marker.position = destination
        markerDragListener?.onMarkerDrag(marker)
        markerDragListener?.onMarkerDragEnd(marker)
        return true
    }

    /** The user taps [circle]; only a clickable circle on the map reports it. Returns whether it did. */
    fun clickCircle(circle: Circle): Boolean {
        if (!circle.isClickable || circle !in circleList) return false
        circleClickListener?.onCircleClick(circle)
        return true
    }
}

/** Which of the map's controls and gestures are on. */
class UiSettings internal constructor() {
    var isZoomControlsEnabled = false
    var isMyLocationButtonEnabled = false
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isCompassEnabled = false
}

/** A camera move for [GoogleMap.moveCamera]; a null [target] keeps the current one. */
class CameraUpdate internal constructor(val target: LatLng?, val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng?, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
