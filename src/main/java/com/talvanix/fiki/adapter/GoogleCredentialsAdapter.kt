package com.talvanix.fiki.adapter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.talvanix.fiki.common.GoogleCredentialsCallback

/**
 * GoogleCredentialsAdapter
 *
 * Keeps the login saved on this device and reads the device's last known location, for the login,
 * sign-up and Help screens. Works without Google Play services: the login is kept through
 * PreferencesAdapter, and the location comes from android.location.LocationManager and is stored
 * in PreferencesAdapter's latitude and longitude. Request codes are in 1000..1999, the range the
 * screens pass on to this adapter.
 */
class GoogleCredentialsAdapter(private val preferencesAdapter: PreferencesAdapter, private val logAdapter: LogAdaptation) {

    companion object {
        const val REQUEST_LOCATION_PERMISSION = 1001
        const val REQUEST_LOCATION_SETTINGS = 1002
        private const val RESOLVING_KEY = "Resolving Location Settings"
    }

    /**
     * Set once reading the location failed; callers then stop asking this adapter.
     */
    var didReceiveError = false

    // True while the location settings screen opened by getLastLocation is showing
    private var isResolving = false

    fun saveCredentialsIfPermitted(context: Context, email: String, password: String, callback: GoogleCredentialsCallback) {
        preferencesAdapter.credentialUserName = email
        preferencesAdapter.credentialPassword = password
        logAdapter.v("credentials saved for $email")
        callback.onCredentialsSaved()
    }

    fun requestCredentialsIfPermitted(context: Context?, callback: GoogleCredentialsCallback) {
        val userName = preferencesAdapter.credentialUserName
        if (userName == null) {
            logAdapter.v("no saved credentials")
        } else {
            callback.onCredentialsReceived(userName, preferencesAdapter.credentialPassword)
        }
    }

    fun deleteCredentialsIfPermitted(context: Context, userName: String, password: String?) {
        if (preferencesAdapter.credentialUserName == userName) {
            preferencesAdapter.credentialUserName = null
            preferencesAdapter.credentialPassword = null
            logAdapter.v("credentials deleted for $userName")
        }
    }

    /**
     * Stores the last known location. Without the location permission it asks the screen to
     * request it (onPermissionsRequested); with location switched off it opens the location
     * settings once, and reads again when the user comes back (onActivityResult).
     */
    fun getLastLocation(context: Context, callback: GoogleCredentialsCallback) {
        readLastLocation(context, callback, true)
    }

    fun startLocationPermissionRequest(context: Context) {
        ActivityCompat.requestPermissions(context as Activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_LOCATION_PERMISSION)
    }

    fun onRequestPermissionsResult(context: Context, requestCode: Int, grantResults: IntArray, callback: GoogleCredentialsCallback) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            readLastLocation(context, callback, true)
        } else {
            callback.onPermissionDenied()
        }
    }

    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?, callback: GoogleCredentialsCallback) {
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            isResolving = false
            readLastLocation(context, callback, false)
        }
    }

    fun onSaveInstanceState(outState: Bundle?) {
        outState?.putBoolean(RESOLVING_KEY, isResolving)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let { isResolving = it.getBoolean(RESOLVING_KEY) }
    }

    private fun hasLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun readLastLocation(context: Context, callback: GoogleCredentialsCallback, resolve: Boolean) {
        if (!hasLocationPermission(context)) {
            callback.onPermissionsRequested()
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!enabled && resolve && context is Activity) {
                if (!isResolving) {
                    isResolving = true
                    context.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS)
                }
                return
            }
            // The newest fix of all providers
            val location = locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            if (location == null) {
                logAdapter.i("no last known location")
            } else {
                preferencesAdapter.latitude = location.latitude.toFloat()
                preferencesAdapter.longitude = location.longitude.toFloat()
                logAdapter.v("location=[${location.latitude}, ${location.longitude}]")
            }
        } catch (e: SecurityException) {
            didReceiveError = true
            callback.onFailure(e)
        }
    }
}
