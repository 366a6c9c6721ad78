package com.talvanix.fiki.map

import android.content.Context

import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.common.ZoomToDistanceConverter
import com.talvanix.fiki.interaction.UserModelInteractor
import com.talvanix.fiki.interaction.model.FikiPersonInProximity
import com.google.android.gms.maps.model.LatLng

/**
 * A presenter class.
 */
class MapPresenter(private val userModelInteractor: UserModelInteractor, private val fikiDataStore: FikiDataStore, private val zoomToDistanceConverter: ZoomToDistanceConverter) {

    /**
     * Read from the stored profile on each use, so a profile loaded after the screen opened counts.
     */
    val canViewProfile get() = fikiDataStore.userProfile?.isRatingEnabled == true
    /**
     * A snapshot of the people taken once at construction.
     */
    val list = fikiDataStore.people
    /**
     * A stored 0.0f counts as unset and is replaced by the fixed default position.
     */
    var latitude: Float? = if (fikiDataStore.latitude != 0.0f) {
        fikiDataStore.latitude
    } else {
        40.7608f
    }
    var longitude: Float? = if (fikiDataStore.longitude != 0.0f) {
        fikiDataStore.longitude
    } else {
        -111.891f
    }

    /**
     * @return current location of person.
     */
    fun getCurrentLocationCoordinates(): LatLng? {

        // Uses the same default as the field fallbacks. Since position starts non-null, this never
        // returns null.
        var position: LatLng? = LatLng(40.7608, -111.891)
        if (latitude != null && longitude != null) {
            position = LatLng(latitude!!.toDouble(), longitude!!.toDouble())
        }

        return position
    }

    /**
     * @return zoom level on map that the person set the proximity to.
     */
    fun getZoomLevel(): Float {
        return zoomToDistanceConverter.distanceToZoom(fikiDataStore.proximity).toFloat()
    }

    /**
     * @return half of the proximity range which represents the persons search location for other people.
     */
    fun getRadius(): Int {
        // The default is used when no proximity is stored. Proximity 50 gives 25, and proximity 1
        // truncates to 0.
        var radius = 25

        fikiDataStore.proximity?.let {
            radius = (it * 0.5).toInt()
        }

        return radius
    }

    /**
     * @return the full range of the proximity from the person. <code>proximity</code>.
     */
    fun getDistanceRadius(): Double {
        return zoomToDistanceConverter.distanceToRadius(fikiDataStore.proximity)
    }

    /**
     * @return a summary of the person's search setting.
     */
    fun getSearchDetails(applicationContext: Context): CharSequence? {
        return userModelInteractor.getSearchDetails(applicationContext)
    }

    /**
     * Retrieve a list of people & perform <code>successCallback</code> when people retrieved from remote service.
     * Perform <code>failureCallback</code> if an error occurs.
     */
    fun retrievePeople(first: Int? = null, total: Int? = null, successCallback: (peopleInProximity: List<FikiPersonInProximity>) -> Unit, failureCallback: (e: Throwable) -> Unit) {
        // Sends the halved radius from getRadius, not the value from getDistanceRadius.
        userModelInteractor.retrievePeople(first, total, latitude, longitude, getRadius(), successCallback, failureCallback)
    }

    /**
     * Update the person's coordinates with the current latitude & longitude.
     */
    fun updateCoordinates(successCallback: () -> Unit, failureCallback: (e: Throwable) -> Unit) {
        // Reads the current latitude and longitude fields, so callers must set them first.
        userModelInteractor.updateCoordinates(latitude, longitude, successCallback, failureCallback)
    }

    /**
     * Convert zoom level into a proximity for the person.
     */
    fun zoomLevelAsProximity(zoomLevel: Float) {
        // The inverse of getZoomLevel. It is persisted, so later radius and zoom reads use it.
        fikiDataStore.proximity = zoomToDistanceConverter.zoomToDistance(zoomLevel.toDouble())
    }
}
