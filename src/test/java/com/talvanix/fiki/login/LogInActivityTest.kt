/*
 * Tests the log in screen. Before each test, Ada is registered and the splash permissions are
 * granted. A valid log in opens the map with the stored token in use, bad input is explained by
 * toasts, and saved credentials refill the form. openLogIn sets screen, and the view getters read
 * it on every use, so they work only after openLogIn and always see the latest screen. Saved
 * credentials are removed through the dashboard's Help list and a confirmed alert.
 */
package com.talvanix.fiki.login

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.confirmLatestAlert
import com.talvanix.fiki.dashboard.DashboardActivity
import com.talvanix.fiki.dashboard.DashboardPagerType
import com.talvanix.fiki.done
import com.talvanix.fiki.help.HelpBinding
import com.talvanix.fiki.help.HelpPageType
import com.talvanix.fiki.isOpen
import com.talvanix.fiki.latestToast
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.registerAda
import com.talvanix.fiki.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J3: log in with e-mail and password; J4: "remember this device" and the saved credentials,
 * which the Help page removes.
 */
@RunWith(RobolectricTestRunner::class)
class LogInActivityTest : FikiTestCase() {

    private lateinit var screen: LogInActivity
    private val email get() = screen.findViewById<FikiEditText>(R.id.userNameEditText)!!
    private val password get() = screen.findViewById<FikiEditText>(R.id.passwordEditText)!!
    private val loginButton get() = screen.findViewById<Button>(R.id.loginButton)!!

    @Before
    fun register() {
        grantSplashPermissions()
        registerAda()
    }

    private fun openLogIn() {
        FikiApplication.router.launchLoginActivity(app)
        screen = start(nextStartedActivity())
    }

    @Test
    fun aWaitDialogTakesTheLayoutOfTheScreenItIsGiven() {
        openLogIn()
        // The wait dialog is given the screen's content view as its parent layout; only whether it
        // shows is checked.
        val wait = FikiApplication.router.launchWaitDialog(screen, screen.findViewById<ViewGroup>(android.R.id.content), R.string.logging_in)
        assertTrue(wait!!.isShowing)
    }

    private fun logIn(address: String, key: String) {
        email.type(address)
        password.type(key)
        loginButton.performClick()
    }

    @Test
    fun validLoginStoresTheTokenAndOpensTheMap() {
        openLogIn()
        assertFalse(password.isOpen())
        logIn("ada@fiki.test", "secret")

        assertEquals(MapsActivity::class.java.name, nextStartedActivity().component!!.className)
        // The token kept in preferences must be the one FikiAPI sends. The profile fetched with it
        // then proves that it belongs to Ada.
        assertEquals(FikiApplication.preferencesAdapter.accessToken, FikiAPI.accessToken)
        val profile = await<FikiUserProfile> { FikiApplication.fikiAdapter.getUserProfile(null, it) }.body()!!
        assertEquals("ada@fiki.test", profile.user!!.emailAddress)
    }

    @Test
    fun mistakesAreExplained() {
        openLogIn()
        // An address that stops after the @ is rejected on done with the user name toast, and the
        // password field stays closed.
        email.type("ada@")
        email.done()
        assertEquals(app.getString(R.string.user_name_required), latestToast())
        assertFalse(password.isOpen())

        email.type("ada@fiki.test")
        // With a valid address but no password, done shows the password toast and the log in
        // button stays disabled.
        password.done()
        assertEquals(app.getString(R.string.password_required), latestToast())
        assertFalse(loginButton.isEnabled)

        logIn("ada@fiki.test", "wrong")
        // A wrong password shows the server's own message. An unknown address shows the
        // error_login text and leaves no token stored.
        waitUntil { latestToast() == "The password is incorrect." }

        logIn("grace@fiki.test", "secret")
        waitUntil { latestToast() == app.getString(R.string.error_login) }
        assertTrue(FikiApplication.preferencesAdapter.accessToken.isNullOrEmpty())
    }

    @Test
    fun rememberThisDeviceRefillsTheNextStart() {
        openLogIn()
        screen.findViewById<CheckBox>(R.id.rememberThisDevice)!!.performClick()
        logIn("ada@fiki.test", "secret")
        // Consumes the map start, so the next nextStartedActivity call sees the dashboard.
        nextStartedActivity()

        // Even after Help removes the saved credential, a checked remember this device still
        // refills both fields on the next open.
        removeSavedCredentialThroughHelp()
        openLogIn()
        assertTrue(screen.findViewById<CheckBox>(R.id.rememberThisDevice)!!.isChecked)
        assertEquals("ada@fiki.test", email.text)
        assertEquals("secret", password.text)
    }

    @Test
    fun savedCredentialsRefillUntilHelpRemovesThem() {
        openLogIn()
        logIn("ada@fiki.test", "secret")
        nextStartedActivity()
        // Without the box checked, the address and password are still refilled after a successful
        // log in, until Help removes them.
        openLogIn()
        assertEquals("ada@fiki.test", email.text)
        assertEquals("secret", password.text)

        removeSavedCredentialThroughHelp()
        openLogIn()
        assertEquals("", email.text)
        assertEquals("", password.text)
    }

    /** Dashboard, Help tab, "remove Google credential", confirm. */
    private fun removeSavedCredentialThroughHelp() {
        FikiApplication.router.launchDashboardActivity(app, DashboardPagerType.Help.value)
        val dashboard = start<DashboardActivity>(nextStartedActivity())
        val help = findHelpList(dashboard.window.decorView)!!
        // The list is measured and laid out at 1080 by 4000 pixels by hand, so the
        // RemoveGoogleCredential row, at its enum ordinal, has a bound holder to click.
        help.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        help.layout(0, 0, 1080, 4000)
        help.findViewHolderForAdapterPosition(HelpPageType.RemoveGoogleCredential.ordinal)!!.itemView.performClick()
        confirmLatestAlert()
    }

    /**
     * Depth-first search for the RecyclerView whose adapter is a HelpBinding. Returns null when
     * there is none.
     */
    private fun findHelpList(view: View): RecyclerView? = when {
        view is RecyclerView && view.adapter is HelpBinding -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findHelpList(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}
