package com.talvanix.fiki.map

import android.os.Bundle

/**
 * MapController
 *
 * The map that MapsActivity drives, whichever maps service shows it. It follows the activity's
 * lifecycle and asks for people when the search point changes.
 */
interface MapController {
    var retrievePeopleCallback: () -> Unit

    var onFailureCallback: (Throwable) -> Unit

    fun prepareMap()

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onLowMemory()

    fun onDestroy()

    fun onSaveInstanceState(outState: Bundle)
}
