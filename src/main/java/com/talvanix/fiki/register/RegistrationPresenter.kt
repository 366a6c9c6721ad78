/*
 * Holds the sign-up form state and drives registration for a view. validate stores each field and
 * recomputes a chain of canProvide flags, each requiring the one before it, so the form unlocks
 * one field after another. register then sends the stored values plus latitude and longitude to
 * RegisterModelInteractor. The birthday can also be set by maskBirthdayInput, which keeps it only
 * while the formatter reports a valid birthday. Lifecycle, permission, location and profile calls
 * pass straight through to the two interactors.
 */
package com.talvanix.fiki.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.common.mask.FikiDateFormatter
import com.talvanix.fiki.common.validate.EmailValidator
import com.talvanix.fiki.interaction.ProfileModelInteractor

class RegistrationPresenter(private val registerModelInteractor: RegisterModelInteractor, private val profileModelInteractor: ProfileModelInteractor,
                       private val fikiDateFormatter: FikiDateFormatter, private val emailValidator: EmailValidator) {

    var canProvideLastName: Boolean = false
    var canProvideUserName: Boolean = false
    var canProvideBirthday: Boolean = false
    var canProvideEmail: Boolean = false
    var canProvidePassword: Boolean = false
    var canSignUp: Boolean = false

    var accessToken: String? = null
    var applicationId: String? = null
    private var birthday: String? = null
    private var email: String? = null
    var userId: String? = null
    private var firstName: String? = null
    private var lastName: String? = null
    var latitude: Float? = null
    var longitude: Float? = null
    private var password: String?  = null
    private var userName: String? = null

    fun validate(firstName: String?, lastName: String?, userName: String?, birthday: String?, email: String?, password: String?) {
        this.firstName = firstName
        this.lastName = lastName
        this.userName = userName
        // This overwrites any value set by maskBirthdayInput, so the stored birthday is whichever
        // of the two methods ran last.
        this.birthday = birthday
        this.email = email
        this.password = password

        // Each flag ANDs the previous one: with first name "A", last name empty and every other
        // field filled, canProvideLastName is true and all later flags, canSignUp included, are
        // false.
        canProvideLastName = firstName != null && firstName.isNotEmpty()
        canProvideUserName = canProvideLastName && lastName != null && lastName.isNotEmpty()
        canProvideBirthday = canProvideUserName && userName != null && userName.isNotEmpty()
        canProvideEmail = canProvideBirthday && birthday != null && birthday.isNotEmpty()
        // Email is the only field judged by a validator rather than by emptiness alone.
        canProvidePassword = canProvideEmail && emailValidator.isValid(email)
        canSignUp = canProvidePassword && !password.isNullOrEmpty()
    }

    fun register(context: Context, callback: GoogleCredentialsCallback) {
        // Copying the property into a local lets the compiler smart-cast it to non-null, which it
        // will not do for a mutable property; the nested let calls do the same for the other
        // fields.
        val firstName = this.firstName
        // Nothing is sent unless all six stored fields are non-null; emptiness and canSignUp are
        // not rechecked here, and latitude and longitude are passed as they are, possibly null.
        if(firstName != null)
            this.lastName?.let {lastName ->
                this.userName?.let {userName ->
                    this.birthday?.let {birthday ->
                        this.email?.let {email ->
                            this.password?.let {password ->
                                registerModelInteractor.register(context, firstName, lastName, userName, birthday, email, password,
                                    this.latitude, this.longitude, callback)
                            }
                        }
                    }
                }
            }
    }

    fun getLastLocation(context: Context, callback: GoogleCredentialsCallback) {
        registerModelInteractor.getLastLocation(context, callback)
    }

    /**
     * Activity results and saved instance state go to profileModelInteractor, while permission
     * results and location requests go to registerModelInteractor.
     */
    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?, callback: GoogleCredentialsCallback) {
        profileModelInteractor.onActivityResult(context, requestCode, resultCode, data, callback)
    }

    fun onRequestPermissionsResult(context: Context, requestCode: Int, grantResults: IntArray, callback: GoogleCredentialsCallback) {
        registerModelInteractor.onRequestPermissionsResult(context, requestCode, grantResults, callback)
    }

    fun onSaveInstanceState(outState: Bundle?) {
        profileModelInteractor.onSaveInstanceState(outState)
    }
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        profileModelInteractor.onRestoreInstanceState(savedInstanceState)
    }

    fun maskBirthdayInput(s: CharSequence) {
        fikiDateFormatter.maskInput(s)

        // A rejected birthday resets the stored value to null, so register sends nothing until a
        // birthday is stored again.
        birthday =  if(fikiDateFormatter.isValidBirthday())
            fikiDateFormatter.current
        else
            null
    }
    /**
     * Clamps the formatter's selection to the length of its current text: a selection of 8 with a
     * 5-character text returns 5, so the cursor never lands past the end.
     */
    fun selectionForBirthday() =
        if (fikiDateFormatter.selection < fikiDateFormatter.current.length)
            fikiDateFormatter.selection
        else
            fikiDateFormatter.current.length
    /**
     * Returns the formatter's text even when it is not a valid birthday, unlike the stored
     * birthday field.
     */
    fun providedBirthday() = fikiDateFormatter.current

    fun startLocationPermissionRequest(context: Context) {
        registerModelInteractor.startLocationPermissionRequest(context)
    }

    /**
     * Results arrive only through the two lambdas; the success one carries no value.
     */
    fun setCoordinates(successCallback: () -> Unit,
                       failureCallback: (Throwable) -> Unit) {
        profileModelInteractor.setCoordinates(successCallback, failureCallback)
    }

    fun getUserProfile(successCallback: () -> Unit,
                       failureCallback: (Throwable) -> Unit) {
        profileModelInteractor.getMyProfile(successCallback, failureCallback)
    }
}
