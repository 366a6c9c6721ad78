package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * Stand-in for the Mapbox Maps SDK's MapView (see com.mapbox.mapboxsdk.Mapbox): a plain view that can
 * stand in a layout, follows the lifecycle calls its owner forwards, and hands over a [MapboxMap]
 * once [onCreate] has run. The camera survives [onSaveInstanceState] and a new [onCreate].
 */
open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class Lifecycle { Initial, Created, Started, Resumed, Destroyed }

    private var map: MapboxMap? = null

    var lifecycle = Lifecycle.Initial
        private set

    /** How many low-memory notices the owner has forwarded. */
    var lowMemoryNotices = 0
        private set

    init {
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF))
    }

    fun onCreate(savedInstanceState: Bundle?) {
        val camera = savedInstanceState?.takeIf { it.containsKey(KEY_ZOOM) }?.let {
            val target = if (it.containsKey(KEY_LATITUDE))
                LatLng(it.getDouble(KEY_LATITUDE), it.getDouble(KEY_LONGITUDE)) else null
            CameraPosition(target, it.getDouble(KEY_ZOOM))
        }
        map = if (camera != null) MapboxMap(camera) else MapboxMap()
        lifecycle = Lifecycle.Created
    }

    /** Hands the map to [callback] on the main thread once created, after the caller has returned. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        // Always posts, and drops the callback if no map exists when the post runs; the SDK
        // answers at once when the map is ready and otherwise keeps the callback until it is.
        Handler(Looper.getMainLooper()).post { map?.let { callback.onMapReady(it) } }
    }

    fun onStart() {
        lifecycle = Lifecycle.Started
    }

    fun onResume() {
        lifecycle = Lifecycle.Resumed
    }

    fun onPause() {
        lifecycle = Lifecycle.Started
    }

    fun onStop() {
        lifecycle = Lifecycle.Created
    }

    fun onLowMemory() {
        lowMemoryNotices++
    }

    fun onDestroy() {
        map = null
        lifecycle = Lifecycle.Destroyed
    }

    fun onSaveInstanceState(outState: Bundle) {
        val camera = map?.cameraPosition ?: return
        outState.putDouble(KEY_ZOOM, camera.zoom)
        camera.target?.let {
            outState.putDouble(KEY_LATITUDE, it.latitude)
            outState.putDouble(KEY_LONGITUDE, it.longitude)
        }
    }

    private companion object {
        const val KEY_ZOOM = "com.mapbox.mapboxsdk.maps.MapView.zoom"
        const val KEY_LATITUDE = "com.mapbox.mapboxsdk.maps.MapView.latitude"
        const val KEY_LONGITUDE = "com.mapbox.mapboxsdk.maps.MapView.longitude"
    }
}
