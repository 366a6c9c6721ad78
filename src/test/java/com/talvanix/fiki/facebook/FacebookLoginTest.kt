/*
 * Drives the Facebook button on the log-in screen against a fake Graph. signInWithFacebook
 * completes Facebook's sign-in, after which the app reads the profile and either registers or logs
 * in to Fiki. An unknown Facebook user lands on registration with fields filled from the Graph,
 * and a known e-mail goes to the map and links the account. A Graph that cannot be reached leaves
 * the app on the log-in screen with a toast, and a null user id stands for backing out.
 */
package com.talvanix.fiki.facebook

import android.view.View
import com.facebook.Profile
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.register.RegistrationActivity
import com.talvanix.fiki.registerAda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * J5: the login screen's Facebook button; after Facebook's sign-in the app reads the profile from
 * the Graph and logs in to Fiki with the Facebook token.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest : FacebookTestCase() {

    /**
     * Opens log-in through the router, taps the button and completes Facebook's step for userId.
     */
    private fun logInWithFacebook(userId: String?): LogInActivity {
        FikiApplication.router.launchLoginActivity(app)
        val login = start<LogInActivity>(nextStartedActivity())
        login.findViewById<View>(R.id.facebookButton)!!.performClick()
        signInWithFacebook(login, userId)
        return login
    }

    @Test
    fun facebookUserUnknownToFikiRegistersWithTheProfilePrefilled() {
        graph.addUser("1001", "Grace", "Hopper", "grace@fb.test", "female", "12/09/1990")
        logInWithFacebook("1001")
        val registration = start<RegistrationActivity>(nextStartedActivity())
        fun field(id: Int) = registration.findViewById<FikiEditText>(id)!!.text
        // The Graph's first name, last name, e-mail and birthday fill the matching fields in that
        // order.
        assertEquals(listOf("Grace", "Hopper", "grace@fb.test", "12/09/1990"),
                listOf(field(R.id.firstNameEditText), field(R.id.lastNameEditText), field(R.id.emailEditText), field(R.id.birthdayEditText)))
    }

    @Test
    fun facebookUserWithAFikiAccountGoesToTheMap() {
        graph.addUser("1002", "Ada", "Lovelace", "ada@fiki.test", "female", "12/10/1990")
        // Registering Ada first gives the Graph user's e-mail a Fiki account.
        registerAda()
        logInWithFacebook("1002")
        assertEquals(MapsActivity::class.java.name, nextStartedActivity().component!!.className)
        // The token stored by the log-in is the one FikiAPI sends.
        assertEquals(FikiApplication.preferencesAdapter.accessToken, FikiAPI.accessToken)
        // The account is now linked to the Facebook user.
        assertEquals("1002", await<FikiUserProfile> { FikiApplication.fikiAdapter.getUserProfile(null, it) }.body()!!.user!!.facebookId)
    }

    @Test
    fun aGraphErrorAfterTheSignInIsShownOnTheLoginScreen() {
        graph.addUser("1003", "Ada", "Lovelace", "ada@fiki.test", "female", "12/10/1990")
        FikiApplication.router.launchLoginActivity(app)
        val login = start<LogInActivity>(nextStartedActivity())
        login.findViewById<View>(R.id.facebookButton)!!.performClick()
        // The profile is known from an earlier sign-in; the Graph cannot be reached for the e-mail.
        Profile.setCurrentProfile(Profile("1003", "Ada", null, "Lovelace", "Ada Lovelace", null))
        // Stopping the Graph makes the e-mail request fail.
        graph.stop()
        signInWithFacebook(login, "1003")
        // The toast carries the Graph host from the failed request.
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("graph.fiki.test") == true }
        // No screen is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun backingOutOfFacebookStaysOnTheLoginScreen() {
        val login = logInWithFacebook(null)
        // Idling lets any pending callback run before checking that nothing started.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(false, login.isFinishing)
    }
}
