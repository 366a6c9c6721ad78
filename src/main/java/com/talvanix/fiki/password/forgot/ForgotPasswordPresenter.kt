/*
 * Stores the last entered text along with whether emailValidator accepts it. sendPasswordLink
 * sends that stored text and does nothing when it is null.
 */
package com.talvanix.fiki.password.forgot

import com.talvanix.fiki.common.validate.EmailValidator
import com.talvanix.fiki.interaction.ProfileModelInteractor

class ForgotPasswordPresenter(private val profileModelInteractor: ProfileModelInteractor,
                              private val emailValidator: EmailValidator) {

    //region Data Model
    var canSendPasswordLink = false
    private var email: String? = null
    //endregion

    //region Validation
    fun validate(email: String?) {
        this.email = email
        // The flag depends only on emailValidator, and a null text is passed to it unchanged.
        this.canSendPasswordLink = emailValidator.isValid(email)
    }
    //endregion

    //region Actions
    fun sendPasswordLink(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // A null email means neither callback is ever invoked.
        email?.let {
            profileModelInteractor.sendPasswordLink(it, successCallback, failureCallback)
        }
    }
    //endregion
}
