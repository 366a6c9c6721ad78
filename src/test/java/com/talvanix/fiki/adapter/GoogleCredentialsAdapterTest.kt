/*
 * Tests GoogleCredentialsAdapter against a real PreferencesAdapter, recording each
 * GoogleCredentialsCallback call as a string in events so that a test can compare the whole
 * sequence at once. Locations come from the shadow LocationManager, which simulateLocation feeds a
 * fixed GPS fix. Permissions are granted or denied on the application's shadow, and the adapter's
 * result handlers are then called by hand, because Robolectric delivers no such results itself.
 */
package com.talvanix.fiki.adapter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings

import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.interaction.GoogleCredentialsInteractor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The saved login that login, sign-up and the Help page use, and the location that login and
 * sign-up send, as FikiApplication wires the adapter.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleCredentialsAdapterTest {
    private val application = RuntimeEnvironment.getApplication()
    private val preferencesAdapter = PreferencesAdapter(application)
    private val adapter = GoogleCredentialsAdapter(preferencesAdapter = preferencesAdapter, logAdapter = LogAdapter())
    /**
     * Order matters here: the assertions compare the whole list, so any extra or repeated callback
     * fails them.
     */
    private val events = mutableListOf<String>()
    private val callback = object : GoogleCredentialsCallback {
        override fun onCredentialsSaved() { events.add("saved") }
        override fun onCredentialsReceived(userName: String, password: String?) { events.add("received $userName $password") }
        override fun onPermissionsRequested() { events.add("permission requested") }
        override fun onPermissionDenied() { events.add("permission denied") }
        override fun onFailure(t: Throwable) { events.add("failure") }
    }
    private val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun simulateLocation() {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5
            longitude = 13.25
            time = System.currentTimeMillis()
        })
    }

    @Test
    fun savedLoginComesBackUntilTheHelpPageRemovesIt() {
        // Saving goes to the adapter directly, while requesting and deleting go through the
        // interactor that wraps the same adapter.
        val interactor = GoogleCredentialsInteractor(googleCredentialsAdapter = adapter)
        adapter.saveCredentialsIfPermitted(application, "ann@example.com", "secret", callback)
        interactor.requestCredentialsIfPermitted(application, callback)
        interactor.deleteCredentialsIfPermitted(application, "ann@example.com", "secret")
        interactor.requestCredentialsIfPermitted(application, callback)

        // The request after the deletion adds no event at all, neither a received login nor a
        // failure.
        assertEquals(listOf("saved", "received ann@example.com secret"), events)
    }

    @Test
    fun locationIsStoredOnceThePermissionIsGranted() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        simulateLocation()
        adapter.getLastLocation(activity, callback)
        adapter.startLocationPermissionRequest(activity)
        val request = shadowOf(activity).lastRequestedPermission
        adapter.onRequestPermissionsResult(activity, request.requestCode, intArrayOf(PackageManager.PERMISSION_DENIED), callback)
        // After the denial nothing is stored, even though a fix was already simulated.
        assertNull(preferencesAdapter.latitude)

        // The grant comes before the granted result, so the location read that follows it is
        // allowed.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        adapter.onRequestPermissionsResult(activity, request.requestCode, intArrayOf(PackageManager.PERMISSION_GRANTED), callback)

        assertEquals(listOf("permission requested", "permission denied"), events)
        // 52.5 and 13.25 are exact in binary floating point, so the Float read back equals the
        // Double fix with no tolerance.
        assertEquals(52.5f, preferencesAdapter.latitude)
        assertEquals(13.25f, preferencesAdapter.longitude)
    }

    @Test
    fun locationSwitchedOffOpensItsSettingsOnceAndIsReadOnReturn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(false)
        adapter.getLastLocation(activity, callback)
        adapter.getLastLocation(activity, callback)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
        // The second getLastLocation started nothing more: while location stays off, the settings
        // screen is opened only once.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        shadowOf(locationManager).setLocationEnabled(true)
        simulateLocation()
        // The result is RESULT_CANCELED, as when the user backs out of the settings. The location
        // is still read and stored.
        adapter.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null, callback)
        assertEquals(52.5f, preferencesAdapter.latitude)
    }
}
