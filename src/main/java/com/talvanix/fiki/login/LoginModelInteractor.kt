/*
 * Routes login-screen actions to the Facebook, Google credentials and Fiki adapters, and builds
 * result handlers with the inherited getLoginCallback. Password login and Facebook login both end
 * in a fikiAdapter login call. Facebook login first runs facebookAdapter.login, and its success
 * passes the AuthorizationInfo, plus latitude and longitude from preferences, on to the Fiki
 * login. Activity results are dispatched by request-code range. Credential and location requests
 * are skipped once googleCredentialsAdapter reports an error, and saved instance state belongs
 * only to that adapter.
 */
package com.talvanix.fiki.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.talvanix.fiki.R
import com.talvanix.fiki.adapter.FacebookAdapter
import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.GoogleCredentialsAdapter
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.common.AuthorizationInfo
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.interaction.AuthenticationInteractor

/**
 * Class for handling interactions on login screen.
 */
class LoginModelInteractor(
    private val fikiAdapter: FikiAdaptation,
    private val facebookAdapter: FacebookAdapter,
    private val googleCredentialsAdapter: GoogleCredentialsAdapter,
    private val preferencesAdapter: PreferencesAdapter,
    logAdapter: LogAdaptation
) : AuthenticationInteractor(logAdapter, googleCredentialsAdapter, preferencesAdapter) {

    /**
     * Responds to activity result.
     */
    fun onActivityResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: GoogleCredentialsCallback
    ) {
        // Process facebook onActivityResult.
        if (requestCode / 10000 == 1 || requestCode == 64206) {
            // Codes 10000 to 19999, or exactly 64206, go to Facebook; for example 12345 / 10000 is
            // 1.
            facebookAdapter.onActivityResult(requestCode, resultCode, data)
        }

        // Process google onActivityResult.
        else if (requestCode / 1000 == 1) {
            // Codes 1000 to 1999 reach the Google adapter, for example 1500 / 1000 is 1; a code in
            // neither range, such as 500, is dropped without calling the callback.
            googleCredentialsAdapter.onActivityResult(context, requestCode, resultCode, data, callback)
        }
    }

    /**
     * Saves instance state.
     */
    fun onSaveInstanceState(outState: Bundle?) {
        // Only the Google adapter's state is written, and onRestoreInstanceState reads it back the
        // same way.
        googleCredentialsAdapter.onSaveInstanceState(outState)
    }

    /**
     * Restores instance.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        googleCredentialsAdapter.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Requests Google credentials.
     */
    fun requestCredentials(context: Context?, callback: GoogleCredentialsCallback) {
        // After the adapter flags an error, no request is made and the callback is never invoked.
        if (!googleCredentialsAdapter.didReceiveError) {
            googleCredentialsAdapter.requestCredentialsIfPermitted(context, callback)
        }
    }

    /**
     * Starts requesting location permissions.
     */
    fun startLocationPermissionRequest(context: Context) {
        googleCredentialsAdapter.startLocationPermissionRequest(context)
    }

    /**
     * Responds to request permissions result.
     */
    fun onRequestPermissionsResult(
        context: Context,
        requestCode: Int,
        grantResults: IntArray,
        callback: GoogleCredentialsCallback
    ) {
        googleCredentialsAdapter.onRequestPermissionsResult(context, requestCode, grantResults, callback)
    }

    /**
     * Logs in.
     */
    fun login(activity: Activity, email: String, password: String, callback: GoogleCredentialsCallback) {
        // The trailing lambda sits in the slot where the Facebook path passes
        // registrationRequiredCallback, so password login reports that case as a generic login
        // failure.
        fikiAdapter.login(
            email,
            password,
            getLoginCallback(
                activity, AuthorizationInfo(email, password = password), callback
            ) {
                callback.onFailure(Throwable(activity.getString(R.string.error_login)))
            }
        )
    }

    /**
     * Logs in to Facebook.
     */
    fun loginToFacebook(
        activity: Activity,
        loginInProgressCallback: () -> Unit,
        callback: GoogleCredentialsCallback,
        registrationRequiredCallback: (AuthorizationInfo) -> Unit
    ) {
        // Success continues into loginToFikiViaFacebookAuthorization, and failure goes straight to
        // callback.onFailure.
        facebookAdapter.login(
            activity,
            { authorizationInfo ->
                loginToFikiViaFacebookAuthorization(
                    activity,
                    authorizationInfo,
                    loginInProgressCallback,
                    callback,
                    registrationRequiredCallback
                )
            },
            { throwable -> callback.onFailure(throwable) },
            registrationRequiredCallback
        )
    }

    /**
     * Logs in to Fiki via Facebook authorization.
     */
    private fun loginToFikiViaFacebookAuthorization(
        context: Activity,
        authorizationInfo: AuthorizationInfo,
        loginInProgressCallback: () -> Unit,
        callback: GoogleCredentialsCallback,
        registrationRequiredCallback: (AuthorizationInfo) -> Unit
    ) {
        // Location is read once per attempt, at the moment Facebook authorization succeeds.
        val latitude = preferencesAdapter.latitude
        val longitude = preferencesAdapter.longitude
        // Unlike password login, a registration-required outcome here reaches the caller's
        // registrationRequiredCallback.
        val loginCallback = getLoginCallback(context, authorizationInfo, callback, registrationRequiredCallback)
        // If the token, first name, last name or email is null, nothing is sent and no callback
        // fires; userId is passed through unchecked.
        authorizationInfo.accessToken?.let { accessToken ->
            authorizationInfo.firstName?.let { firstName ->
                authorizationInfo.lastName?.let { lastName ->
                    authorizationInfo.emailAddress?.let { emailAddress ->
                        fikiAdapter.loginViaFacebook(
                            accessToken, authorizationInfo.userId, firstName, lastName,
                            null, emailAddress, latitude, longitude, loginCallback
                        )
                        // Runs as soon as the request has been issued, before its result arrives,
                        // and only when all four fields were present.
                        loginInProgressCallback()
                    }
                }
            }
        }
    }

    /**
     * Logs out of Facebook.
     */
    fun logOutFromFacebook() {
        facebookAdapter.logout()
    }

    /**
     * Gets last location.
     */
    fun getLastLocation(context: Context, callback: GoogleCredentialsCallback) {
        // Uses the same error gate as requestCredentials, so a failed adapter silently ignores
        // location requests.
        if (!googleCredentialsAdapter.didReceiveError) {
            googleCredentialsAdapter.getLastLocation(context, callback)
        }
    }
}
