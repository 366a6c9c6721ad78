package com.talvanix.fiki.facebook

import android.content.Intent
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.register.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J5: the login screen's Facebook button; after Facebook's sign-in the app reads the profile from
 * the Graph and logs in to Fiki with the Facebook token.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest : FacebookTestCase() {

    private fun logInWithFacebook(userId: String): Intent {
        FikiApplication.router.launchLoginActivity(app)
        val login = start<LogInActivity>(nextStartedActivity())
        login.findViewById<android.view.View>(R.id.facebookButton)!!.performClick()
        signInWithFacebook(login, userId)
        return nextStartedActivity()
    }

    @Test
    fun facebookUserUnknownToFikiRegistersWithTheProfilePrefilled() {
        graph.addUser("1001", "Grace", "Hopper", "grace@fb.test", "female", "12/09/1990")
        val registration = logInWithFacebook("1001")
        assertEquals(RegistrationActivity::class.java.name, registration.component!!.className)
        assertEquals("Grace", registration.getStringExtra("First Name Provided"))
        assertEquals("grace@fb.test", registration.getStringExtra("Email Provided"))
        assertEquals("12/09/1990", registration.getStringExtra("Birthday Provided"))
    }

    @Test
    fun facebookUserWithAFikiAccountGoesToTheMap() {
        graph.addUser("1002", "Ada", "Lovelace", "ada@fiki.test", "female", "12/10/1990")
        await<FikiAccessToken> { FikiApplication.fikiAdapter.register("Ada", "Lovelace", "ada", "12/10/1990", "ada@fiki.test", "secret", 51.5f, -0.1f, it) }
        assertEquals(MapsActivity::class.java.name, logInWithFacebook("1002").component!!.className)
        val token = FikiApplication.preferencesAdapter.accessToken
        assertEquals(token, FikiAPI.accessToken)
        // The account is now linked to the Facebook user.
        assertEquals("1002", await<FikiUserProfile> { FikiApplication.fikiAdapter.getUserProfile(null, it) }.body()!!.user!!.facebookId)
    }
}
