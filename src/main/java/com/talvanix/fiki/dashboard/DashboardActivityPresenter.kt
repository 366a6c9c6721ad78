/*
 * Answers questions about each dashboard page by looking up DashboardPagerType.valueOf(position):
 * its title, the visibility and title of its left and right buttons, and the action each button
 * runs. Button actions come from the callbacks passed to the constructor, and pages without an
 * action get a lambda that does nothing. Account actions (deactivate, logout, save) and Google
 * credential requests are passed straight on to the two injected interactors. The presenter also
 * acts as the map's ready listener, moving the camera to a fixed coordinate and placing a marker
 * there once the map is available.
 */
package com.talvanix.fiki.dashboard

import android.content.Context
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.interaction.GoogleCredentialsInteractor
import com.talvanix.fiki.interaction.UserModelInteractor
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class DashboardActivityPresenter(
    private val userModelInteractor: UserModelInteractor,
    private val onNotificationsEditCallback: () -> Unit,
    private val onNotificationsRemoveCallback: () -> Unit,
    private val editProfileCallback: () -> Unit,
    private val onLogOutCallback: () -> Unit,
    private val googleCredentialsInteractor: GoogleCredentialsInteractor
): GoogleMap.OnCameraMoveListener,
    OnMapReadyCallback {

    private val locationOfSydney = LatLng(-33.862, 151.21)

    /**
     * Passed with the location to newLatLngZoom, where larger values zoom in closer.
     */
    private val zoomLevel = 13.0f

    override fun onMapReady(googleMap: GoogleMap?) {
        // A null map is ignored, so in that case the camera is not moved and no marker is added.
        googleMap?.let {
            it.moveCamera(CameraUpdateFactory.newLatLngZoom(locationOfSydney, zoomLevel))
            it.addMarker(MarkerOptions().position(locationOfSydney))
        }
    }

    override fun onCameraMove() {}

    fun getTitle(position: Int) = DashboardPagerType.valueOf(position).titleId

    fun visibilityForLeftButton(position: Int) = DashboardPagerType.valueOf(position).leftButtonVisibility

    fun titleIdOfLeftButton(position: Int) = DashboardPagerType.valueOf(position).leftButtonTitleResourceId

    fun visibilityForRightButton(position: Int) = DashboardPagerType.valueOf(position).rightButtonVisibility

    fun titleIdOfRightButton(position: Int) = DashboardPagerType.valueOf(position).rightButtonTitleResourceId

    /**
     * Returns a () -> Unit for the page's left button. Settings runs the logout callback,
     * Notifications runs the edit callback, and Help, Profile and Messages do nothing. The
     * callbacks run only when the returned lambda is invoked, not when it is built.
     */
    fun callbackForLeftButton(position: Int) = when(DashboardPagerType.valueOf(position)) {
        DashboardPagerType.Help -> { -> Unit }
        DashboardPagerType.Profile -> { -> Unit }
        DashboardPagerType.Messages -> {{ }}
        DashboardPagerType.Settings -> {{ onLogOutCallback() }}
        DashboardPagerType.Notifications -> {{ onNotificationsEditCallback() }}
    }

    /**
     * Same pattern as the left button: Profile runs the edit-profile callback, Notifications runs
     * the remove callback, and every other page gets a no-op lambda.
     */
    fun callbackForRightButton(position: Int) = when(DashboardPagerType.valueOf(position)) {
        DashboardPagerType.Help -> { -> Unit }
        DashboardPagerType.Profile -> {{ editProfileCallback() }}
        DashboardPagerType.Messages -> { -> Unit }
        DashboardPagerType.Settings -> { -> Unit}
        DashboardPagerType.Notifications -> {{ onNotificationsRemoveCallback() }}
    }


    fun deactivateAccount() = userModelInteractor.deactivateAccount()

    fun logout() = userModelInteractor.logout()

    fun removeGoogleCredential(context: Context, userName: String, password: String?) = googleCredentialsInteractor.deleteCredentialsIfPermitted(context, userName, password)

    fun requestGoogleCredentials(context: DashboardActivity, callback: GoogleCredentialsCallback) = googleCredentialsInteractor.requestCredentialsIfPermitted(context, callback)

    fun saveChanges() = userModelInteractor.saveChanges()
}
