package com.talvanix.fiki.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.common.AuthorizationInfo
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.common.validate.EmailValidator

/**
 * Class for handling things you can do on login screen.
 */
class LogInPresenter(
    private val loginModelInteractor: LoginModelInteractor,
    private val preferencesAdapter: PreferencesAdapter,
    private val emailValidator: EmailValidator
) {

    /**
     * Both flags stay false until validate is first called.
     */
    var canProvidePassword: Boolean = false
    var canLogin: Boolean = false

    private var email: String? = null
    private var password: String? = null

    /**
     * An unset preference reads as disabled.
     */
    val isRememberDeviceEnabled: Boolean
        get() = preferencesAdapter.isRememberDeviceEnabled ?: false

    /**
     * Sets whether device is remembered.
     *
     * @param value Whether device is remembered.
     */
    fun setRememberDeviceEnabled(value: Boolean) {
        preferencesAdapter.setRememberDeviceEnabled(value)
    }

    /**
     * Validates email and password
     *
     * @param email The current email as string.
     * @param password The current password as string.
     */
    fun validate(email: String?, password: String?) {
        this.email = email
        this.password = password
        // The two flags are computed independently, so canLogin does not require a valid email.
        canProvidePassword = emailValidator.isValid(email)
        // Null and empty passwords both give false, while a whitespace-only password counts as
        // present.
        canLogin = password != null && password.isNotEmpty()
    }

    /**
     * Logs in.
     */
    fun login(activity: Activity, callback: GoogleCredentialsCallback) {
        // Uses the values stored by the last validate call, not the flags, so an invalid email or
        // empty password is still sent as long as both are non-null. If either is null, nothing is
        // sent and callback is never invoked.
        email?.let { email ->
            password?.let { password ->
                loginModelInteractor.login(activity, email, password, callback)
            }
        }
    }

    /**
     * Logs in to Facebook.
     */
    fun logInToFacebook(
        activity: Activity, loginInProgressCallback: () -> Unit, callback: GoogleCredentialsCallback,
        registrationRequiredCallback: (AuthorizationInfo) -> Unit
    ) {
        loginModelInteractor.loginToFacebook(activity, loginInProgressCallback, callback, registrationRequiredCallback)
    }

    /**
     * Requests Google credentials.
     */
    fun requestGoogleCredentials(context: Context?, callback: GoogleCredentialsCallback) {
        loginModelInteractor.requestCredentials(context, callback)
    }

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
        loginModelInteractor.onActivityResult(context, requestCode, resultCode, data, callback)
    }

    /**
     * Saves instance state.
     */
    fun onSaveInstanceState(outState: Bundle?) {
        loginModelInteractor.onSaveInstanceState(outState)
    }

    /**
     * Restores instance state.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        loginModelInteractor.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Toggles whether device is remembered.
     */
    fun toggleRememberDevice(checked: Boolean) {
        preferencesAdapter.setRememberDeviceEnabled(checked)
    }

    /**
     * Starts requesting location permissions.
     */
    fun startLocationPermissionRequest(context: Context) {
        loginModelInteractor.startLocationPermissionRequest(context)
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
        loginModelInteractor.onRequestPermissionsResult(context, requestCode, grantResults, callback)
    }

    /**
     * Logs out.
     */
    fun logout() {
        // Signs out of Facebook only; the remember-device preference is left as it is.
        loginModelInteractor.logOutFromFacebook()
    }

    /**
     * Gets last location.
     */
    fun getLastLocation(context: Context, callback: GoogleCredentialsCallback) {
        // Does nothing, and never calls back, once the Google credentials adapter has reported an
        // error.
        loginModelInteractor.getLastLocation(context, callback)
    }
}
