package com.talvanix.fiki.map

import android.content.Context
import android.graphics.Color
import android.os.Bundle

import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

/**
 * A [MapController] that uses the MapBox Maps API.
 */
class MapBoxMapsController(context: Context, private val presenter: MapPresenter, accessToken: String) : MapController, OnMapReadyCallback {

    private lateinit var mapView: MapView
    private lateinit var mapboxMap: MapboxMap

    private var marker: Marker? = null
    private var polyline: Polyline? = null
    override lateinit var retrievePeopleCallback: () -> Unit
    override lateinit var onFailureCallback: (Throwable) -> Unit

    init {
        // Runs in the constructor, so the access token is registered before initialize hands over
        // a MapView.
        Mapbox.getInstance(context, accessToken)
    }

    /**
     * Initialize MapView.
     */
    fun initialize(mapView: MapView, savedInstanceState: Bundle?) {
        this.mapView = mapView
        this.mapView.onCreate(savedInstanceState)
        // onMapReady arrives later and asynchronously, so the lifecycle methods below can run
        // before any map exists.
        this.mapView.getMapAsync(this)
    }

    /**
     * Invoked when the map is available. Places a marker at the current location, moves the camera there
     * and draws the circle of the search range.
     */
    override fun onMapReady(mapboxMap: MapboxMap?) {
        if (mapboxMap != null) {
            // The lateinit map is set only here, so retrievePeople throws and prepareMap does
            // nothing until a non-null map has arrived.
            this.mapboxMap = mapboxMap
        }

        // Never null here, because the presenter always returns a position and falls back to a
        // default.
        val currentLocation = presenter.getCurrentLocationCoordinates()?.let {
            com.mapbox.mapboxsdk.geometry.LatLng(it.latitude, it.longitude)
        }

        val cameraPosition = CameraPosition.Builder()
                .target(currentLocation)
                .zoom(presenter.getZoomLevel().toDouble())
                .build()

        // A rerun through prepareMap moves the marker placed before rather than adding another,
        // and keeps the long-click listener added then, so one press sends one update.
        val placedMarker = marker
        marker = placedMarker ?: mapboxMap?.let {
            it.addMarker(MarkerOptions().position(currentLocation?.let { com.mapbox.mapboxsdk.geometry.LatLng(it.latitude, it.longitude) }))
        }
        currentLocation?.let { placedMarker?.position = it }

        // Set the map's camera position to the current location of the person.
        mapboxMap?.let {
            it.cameraPosition = cameraPosition
        }

        // Move the marker and the circle to a long-pressed point
        mapboxMap?.takeIf { placedMarker == null }?.let {
            it.addOnMapLongClickListener(object: MapboxMap.OnMapLongClickListener {
                override fun onMapLongClick(point: com.mapbox.mapboxsdk.geometry.LatLng) {
                    marker?.let {
                        it.let {
                            it.position = point
                        }
                    }
                    // The presenter fields must be set before updateCoordinates, because that call
                    // sends them.
                    presenter.latitude = point.latitude.toFloat()
                    presenter.longitude = point.longitude.toFloat()
                    replaceCircle(mapboxMap, point)
                    // Both outcomes call retrievePeople, so the list and circle refresh even when
                    // the update fails; a failure is reported first.
                    presenter.updateCoordinates({
                        retrievePeople()
                    }, { throwable -> onFailureCallback(throwable); retrievePeople() })
                }
            })
        }
        replaceCircle(mapboxMap, currentLocation)
    }

    /**
     * Replace the circle that represents a range of location sharing with the specified LatLng.
     */
    fun replaceCircle(map: MapboxMap?, location: com.mapbox.mapboxsdk.geometry.LatLng?) {
        // Removes the previous circle first, so each call leaves at most one circle drawn.
        polyline?.let {
            map?.removePolyline(it)
        }
        // The radius passed on is getDistanceRadius() divided by 1.609344, so 16.09344 becomes 10.
        polyline = map?.addPolyline(PolylineOptions().color(Color.BLUE).width(0.5f).addAll(location?.let { getCirclePoints(it, presenter.getDistanceRadius() / 1.609344) }));
    }

    /**
     * Construct points for a circle which represents a range of location sharing.
     * @param center - Original position from which to construct a circle.
     * @param radius - Size of circle.
     */
    private fun getCirclePoints(center: com.mapbox.mapboxsdk.geometry.LatLng, radius: Double): List<com.mapbox.mapboxsdk.geometry.LatLng> {
        // There are 36 points, one every 10 degrees of bearing from 0 to 350.
        val nodes = Math.floor(36.0).toInt()
        // This is the angular distance in radians: radius over the sphere radius 6371000, so
        // radius must use that same unit.
        val d = radius / 6371000
        val lat1 = Math.PI * center.latitude / 180
        val lon1 = Math.PI * center.longitude / 180
        val result = mutableListOf<com.mapbox.mapboxsdk.geometry.LatLng>()

        for (i in 0 until nodes) {
            val bearing = Math.PI * ((i * 10)).toDouble() / 180
            // This finds the destination on a sphere from the start point, the bearing and the
            // angular distance.
            val lat2 = Math.asin(lat1.sin() * d.cos() + lat1.cos() * d.sin() * bearing.cos())
            val lon2 = lon1 + Math.atan2(
                    bearing.sin() * d.sin() * lat1.cos(),
                    d.cos() - lat1.sin() * lat2.sin())
            result.add(com.mapbox.mapboxsdk.geometry.LatLng((lat2 * 180 / Math.PI), (lon2 * 180 / Math.PI)))
        }
        // Repeats the first point so the polyline closes, which gives 37 points in all.
        result.add(result[0])
        return result
    }

    /**
     * @return the sine for the specified Double value.
     */
    private fun Double.sin(): Double {
        return Math.sin(this)
    }

    /**
     * @return the cosine for the specified Double value.
     */
    private fun Double.cos(): Double {
        return Math.cos(this)
    }

    /**
     * Store the zoom level as proximity, redraw the circle and retrieve the people.
     */
    fun retrievePeople() {
        // Saves the zoom as proximity before replaceCircle reads it back through
        // getDistanceRadius, so the circle matches the new zoom.
        presenter.zoomLevelAsProximity(mapboxMap.cameraPosition.zoom.toFloat())
        val currentLocation = presenter.getCurrentLocationCoordinates()
        val location = currentLocation?.let {
            com.mapbox.mapboxsdk.geometry.LatLng(it.latitude, it.longitude)
        }
        replaceCircle(mapboxMap, location)
        // This lateinit must be assigned by the owner before the first call.
        retrievePeopleCallback.invoke()
    }

    /**
     * @see MapView.onStart
     */
    override fun onStart() {
        mapView.onStart()
    }

    /**
     * @see MapView.onResume
     */
    override fun onResume() {
        mapView.onResume()
    }

    /**
     * @see MapView.onPause
     */
    override fun onPause() {
        mapView.onPause()
    }

    /**
     * @see MapView.onStop
     */
    override fun onStop() {
        mapView.onStop()
    }

    /**
     * @see MapView.onLowMemory
     */
    override fun onLowMemory() {
        mapView.onLowMemory()
    }

    /**
     * @see MapView.onDestroy
     */
    override fun onDestroy() {
        mapView.onDestroy()
    }

    /**
     * @see MapView.onSaveInstanceState
     */
    override fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
    }

    override fun prepareMap() {
        // Does nothing until the map has arrived; afterwards it reruns the setup.
        if (::mapboxMap.isInitialized) onMapReady(mapboxMap)
    }
}
