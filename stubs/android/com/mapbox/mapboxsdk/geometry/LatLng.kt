package com.mapbox.mapboxsdk.geometry

/** Stand-in for the Mapbox Maps SDK's LatLng (see com.mapbox.mapboxsdk.Mapbox): a point in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)
