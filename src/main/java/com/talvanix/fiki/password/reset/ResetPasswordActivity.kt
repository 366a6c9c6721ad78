/*
 * Lets a user set a new password from an app link: the presenter holds the link's
 * authorization_code and the typed password, the field feeds it on every edit and on resume, and
 * the reset button is enabled only while the presenter allows a reset. Success goes to the splash
 * screen and closes this one.
 */
package com.talvanix.fiki.password.reset

import android.os.Bundle
import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.common.ui.FikiEditText

class ResetPasswordActivity : BaseActivity() {
    private lateinit var presenter: ResetPasswordPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reset_password)

        // If appLinkData is null, the code passed to the presenter is null too.
        this.presenter =
            ResetPasswordPresenter(FikiApplication.profileModelInteractor, appLinkData?.getQueryParameter("authorization_code"))
    }

    override fun onStart() {
        super.onStart()

        this.findViewById<Button>(R.id.resetPasswordButton).setOnClickListener { changePassword() }
        this.findViewById<FikiEditText>(R.id.newPasswordEditText).setCallbackForTextChanged {
            this.validate()
        }
        this.findViewById<FikiEditText>(R.id.newPasswordEditText).setCallbackForDoneEditing {
            if (this.presenter.canResetPassword)
                this.changePassword()
            else
                this.showError(this.getString(R.string.new_password_required))
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-syncs the button with any text already in the field, such as after returning to the
        // screen.
        this.validate()
    }

    override fun onPause() {
        super.onPause()

        this.unbindAlert()
    }

    private fun changePassword() {
        this.runOnUiThread {
            this.hideKeyboard()

            this.alertDialog = FikiApplication.router.launchWaitDialog(this, null, R.string.resetting_password)
            presenter.changePassword({
                // The reset gives no token: the splash sends the user on as for a fresh start.
                FikiApplication.router.launchSplashActivity(this)
                this.finish()
            }, { t ->
                t.message?.let {
                    this.showError(it)
                }
            })
        }
    }

    private fun validate() {
        // Runs on each text change and on resume, so the button's enabled state follows the field.
        this.presenter.validate(this.findViewById<FikiEditText>(R.id.newPasswordEditText).text)

        val resetPasswordButton = this.findViewById<Button>(R.id.resetPasswordButton)
        resetPasswordButton.isEnabled = this.presenter.canResetPassword
    }
}
