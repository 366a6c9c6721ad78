/*
 * Keeps the latest old and new password texts and two flags derived from them. changePassword
 * relies on validate having stored the texts, and it passes nothing to the interactor when either
 * text is null.
 */
package com.talvanix.fiki.password.change

import com.talvanix.fiki.interaction.ProfileModelInteractor

class ChangePasswordPresenter(private val profileModelInteractor: ProfileModelInteractor) {

    //region Data Model
    var canSetNewPassword = false
    var canChangePassword = false
    private var oldPassword: String? = null
    private var newPassword: String? = null
    //endregion

    //region Actions
    fun changePassword(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // If either stored text is null, neither callback runs and the caller's wait dialog stays
        // up.
        oldPassword?.let {
            newPassword?.let { newPassword ->
                profileModelInteractor.changePassword(it, newPassword, successCallback, failureCallback)
            }
        }
    }
    //endregion

    //region Validation
    fun validate(oldPassword: String?, newPassword: String?) {
        this.oldPassword = oldPassword
        this.newPassword = newPassword

        // Only a non-null, non-empty text qualifies, so a lone space counts as entered.
        this.canSetNewPassword = oldPassword != null && oldPassword.length > 0
        // The button needs both texts, so old "" and new "x" give false even though the new text
        // is present.
        this.canChangePassword = this.canSetNewPassword && newPassword != null && newPassword.length > 0
    }
    //endregion
}
