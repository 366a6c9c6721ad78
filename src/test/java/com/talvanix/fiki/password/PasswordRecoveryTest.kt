/*
 * Drives both password-recovery journeys end to end under Robolectric against `server`. Each
 * screen is started from the intent the previous one fired, through `nextStartedActivity` and
 * `start`, so the order of those calls follows the order of the screens. The `@Before` step
 * registers the account that both tests rely on. The reset test reads back the authorization code
 * the server stored for that address and builds the deep link from it.
 */
package com.talvanix.fiki.password

import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.AccessTokenRevokeResponse
import com.talvanix.fiki.canLogIn
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.done
import com.talvanix.fiki.latestToast
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.password.forgot.ForgotPasswordActivity
import com.talvanix.fiki.password.reset.ResetPasswordActivity
import com.talvanix.fiki.registerAda
import com.talvanix.fiki.splash.SplashActivity
import com.talvanix.fiki.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J7: forgot password, from the login screen's password alternative button; J8: the reset link
 * that the recovery mail carries.
 */
@RunWith(RobolectricTestRunner::class)
class PasswordRecoveryTest : FikiTestCase() {

    /**
     * Runs before each test. The splash permissions are granted first, for the splash that the
     * reset test starts at its end. Then the account with the old password is created, so both
     * recovery paths have a user to recover.
     */
    @Before
    fun register() {
        grantSplashPermissions()
        registerAda()
    }

    @Test
    fun forgotPasswordSendsTheLinkAndReturnsToLogIn() {
        // The router only fires an intent. `nextStartedActivity` picks that intent up and `start`
        // creates the activity, and every screen change below uses the same pattern.
        FikiApplication.router.launchLoginActivity(app)
        val login = start<LogInActivity>(nextStartedActivity())
        // The alternative button is part of the password field's own compound view, so it is
        // looked up inside that `FikiEditText` and not on the activity.
        login.findViewById<FikiEditText>(R.id.passwordEditText)!!.findViewById<Button>(R.id.alternativeButton)!!.performClick()
        val screen = start<ForgotPasswordActivity>(nextStartedActivity())
        val email = screen.findViewById<FikiEditText>(R.id.userNameEditText)!!
        val send = screen.findViewById<Button>(R.id.resetPasswordButton)!!

        // An address with no dot after the @ keeps Send disabled. Pressing Done on it raises the
        // user-name-required toast instead of sending.
        email.type("ada@fiki")
        assertFalse(send.isEnabled)
        email.done()
        assertEquals(app.getString(R.string.user_name_required), latestToast())
        email.type("ada@fiki.test")
        send.performClick()

        // Sending routes back to login and finishes the forgot screen. The server then holds an
        // authorization code for the address, which shows that the request reached it.
        assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)
        assertTrue(screen.isFinishing)
        assertNotNull(server.authorizationCodeFor("ada@fiki.test"))
    }

    @Test
    fun resetLinkSetsTheNewPasswordAndLeadsToLogIn() {
        // Sets the first-time-launch flag, which, as `SplashActivityTest` also shows, keeps the
        // splash started at the end away from the intro.
        FikiApplication.preferencesAdapter.setFirstTimeLaunch(true)
        // Asks for the mail directly through the adapter instead of the forgot screen. `await`
        // blocks until the callback answers, so the code exists before the link is built.
        await<AccessTokenRevokeResponse> { FikiApplication.fikiAdapter.sendPasswordLink("ada@fiki.test", it) }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("fiki://reset-password?authorization_code=" + server.authorizationCodeFor("ada@fiki.test")))
        val handler = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        val screen = start<ResetPasswordActivity>(link.setClassName(handler.packageName, handler.name))
        val password = screen.findViewById<FikiEditText>(R.id.newPasswordEditText)!!
        val reset = screen.findViewById<Button>(R.id.resetPasswordButton)!!

        // Done on the still-empty password gives the required toast, and the reset button stays
        // disabled until text is typed.
        password.done()
        assertEquals(app.getString(R.string.new_password_required), latestToast())
        assertFalse(reset.isEnabled)
        password.type("analytical")
        reset.performClick()

        // The splash comes once the server has answered the reset.
        val splash = nextStartedActivity()
        // Checked before the splash is started: the old password already fails, so the server
        // applied the reset before the splash intent was fired.
        assertFalse(canLogIn("ada@fiki.test", "secret"))
        start<SplashActivity>(splash)
        // Logging in with the new password reaches `MapsActivity`, which closes the journey.
        val login = start<LogInActivity>(nextStartedActivity())
        login.findViewById<FikiEditText>(R.id.userNameEditText)!!.type("ada@fiki.test")
        login.findViewById<FikiEditText>(R.id.passwordEditText)!!.type("analytical")
        login.findViewById<Button>(R.id.loginButton)!!.performClick()
        assertEquals(MapsActivity::class.java.name, nextStartedActivity().component!!.className)
    }
}
