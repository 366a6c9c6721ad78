/*
 * Turns sign-up form values into a registration call on the Fiki adapter and forwards location
 * work to the Google credentials adapter. register gives the adapter a callback built by the
 * inherited getLoginCallback from an AuthorizationInfo of the email, user name and password.
 * Alongside it goes a lambda that reports the localized login error to the caller as a failure.
 * The remaining methods delegate straight to googleCredentialsAdapter, except that getLastLocation
 * does nothing once that adapter has flagged an error.
 */
package com.talvanix.fiki.register

import android.app.Activity
import android.content.Context
import com.talvanix.fiki.R
import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.GoogleCredentialsAdapter
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.common.AuthorizationInfo
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.interaction.AuthenticationInteractor

class RegisterModelInteractor(private val fikiAdapter: FikiAdaptation, private val googleCredentialsAdapter: GoogleCredentialsAdapter, preferencesAdapter: PreferencesAdapter, logAdapter: LogAdaptation)
    : AuthenticationInteractor(logAdapter, googleCredentialsAdapter, preferencesAdapter) {

    fun register(context: Context, firstName: String, lastName: String, userName: String, birthday: String, email: String,
                 password: String, latitude: Float?, longitude: Float?, callback: GoogleCredentialsCallback) {
        // context is cast to Activity, so calling this with any other kind of Context throws
        // ClassCastException before the adapter is reached.
        fikiAdapter.register(firstName, lastName, userName, birthday, email, password, latitude, longitude, getLoginCallback(context as Activity,
            AuthorizationInfo(email, userName, password), callback, { _: AuthorizationInfo ->
                callback.onFailure(Throwable(context.getString(R.string.error_login)))
            }))
    }

    fun getLastLocation(context: Context, callback: GoogleCredentialsCallback) {
        // When the adapter has recorded an error the method returns silently, and callback is
        // never invoked.
        if (!googleCredentialsAdapter.didReceiveError) {
            googleCredentialsAdapter.getLastLocation(context, callback)
        }
    }

    fun onRequestPermissionsResult(context: Context, requestCode: Int, grantResults: IntArray, callback: GoogleCredentialsCallback) {
        googleCredentialsAdapter.onRequestPermissionsResult(context, requestCode, grantResults, callback)
    }

    fun startLocationPermissionRequest(context: Context) {
        googleCredentialsAdapter.startLocationPermissionRequest(context)
    }
}
