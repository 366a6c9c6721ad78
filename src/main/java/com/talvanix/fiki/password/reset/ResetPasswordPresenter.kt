/*
 * Holds the typed new password and whether it may be sent; validate must run first, since
 * changePassword sends nothing while no password has been stored.
 */
package com.talvanix.fiki.password.reset

import com.talvanix.fiki.interaction.ProfileModelInteractor

class ResetPasswordPresenter(private val profileModelInteractor: ProfileModelInteractor, private val authorizationCode: String?) {

    private var newPassword: String? = null
    var canResetPassword: Boolean = false

    fun changePassword(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        this.newPassword?.let {
            this.profileModelInteractor.resetPassword(this.authorizationCode, it, successCallback, failureCallback)
        }
    }

    fun validate(newPassword: String?) {
        this.newPassword = newPassword

        // Example: "" gives false, while " " gives true.
        this.canResetPassword = (newPassword != null && newPassword.isNotEmpty())
    }
}
