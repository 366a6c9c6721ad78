/*
 * Runs the screen that requests a password link. Each text change calls validate, which hands the
 * user-name field text to the presenter and enables the reset button according to its flag.
 * Pressing done or the button sends the link behind a wait dialog. On success, the screen opens
 * login and finishes; on failure, it shows the error message, if there is one.
 */
package com.talvanix.fiki.password.forgot

import android.os.Bundle
import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.ui.FikiEditText

class ForgotPasswordActivity : BaseActivity() {

    //region Initialization
    private lateinit var presenter: ForgotPasswordPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        presenter = ForgotPasswordPresenter(FikiApplication.profileModelInteractor, FikiApplication.emailValidator)
    }

    override fun onStart() {
        super.onStart()

        // Set button listener
        findViewById<Button>(R.id.resetPasswordButton).setOnClickListener { sendPasswordLink() }

        // Set text listeners
        findViewById<FikiEditText>(R.id.userNameEditText).setCallbackForTextChanged { validate() }
        // When the flag is false, done shows an error instead of sending the link.
        findViewById<FikiEditText>(R.id.userNameEditText).setCallbackForDoneEditing {
            if (presenter.canSendPasswordLink) {
                sendPasswordLink()
            } else {
                showError(getString(R.string.user_name_required))
            }
        }
    }

    /**
     * Validating on resume sets the button state from the current text before any typing.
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
    private fun sendPasswordLink() {
        hideKeyboard()
        alertDialog = FikiApplication.router.launchWaitDialog(this, null, R.string.resetting_password)
        presenter.sendPasswordLink({
            // Only the login launch is posted through runOnUiThread; finish is called directly on
            // whatever thread runs the callback.
            runOnUiThread {
                FikiApplication.router.launchLoginActivity(applicationContext)
            }
            finish()
        }, {
            it.message?.let { message ->
                showError(message)
            }
        })
    }
    //endregion

    //region Helpers
    private fun validate() {
        presenter.validate(findViewById<FikiEditText>(R.id.userNameEditText).text)
        findViewById<Button>(R.id.resetPasswordButton).isEnabled = presenter.canSendPasswordLink
    }
    //endregion
}
