/*
 * Runs the login screen. It refills the typed email and password when the activity is recreated,
 * and on every start it asks the presenter for stored Google credentials and the last location. It
 * also wires the text fields, buttons and remember-device switch to the presenter. One
 * GoogleCredentialsCallback, built in onStart, is shared by presenter calls, activity results,
 * permission results, Facebook login and the profile load, so all of those depend on onStart
 * having run. Every text change or clear goes through validate, which applies the presenter's
 * canProvidePassword and canLogin flags to the password field and the login button.
 */
package com.talvanix.fiki.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.BundleKeys
import com.talvanix.fiki.common.GoogleCredentialsCallback
import kotlinx.android.synthetic.main.activity_log_in.*

class LogInActivity : BaseActivity() {

    // Assigned only in onStart. Any method that reads it before the first onStart throws
    // UninitializedPropertyAccessException.
    lateinit private var callback: GoogleCredentialsCallback
    lateinit private var presenter: LogInPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)
        presenter = LogInPresenter(FikiApplication.newLoginModelInteractor(),
                FikiApplication.preferencesAdapter, FikiApplication.emailValidator)
        // The presenter restores its own state first. On a fresh launch the bundle is null, so the
        // fields stay empty and validation waits for onStart.
        presenter.onRestoreInstanceState(savedInstanceState)
        savedInstanceState?.let {
            userNameEditText.setText(it.getString(BundleKeys.EmailProvidedKey))
            passwordEditText.setText(it.getString(BundleKeys.PasswordProvidedKey))
            // Validating straight after refilling makes the password field and login button match
            // the restored text.
            validate()
        }
        // The button is hidden, but the click listener below is still attached.
        debugMenuButton.visibility = View.GONE

        debugMenuButton?.let {
            it.setOnClickListener {
                onDebugMenuButtonPressed()
            }
        }
    }

    private fun onDebugMenuButtonPressed() {
        FikiApplication.router.launchDebugMenu(this)
    }

    override fun onStart() {
        super.onStart()
        // Logging out happens on every start, before the credential and location requests further
        // down.
        presenter.logout()

        // Each start replaces the previous callback object, so later results reach handlers bound
        // to the current fields.
        callback = object : GoogleCredentialsCallback {
            override fun onCredentialsReceived(userName: String, password: String?) {
                FikiApplication.logAdapter.v("email=$userName")
                userNameEditText.setText(userName)
                passwordEditText.setText(password)
            }

            override fun onPermissionsRequested() {
                requestLocationPermission(this@LogInActivity)
            }

            override fun onPermissionDenied() {
                explainPermissionDenied()
            }

            override fun onDownloadLocation() {
                FikiApplication.router.launchAlert(
                        this@LogInActivity,
                        R.string.confirm_sign_into_gogle_play_title,
                        R.string.confirm_sign_into_gogle_play_message,
                        getString(R.string.sign_in),
                        getString(R.string.cancel)) {
                    // This is the package name of Google Play services, so the store opens on that
                    // listing.
                    FikiApplication.router.launchGooglePlayStore(applicationContext, "com.google.android.gms")
                    launchWaitDialog(R.string.launching_google_play_store)
                }
            }

            override fun onCredentialsSaved() {
                launchMapsActivity()
            }

            override fun onFailure(t: Throwable) {
                unbindAlert()
                // The alert is always dismissed. A throwable with a null message shows no error at
                // all.
                t.message?.let { showError(it) }
            }
        }
        presenter.requestGoogleCredentials(this, callback)
        presenter.getLastLocation(this, callback)

        loginButton.setOnClickListener {
            login()
        }

        facebookButton.setOnClickListener {
            authorizeViaFacebook()
        }

        rememberThisDevice.setOnCheckedChangeListener { _, isChecked ->
            presenter.toggleRememberDevice(isChecked)
        }

        userNameEditText.setCallbackForTextCleared {
            validate()
        }

        passwordEditText.setCallbackForTextCleared {
            validate()
        }

        userNameEditText.setCallbackForAlternativeButton {
            FikiApplication.router.launchSignUpActivity(applicationContext)
            launchWaitDialog(R.string.launching_signup_screen)
        }

        userNameEditText.setCallbackForTextChanged {
            validate()
        }

        passwordEditText.setCallbackForTextChanged {
            validate()
        }

        passwordEditText.setCallbackForAlternativeButton {
            FikiApplication.router.launchForgotPasswordActivity(applicationContext)
            launchWaitDialog(R.string.launching_forgot_password_screen)
        }

        userNameEditText.setCallbackForDoneEditing {
            // The Done key on the email field only moves focus forward when the presenter allows a
            // password; otherwise it explains what is missing.
            if (presenter.canProvidePassword) {
                passwordEditText.setFocus()
            } else {
                showError(getString(R.string.user_name_required))
            }
        }

        passwordEditText.setCallbackForDoneEditing {
            // The Done key on the password field acts like the login button, but only when
            // validation allows it.
            if (presenter.canLogin) {
                login()
            } else {
                showError(getString(R.string.password_required))
            }
        }

        // Setting isChecked fires the listener registered above if the state changes, which passes
        // the same value back to the presenter.
        rememberThisDevice.isChecked = presenter.isRememberDeviceEnabled
        if (presenter.isRememberDeviceEnabled) {
            val preferencesAdapter = FikiApplication.preferencesAdapter
            // A remembered email and key overwrite any text restored in onCreate.
            userNameEditText.setText(preferencesAdapter.email)
            passwordEditText.setText(preferencesAdapter.key)
        }

        // This runs after the possible refill, so the button state reflects whatever text ends up
        // in the fields.
        validate()
    }

    private fun authorizeViaFacebook() {
        // The first lambda shows the wait dialog when the Facebook login starts. The last one
        // opens sign-up with the returned authInfo, while failures go to the shared callback.
        presenter.logInToFacebook(this, { launchWaitDialog(R.string.logging_in) }, callback) { authInfo ->
            FikiApplication.router.launchSignUpActivity(applicationContext, authInfo)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded with the shared callback, so outcomes of flows started here reach
        // the same handlers.
        presenter.onActivityResult(this, requestCode, resultCode, data, callback)
    }

    fun launchMapsActivity() {
        // The profile is loaded first, as the splash does, so the map opens at the user's position.
        FikiApplication.profileModelInteractor.getMyProfile({
            FikiApplication.router.launchMapsActivity(applicationContext)
            launchWaitDialog(R.string.launching_maps_screen)
            // Finishing after the launch keeps Back from returning to the login screen. A profile
            // load failure goes to onFailure instead.
            finish()
        }, callback::onFailure)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // The presenter and field text are written before super saves the view state.
        presenter.onSaveInstanceState(outState)
        outState?.let {
            it.putString(BundleKeys.EmailProvidedKey, userNameEditText.text)
            it.putString(BundleKeys.PasswordProvidedKey, passwordEditText.text)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(this, requestCode, grantResults, callback)
    }

    fun requestLocationPermission(context: Context) {
        FikiApplication.router.launchAlert(
            context,
            R.string.request_location_permission_title,
            R.string.request_location_permission_message,
            getString(R.string.yes),
            getString(R.string.no)) {
            // The presenter starts the system request here, and its answer comes back through
            // onRequestPermissionsResult.
            presenter.startLocationPermissionRequest(context)
        }
    }

    fun explainPermissionDenied() {
        FikiApplication.router.launchAlert(
                this,
                R.string.location_permission_denied_title,
                R.string.location_permission_denied__message,
                getString(R.string.settings),
                getString(R.string.ok)) {
            FikiApplication.router.launchSettings(applicationContext)
            launchWaitDialog(R.string.launching_device_settings)
        }
    }

    private fun login() {
        hideKeyboard()
        launchWaitDialog(R.string.logging_in)
        presenter.login(this, callback)
    }

    private fun validate() {
        // The presenter must validate before its flags are read, because both lines below use the
        // values computed by this call.
        presenter.validate(userNameEditText.text, passwordEditText.text)
        passwordEditText.enable(presenter.canProvidePassword)
        loginButton.isEnabled = presenter.canLogin
    }
}
