/*
 * Keeps the email pair from the last validate call and derives two flags from it, which the
 * activity reads after each validate. changeEmail uses the stored pair, so validate has to run
 * first.
 */
package com.talvanix.fiki.email

import com.talvanix.fiki.interaction.ProfileModelInteractor

class ChangeEmailPresenter(private val profileModelInteractor: ProfileModelInteractor) {

    //
    // Private data members
    //

    private var oldEmail: String? = null
    private var newEmail: String? = null

    //
    // Public data members
    //

    var canSetNewEmail = false
    var canChangeEmail = false

    //
    // Public methods
    //

    fun changeEmail(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // If either stored value is null, the interactor is not called and neither callback runs.
        oldEmail?.let { oldEmail ->
            newEmail?.let { newEmail ->
                profileModelInteractor.updateUserEmail(oldEmail, newEmail, successCallback, failureCallback)
            }
        }
    }

    fun validate(oldEmail: String?, newEmail: String?) {
        this.oldEmail = oldEmail
        this.newEmail = newEmail
        canSetNewEmail = oldEmail != null && oldEmail.isNotEmpty()
        // Example: old "a@b" with new "" gives canSetNewEmail true and canChangeEmail false.
        canChangeEmail = canSetNewEmail && newEmail != null && newEmail.isNotEmpty()
    }
}
