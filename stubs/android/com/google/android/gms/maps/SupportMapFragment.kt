/*
 * Its view is a plain filled area, with no map drawn as in the SDK's fragment.
 */
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Stand-in for the Google Maps SDK's SupportMapFragment (see GoogleMap.kt): a support Fragment, to be
 * named in a layout's <fragment>, whose view is a plain area and whose map is a [GoogleMap] that keeps
 * what the app adds.
 */
open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF)) }

    /** Hands the map to [callback] on the main thread, after the caller has returned, as the SDK does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
