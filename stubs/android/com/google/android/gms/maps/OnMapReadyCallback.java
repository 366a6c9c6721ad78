/*
 * Called with the map once getMapAsync has it.
 */
package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (see GoogleMap.kt). Java, like the SDK's,
 * so that Kotlin implementations may take the map as GoogleMap or GoogleMap?.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
