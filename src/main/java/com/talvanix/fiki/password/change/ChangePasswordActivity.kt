/*
 * Runs the screen where the user enters a current and a new password, then submits the change.
 * Every text edit calls validate, which passes both field texts to the presenter and then uses its
 * two flags to enable the new-password field and the change button. Pressing done on the first
 * field either moves focus to the second field or shows an error. Pressing done on the second
 * field, or tapping the button, submits the change behind a wait dialog. The presenter is created
 * in onCreate, so it already exists when onStart registers the listeners and onResume first
 * validates.
 */
package com.talvanix.fiki.password.change

import android.os.Bundle
import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.ui.FikiEditText

class ChangePasswordActivity : BaseActivity() {

    //region Initialization
    private lateinit var presenter: ChangePasswordPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        // The presenter keeps the last texts passed to validate, so changePassword submits
        // whatever validate last recorded.
        presenter = ChangePasswordPresenter(FikiApplication.profileModelInteractor)
    }

    override fun onStart() {
        super.onStart()

        // Set text listeners
        findViewById<FikiEditText>(R.id.oldPasswordEditText).setCallbackForTextCleared { validate() }
        findViewById<FikiEditText>(R.id.oldPasswordEditText).setCallbackForTextChanged { validate() }
        findViewById<FikiEditText>(R.id.oldPasswordEditText).setCallbackForDoneEditing {
            // The flag reflects the most recent validate call, which each text change or clear
            // triggers.
            if (presenter.canSetNewPassword) {
                findViewById<FikiEditText>(R.id.newPasswordEditText).requestFocus()
            } else {
                showError(getString(R.string.current_password_required))
            }
        }
        // The alternative button leaves for the forgot-password screen and finishes this one, so
        // going back does not return here.
        findViewById<FikiEditText>(R.id.oldPasswordEditText).setCallbackForAlternativeButton {
            launchWaitDialog(R.string.launching_forgot_password_screen)
            FikiApplication.router.launchForgotPasswordActivity(applicationContext)
            finish()
        }
        findViewById<FikiEditText>(R.id.newPasswordEditText).setCallbackForTextCleared { validate() }
        findViewById<FikiEditText>(R.id.newPasswordEditText).setCallbackForTextChanged { validate() }
        findViewById<FikiEditText>(R.id.newPasswordEditText).setCallbackForDoneEditing {
            if (presenter.canChangePassword) {
                changePassword()
            } else {
                showError(getString(R.string.new_password_required))
            }
        }

        // Set button listener
        findViewById<Button>(R.id.changePasswordButton).setOnClickListener { changePassword() }
    }

    /**
     * Validating on resume makes the controls match the current text before any typing; with both
     * fields empty, the new-password field and the button both start disabled.
     */
    override fun onResume() {
        super.onResume()

        // Initialize validation
        validate()
    }

    override fun onPause() {
        super.onPause()
        unbindAlert()
    }
    //endregion

    //region Actions
    private fun changePassword() {
        hideKeyboard()
        alertDialog = FikiApplication.router.launchWaitDialog(this, null, R.string.changing_password)
        // On failure, an error without a message shows nothing, but the wait dialog still goes.
        presenter.changePassword({
            // Success does not unbind the dialog here; finishing leads to onPause, which calls
            // unbindAlert.
            finish()
        }, {
            unbindAlert()
            it.message?.let { message ->
                showError(message)
            }
        })
    }
    //endregion

    //region Helpers
    private fun validate() {
        presenter.validate(findViewById<FikiEditText>(R.id.oldPasswordEditText).text,
                findViewById<FikiEditText>(R.id.newPasswordEditText).text)
        // For example, old "abc" and new "" enable the new-password field but leave the button
        // disabled.
        findViewById<FikiEditText>(R.id.newPasswordEditText).enable(presenter.canSetNewPassword)
        findViewById<Button>(R.id.changePasswordButton).isEnabled = presenter.canChangePassword
    }
    //endregion
}
