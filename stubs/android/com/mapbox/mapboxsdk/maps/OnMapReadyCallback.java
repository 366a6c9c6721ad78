package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK's OnMapReadyCallback (see com.mapbox.mapboxsdk.Mapbox). Java,
 * like the SDK's, so that Kotlin implementations may take the map as MapboxMap or MapboxMap?.
 */
public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
