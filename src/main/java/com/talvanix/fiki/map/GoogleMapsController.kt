/*
 * Hosts a Google map and keeps a draggable marker, a dashed radius circle and the presenter's
 * coordinates in step. initialize requests the map asynchronously, and onMapReady (also rerun by
 * prepareMap) rebuilds the marker, circle, camera and listeners from the presenter's location and
 * zoom. Long clicks and marker drags move the marker and circle and write the new latitude and
 * longitude to the presenter. A long click asks the presenter to update coordinates at once, while
 * drags are debounced through a Handler. After the update, retrievePeople recomputes proximity
 * from the camera zoom, redraws the circle and fires retrievePeopleCallback.
 */
package com.talvanix.fiki.map

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentManager

import com.talvanix.fiki.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem

/**
 * [MapController] implementation integrating Google API mapping controls
 */

class GoogleMapsController(private val presenter: MapPresenter) : OnMapReadyCallback, MapController {
    /**
     * Dash and gap lengths for the circle's stroke pattern, so the outline alternates 100-unit
     * dashes with 10-unit gaps.
     */
    private val patternDashLength = 100
    private val dash = Dash(patternDashLength.toFloat())
    private val patternGapLength = 10
    private val gap = Gap(patternGapLength.toFloat())
    private var mMap: GoogleMap? = null
    private var marker: Marker? = null
    private var circle: Circle? = null
    /**
     * Must be assigned before any coordinate update completes, because retrievePeople invokes it
     * unconditionally and would otherwise throw UninitializedPropertyAccessException.
     */
    override lateinit var retrievePeopleCallback: () -> Unit
    override lateinit var onFailureCallback: (Throwable) -> Unit

    /**
     * The Handler binds to the looper of the thread that constructs this controller, so the
     * debounced runnable runs on that thread.
     */
    private var handler: Handler = Handler() /* this is the plain, default creation of a Handler, have to know the caller's thread */

    /**
     * A refresh follows whichever callback updateCoordinates invokes; a failure is reported first.
     */
    private val runnable = Runnable { presenter.updateCoordinates(::retrievePeople, { onFailureCallback(it); retrievePeople() }) }

    /**
     * The fragment with id R.id.map must be a SupportMapFragment or the cast throws, and
     * onMapReady is called later once the map is available.
     */
    fun initialize(supportFragmentManager: FragmentManager) {
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
    }

    /**
     * Does nothing until the map has been delivered; after that it rebuilds the whole map state
     * from the presenter's current values.
     */
    override fun prepareMap() {
        mMap?.let { onMapReady(it) }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Clearing first stops a rerun from stacking duplicate markers and circles, and the stale
        // circle reference is then removed again in replaceCircle.
        googleMap.clear()
        val currentLocationCoordinates = presenter.getCurrentLocationCoordinates()
        val zoomLevel = presenter.getZoomLevel()

        with(googleMap) {
            uiSettings.isZoomControlsEnabled = true
            uiSettings.isMyLocationButtonEnabled = true
            uiSettings.isZoomGesturesEnabled = true
            uiSettings.isScrollGesturesEnabled = true
            uiSettings.isRotateGesturesEnabled = true
            uiSettings.isCompassEnabled = true
        }

        marker = googleMap.addMarker(if (currentLocationCoordinates != null) MarkerOptions().position(currentLocationCoordinates).title("Marker in Salt Lake City")
        else null)
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocationCoordinates, zoomLevel))
        googleMap.setContentDescription("Content Description for Salt Lake City")
        googleMap.setOnMapLongClickListener { coordinates: LatLng ->
            marker?.position = coordinates
            circle?.center = coordinates
            presenter.latitude = coordinates.latitude.toFloat()
            presenter.longitude = coordinates.longitude.toFloat()
            // Unlike drags, a long click triggers the coordinate update immediately with no
            // debounce.
            presenter.updateCoordinates(::retrievePeople, { onFailureCallback(it); retrievePeople() })
        }
        googleMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
                onMarkerMoved(marker)
            }

            override fun onMarkerDragEnd(marker: Marker) {
                onMarkerMoved(marker)
            }

            override fun onMarkerDrag(marker: Marker) {
                onMarkerMoved(marker)
            }
        })
        marker?.isDraggable = true
        // XOR with 0x00ffffff inverts the RGB channels and keeps alpha, e.g. 0xFF95B9C7 becomes
        // 0xFF6A4638, so a second click restores the original color.
        googleMap.setOnCircleClickListener { it.strokeColor = it.strokeColor xor 0x00ffffff }
        replaceCircle(googleMap)
    }

    private fun replaceCircle(googleMap: GoogleMap) {
        circle?.remove()
        circle = googleMap.addCircle(
                CircleOptions()
                        .clickable(true)
                        .strokeWidth(10F)
                        .center(presenter.getCurrentLocationCoordinates())
                        .radius(presenter.getDistanceRadius())
                        .strokeColor(Color.parseColor("#FF95B9C7"))
                        .fillColor(Color.parseColor("#66C7A395"))
                        .strokePattern(listOf<PatternItem>(dash, gap)))
    }

    private fun onMarkerMoved(marker: Marker) {
        circle?.center = marker.position
        presenter.latitude = marker.position.latitude.toFloat()
        presenter.longitude = marker.position.longitude.toFloat()
        // Each move cancels the pending update and reschedules it, so during a drag the presenter
        // is updated only once, 1000 ms after the last start, drag or end event.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 1000) //update coordinates after 1000ms without further moves
    }

    //Called when map is moved
    internal fun retrievePeople() {
        mMap?.let {
            // This runs before replaceCircle, which reads presenter.getDistanceRadius() for the new
            // circle.
            presenter.zoomLevelAsProximity(it.cameraPosition.zoom) //Update the proximity
            replaceCircle(it)
        }
        // Runs even when the map is null, so listeners are notified after every coordinate update.
        retrievePeopleCallback.invoke()
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onLowMemory() {
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onDestroy() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }
}
