/*
 * Screen where the user types a current and a new email; every edit passes both fields to
 * ChangeEmailPresenter, and its two flags decide whether the new-email field and the change button
 * are enabled. The presenter is built in onCreate, the field and button callbacks are wired in
 * onStart, and onResume validates again so the controls match whatever text is present. Submitting
 * shows a confirmation alert, and confirming shows a wait dialog while the presenter runs the
 * update. Success launches the login activity; failure unbinds the dialog and shows the message.
 */
package com.talvanix.fiki.email

import android.os.Bundle
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import kotlinx.android.synthetic.main.activity_change_email.*

class ChangeEmailActivity : BaseActivity() {

    //
    // Private data members
    //

    private lateinit var presenter: ChangeEmailPresenter

    //
    // Public overridden methods
    //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_email)
        presenter = ChangeEmailPresenter(FikiApplication.profileModelInteractor)
    }

    override fun onStart() {
        super.onStart()
        oldEmailEditText.setCallbackForTextCleared { validate() }
        oldEmailEditText.setCallbackForTextChanged { validate() }
        // Done on the current-email field moves focus to the new field only when the presenter
        // allows it; otherwise it shows an error.
        oldEmailEditText.setCallbackForDoneEditing {
            if (presenter.canSetNewEmail) {
                newEmailEditText.requestFocus()
            } else {
                showError(getString(R.string.current_email_required))
            }
        }
        newEmailEditText.setCallbackForTextCleared { validate() }
        newEmailEditText.setCallbackForTextChanged { validate() }
        // Done on the new-email field goes to the same confirmation as the button, but only when
        // both fields passed validation.
        newEmailEditText.setCallbackForDoneEditing {
            if (presenter.canChangeEmail) {
                confirmToChangeEmail()
            } else {
                showError(getString(R.string.new_email_required))
            }
        }
        changeEmailButton.setOnClickListener { confirmToChangeEmail() }
    }

    override fun onResume() {
        super.onResume()
        // Validating here keeps the field and button state in step with existing text when the
        // screen comes back.
        validate()
    }

    override fun onPause() {
        super.onPause()
        unbindAlert()
    }

    //
    // Private methods
    //

    private fun confirmToChangeEmail() {
        // The trailing lambda passed to the alert is what starts changeEmail.
        FikiApplication.router.launchAlert(this,
                R.string.confirm_change_email_title,
                R.string.confirm_change_email_message,
                getString(R.string.confirm),
                getString(R.string.cancel)) { changeEmail() }
    }

    private fun changeEmail() {
        hideKeyboard()
        // Stored in alertDialog so that onPause can unbind it.
        alertDialog = FikiApplication.router.launchWaitDialog(this, null, R.string.changing_email)
        // The presenter is handed the last validated pair; on success the login activity is
        // launched.
        presenter.changeEmail({
            FikiApplication.router.launchLoginActivity(this)
        }, {
            // A failure with a null message shows no error, but the wait dialog still goes.
            unbindAlert()
            it.message?.let {
                showError(it)
            }
        })
    }

    // With the old field filled and the new one empty, the new field is enabled while the button
    // stays disabled.
    private fun validate() {
        presenter.validate(oldEmailEditText.text, newEmailEditText.text)
        newEmailEditText.enable(presenter.canSetNewEmail)
        changeEmailButton.isEnabled = presenter.canChangeEmail
    }
}
