/*
 * Signs Ada in, opens the change-e-mail screen through the router and walks its two fields. The
 * new-address field opens only after the current address is typed, and an empty one is refused
 * with a toast. A confirmed change sends the user to log in, and afterwards only the new address
 * works with the old password.
 */
package com.talvanix.fiki.email

import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.canLogIn
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.confirmLatestAlert
import com.talvanix.fiki.done
import com.talvanix.fiki.isOpen
import com.talvanix.fiki.latestToast
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.signInAda
import com.talvanix.fiki.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J10: change the e-mail address from the Help page.
 */
@RunWith(RobolectricTestRunner::class)
class ChangeEmailActivityTest : FikiTestCase() {

    @Test
    fun confirmedNewAddressIsStoredAndLeadsToLogIn() {
        signInAda()
        FikiApplication.router.launchChangeEmailActivity(app)
        val screen = start<ChangeEmailActivity>(nextStartedActivity())
        val current = screen.findViewById<FikiEditText>(R.id.oldEmailEditText)!!
        val new = screen.findViewById<FikiEditText>(R.id.newEmailEditText)!!

        assertFalse(new.isOpen())
        current.type("ada@fiki.test")
        assertTrue(new.isOpen())
        new.done()
        assertEquals(app.getString(R.string.new_email_required), latestToast())
        new.type("countess@fiki.test")
        screen.findViewById<Button>(R.id.changeEmailButton)!!.performClick()
        // The change goes through only after the alert is confirmed.
        confirmLatestAlert()

        assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)
        // Logging in is tried on the server with both addresses.
        assertTrue(canLogIn("countess@fiki.test", "secret"))
        assertFalse(canLogIn("ada@fiki.test", "secret"))
    }
}
