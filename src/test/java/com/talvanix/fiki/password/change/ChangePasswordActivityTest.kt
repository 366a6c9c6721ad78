/*
 * Signs in the test user, opens the change-password screen through the router, and tries a wrong
 * current password and then the right one. The new-password field opens only once the current one
 * has text. The screen finishes only after the server accepts the change, and `canLogIn` then
 * checks both the new and the old password.
 */
package com.talvanix.fiki.password.change

import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.canLogIn
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.done
import com.talvanix.fiki.isOpen
import com.talvanix.fiki.latestToast
import com.talvanix.fiki.signInAda
import com.talvanix.fiki.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J9: change the password from the Help page.
 */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest : FikiTestCase() {

    @Test
    fun currentAndNewPasswordChangeItAndClose() {
        signInAda()
        FikiApplication.router.launchChangePasswordActivity(app)
        val screen = start<ChangePasswordActivity>(nextStartedActivity())
        val current = screen.findViewById<FikiEditText>(R.id.oldPasswordEditText)!!
        val new = screen.findViewById<FikiEditText>(R.id.newPasswordEditText)!!
        val change = screen.findViewById<Button>(R.id.changePasswordButton)!!

        // The new field starts closed. Done on the empty current field gives the
        // current-password-required toast.
        assertFalse(new.isOpen())
        current.done()
        assertEquals(app.getString(R.string.current_password_required), latestToast())
        current.type("guess")
        assertTrue(new.isOpen())
        new.type("analytical")
        change.performClick()
        // The wrong password leaves the screen open, so the same fields can be retyped and the
        // change sent again.
        waitUntil { latestToast() == "The current password is incorrect." }
        assertFalse(screen.isFinishing)

        current.type("secret")
        change.performClick()
        // Finishing is awaited and not asserted at once, because the server answers
        // asynchronously.
        waitUntil { screen.isFinishing }
        assertTrue(canLogIn("ada@fiki.test", "analytical"))
        assertFalse(canLogIn("ada@fiki.test", "secret"))
    }
}
