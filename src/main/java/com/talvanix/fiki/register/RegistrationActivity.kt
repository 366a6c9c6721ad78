/*
 * Runs the sign-up screen. It fills six input fields from the launching intent and passes their
 * text to RegistrationPresenter, which sets the can* flags that enable each later field and the
 * sign-up button. The presenter also owns the application id, user id and access token, which are
 * saved to and restored from the instance state bundle. onCreate must build the presenter and the
 * credentials callback before onStart uses them. After credentials are saved, control runs from
 * updateCoordinates to getUserProfile to launchStartUpActivity, which ends this activity.
 */
package com.talvanix.fiki.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.BundleKeys
import com.talvanix.fiki.common.GoogleCredentialsCallback
import kotlinx.android.synthetic.main.activity_register.*

class RegistrationActivity : BaseActivity() {
    // Assigned in onCreate and used by nearly every other method, so nothing may touch it before
    // onCreate runs.
    private lateinit var presenter: RegistrationPresenter
    // Built in onCreate and handed to the presenter by onStart, register, onActivityResult and
    // onRequestPermissionsResult, so the presenter can report permission, download, save and
    // failure events back here.
    private lateinit var callback: GoogleCredentialsCallback
    // Formats the birthday as the user types: onTextChanged gives the raw text to the presenter,
    // and afterTextChanged writes back the presenter's formatted text and cursor position.
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            presenter.maskBirthdayInput(s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            // The order matters: detach, write, place the cursor, reattach. Reattaching at the end
            // keeps later keystrokes formatted.
            removeTextWatcher()
            birthdayEditText.editText?.setText(presenter.providedBirthday())
            // The cursor position comes from the presenter, because replacing the text discards
            // where the user's cursor was.
            birthdayEditText.editText?.setSelection(presenter.selectionForBirthday())
            addTextWatcher()
        }
    }

    private fun addTextWatcher() {
        birthdayEditText.editText?.addTextChangedListener(textWatcher)
    }

    private fun removeTextWatcher() {
        // without this call we receive a text changed event immediately after setText is called
        birthdayEditText.editText?.removeTextChangedListener(textWatcher)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // The register interactor comes from a factory call on each create, while the profile
        // interactor, date formatter and email validator are application-wide properties.
        this.presenter = RegistrationPresenter(
                FikiApplication.newRegisterModelInteractor(),
                FikiApplication.profileModelInteractor,
                FikiApplication.fikiDateFormatter,
                FikiApplication.emailValidator)
        // An extra that is absent from the intent gives null, so the presenter values and fields
        // then start empty.
        this.presenter.applicationId = intent.getStringExtra(BundleKeys.ApplicationIdProvidedKey)
        this.presenter.userId = intent.getStringExtra(BundleKeys.UserIdProvidedKey)
        this.presenter.accessToken = intent.getStringExtra(BundleKeys.AccessTokenProvidedKey)
        firstNameEditText.setText(intent.getStringExtra(BundleKeys.FirstNameProvidedKey))
        lastNameEditText.setText(intent.getStringExtra(BundleKeys.LastNameProvidedKey))
        userNameEditText.setText(intent.getStringExtra(BundleKeys.UserNameProvidedKey))
        birthdayEditText.setText(intent.getStringExtra(BundleKeys.BirthdayProvidedKey))
        emailEditText.setText(intent.getStringExtra(BundleKeys.EmailProvidedKey))
        passwordEditText.setText(intent.getStringExtra(BundleKeys.PasswordProvidedKey))
        // This must run in onCreate, because onStart passes the callback to getLastLocation right
        // away.
        createGoogleCredentialsCallback()
    }

    private fun createGoogleCredentialsCallback() {
        this.callback = object : GoogleCredentialsCallback {
            override fun onPermissionsRequested() {
                // Shows a yes/no prompt, and only a positive answer starts the actual permission
                // request.
                requestLocationPermission(this@RegistrationActivity)
            }

            override fun onPermissionDenied() {
                explainPermissionDenied()
            }

            override fun onDownloadLocation() {
                val router = FikiApplication.router
                val context: Context = this@RegistrationActivity
                // The lambda is handed to launchAlert as its action. It opens the Play Store for
                // the named package and then shows a wait dialog.
                val launchStore: () -> Unit = { FikiApplication.router.launchGooglePlayStore(applicationContext, "com.google.android.gms") ; launchWaitDialog(R.string.launching_google_play_store) }
                router.launchAlert(context, R.string.confirm_sign_into_gogle_play_title, R.string.confirm_sign_into_gogle_play_message, getString(R.string.sign_up), getString(R.string.cancel), launchStore)
            }

            override fun onCredentialsReceived(userName: String, password: String?) {
            }

            override fun onCredentialsSaved() {
                updateCoordinates()
            }

            override fun onFailure(t: Throwable) {
                // Dismisses any wait dialog first. A throwable with a null message shows nothing.
                unbindAlert()
                t.message?.let { showError(it) }
            }
        }
    }

    // Called after credentials are saved. On success it moves on to the profile fetch. On an error
    // with a message it shows the message and still fetches the profile. With a null message it
    // only dismisses the alert and stops.
    internal fun updateCoordinates() {
        presenter.setCoordinates({ this.getUserProfile() }, { t ->
            unbindAlert()
            t.message?.let {
                showError(it)
                this.getUserProfile()
            }
        })
    }

    // Last step before leaving the screen. Success, or an error that has a message, both lead to
    // launchStartUpActivity. A null message leaves the user here with the alert dismissed.
    private fun getUserProfile() {
        presenter.getUserProfile({ launchStartUpActivity() }, { t ->
            unbindAlert()
            t.message?.let {
                this.showError(it)
                this.launchStartUpActivity()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Asks the presenter for the last location on every start, with the callback ready for
        // permission or download prompts.
        presenter.getLastLocation(this, callback)
        addTextChangedListener()
        setCallbackForTextChanged()
        setCallbackForTextCleared()
        setCallbackForDoneEditing()
        setOnClickListener()
        // Runs last, so the enabled states reflect text filled in by onCreate or
        // onRestoreInstanceState.
        validate()
    }

    private fun addTextChangedListener() {
        birthdayEditText.editText?.addTextChangedListener(textWatcher)
    }

    // onStart adds the watcher again, so it is taken off here.
    override fun onStop() {
        removeTextWatcher()
        super.onStop()
    }

    private fun launchStartUpActivity() {
        // The launch is posted to the UI thread because this is reached from presenter callbacks.
        runOnUiThread {
            // Clearing the task keeps this screen out of the back stack of the new start-up
            // activity.
            FikiApplication.router.launchStartUpActivity(this.applicationContext, Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Called directly, not inside runOnUiThread, so finishing is requested right away.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result to the presenter together with the callback, so its
        // outcome reaches the same handlers as the other presenter calls.
        presenter.onActivityResult(this, requestCode, resultCode, data, this.callback)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(this, requestCode, grantResults, this.callback)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // The presenter writes its own state first. The field text and the three identifiers
        // follow under the same keys that onCreate reads from the intent.
        presenter.onSaveInstanceState(outState)
        outState?.let {
            it.putString(BundleKeys.FirstNameProvidedKey, firstNameEditText.text)
            it.putString(BundleKeys.LastNameProvidedKey, lastNameEditText.text)
            it.putString(BundleKeys.UserNameProvidedKey, userNameEditText.text)
            it.putString(BundleKeys.BirthdayProvidedKey, birthdayEditText.text)
            it.putString(BundleKeys.EmailProvidedKey, emailEditText.text)
            it.putString(BundleKeys.PasswordProvidedKey, passwordEditText.text)
            it.putString(BundleKeys.ApplicationIdProvidedKey, presenter.applicationId)
            it.putString(BundleKeys.UserIdProvidedKey, presenter.userId)
            it.putString(BundleKeys.AccessTokenProvidedKey, presenter.accessToken)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // The presenter restores first. The identifiers and field text are then reapplied from the
        // same keys used in onSaveInstanceState.
        presenter.onRestoreInstanceState(savedInstanceState)
        savedInstanceState?.let {
            this.presenter.applicationId = it.getString(BundleKeys.ApplicationIdProvidedKey)
            this.presenter.userId = it.getString(BundleKeys.UserIdProvidedKey)
            this.presenter.accessToken = it.getString(BundleKeys.AccessTokenProvidedKey)
            firstNameEditText.setText(it.getString(BundleKeys.FirstNameProvidedKey))
            lastNameEditText.setText(it.getString(BundleKeys.LastNameProvidedKey))
            userNameEditText.setText(it.getString(BundleKeys.UserNameProvidedKey))
            birthdayEditText.setText(it.getString(BundleKeys.BirthdayProvidedKey))
            emailEditText.setText(it.getString(BundleKeys.EmailProvidedKey))
            passwordEditText.setText(it.getString(BundleKeys.PasswordProvidedKey))
        }
        // Recomputes the enabled states, since the field text has just been replaced.
        validate()
    }

    // Clearing a field revalidates, so fields after it can be disabled again. Birthday and
    // password get no cleared callback here.
    private fun setCallbackForTextCleared() {
        firstNameEditText.setCallbackForTextCleared { validate() }
        lastNameEditText.setCallbackForTextCleared { validate() }
        userNameEditText.setCallbackForTextCleared { validate() }
        emailEditText.setCallbackForTextCleared { validate() }
        emailEditText.setCallbackForTextChanged { validate() }
    }

    private fun setCallbackForTextChanged() {
        firstNameEditText.setCallbackForTextChanged { validate() }
        lastNameEditText.setCallbackForTextChanged { validate() }
        userNameEditText.setCallbackForTextChanged { validate() }
        birthdayEditText.setCallbackForTextChanged { validate() }
        emailEditText.setCallbackForTextChanged { validate() }
        passwordEditText.setCallbackForTextChanged { validate() }
    }

    // Each Done action moves focus to the next field only if the presenter allows that field.
    // Otherwise it shows an error naming the field just edited. On the password field, Done
    // registers when canSignUp is true.
    private fun setCallbackForDoneEditing() {
        firstNameEditText.setCallbackForDoneEditing {
            if (presenter.canProvideLastName) {
                lastNameEditText.setFocus()
            } else {
                showError(this.getString(R.string.first_name_required))
            }
        }
        lastNameEditText.setCallbackForDoneEditing {
            if (presenter.canProvideUserName) {
                userNameEditText.setFocus()
            } else {
                showError(this.getString(R.string.last_name_required))
            }
        }
        userNameEditText.setCallbackForDoneEditing {
            if (presenter.canProvideBirthday) {
                birthdayEditText.setFocus()
            } else {
                showError(this.getString(R.string.user_name_required))
            }
        }
        birthdayEditText.setCallbackForDoneEditing {
            if (presenter.canProvideEmail) {
                emailEditText.setFocus()
            } else {
                showError(this.getString(R.string.birthday_required))
            }
        }
        emailEditText.setCallbackForDoneEditing {
            if (presenter.canProvidePassword) {
                passwordEditText.setFocus()
            } else {
                showError(this.getString(R.string.email_required))
            }
        }
        passwordEditText.setCallbackForDoneEditing {
            if (presenter.canSignUp) {
                register()
            } else {
                showError(this.getString(R.string.password_required))
            }
        }
    }

    private fun setOnClickListener() {
        signUpButton.setOnClickListener(object : View.OnClickListener {
            // The button is enabled only when validate finds canSignUp true.
            override fun onClick(v: View?) {
                register()
            }
        })
    }

    // The wait dialog is stored in alertDialog so that unbindAlert can dismiss it when
    // registration fails.
    private fun register() {
        hideKeyboard()
        alertDialog = FikiApplication.router.launchWaitDialog(this, null, R.string.registering)
        // The presenter receives the callback, so a later save or failure reaches
        // onCredentialsSaved or onFailure.
        presenter.register(this, callback)
    }

    // Gives all six texts to the presenter, then enables fields as a cascade. First name is never
    // disabled here, and each later field depends on its own presenter flag. For example, an empty
    // first name leaves last name and every field after it disabled.
    private fun validate() {
        presenter.validate(
                firstNameEditText.text,
                lastNameEditText.text,
                userNameEditText.text,
                birthdayEditText.text,
                emailEditText.text,
                passwordEditText.text)
        lastNameEditText.enable(presenter.canProvideLastName)
        userNameEditText.enable(presenter.canProvideUserName)
        birthdayEditText.enable(presenter.canProvideBirthday)
        emailEditText.enable(presenter.canProvideEmail)
        passwordEditText.enable(presenter.canProvidePassword)
        signUpButton.isEnabled = presenter.canSignUp
    }

    // The positive action starts the presenter's permission request, and the system answer comes
    // back through onRequestPermissionsResult.
    internal fun requestLocationPermission(context: Context) {
        FikiApplication.router.launchAlert(context, R.string.request_location_permission_title, R.string.request_location_permission_message, getString(R.string.yes), getString(R.string.no)) {
            presenter.startLocationPermissionRequest(context)
        }
    }

    internal fun explainPermissionDenied() {
        // The action opens the device settings and shows a wait dialog while they launch.
        FikiApplication.router.launchAlert(this, R.string.location_permission_denied_title, R.string.location_permission_denied__message, getString(R.string.settings), getString(R.string.ok)) {
            FikiApplication.router.launchSettings(this.applicationContext)
            launchWaitDialog(R.string.launching_device_settings)
        }
    }
}
