/*
 * Checks the Facebook rows on the dashboard's settings tab, in order. Logging in makes user 1004's
 * token current, and a cancelled log out keeps it. A confirmed unlink clears the user's
 * permissions on the Graph server, and a confirmed log out leaves no current token. The log in
 * must come first, because unlink and log out act on the token it leaves.
 */
package com.talvanix.fiki.facebook

import android.content.DialogInterface
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import com.facebook.AccessToken
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.signInAda
import com.talvanix.fiki.dashboard.DashboardActivity
import com.talvanix.fiki.preferences.PreferencesPageType
import com.talvanix.fiki.preferences.PreferencesView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J20, the Facebook rows of the Settings tab: log in; unlink and log out, each after its
 * confirmation.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookPreferencesTest : FacebookTestCase() {

    @Test
    fun facebookRowsLogInUnlinkAndLogOut() {
        signInAda()
        graph.addUser("1004", "Ada", "Lovelace", "ada@fiki.test", "female", "12/10/1990")

        FikiApplication.router.launchDashboardActivity(app)
        val dashboard = start<DashboardActivity>(nextStartedActivity())
        // Moves the dashboard pager to item 3 before the views are searched for the
        // PreferencesView's list.
        dashboard.findViewById<ViewPager>(R.id.viewPager)!!.currentItem = 3
        val rows = views(dashboard.window.decorView).filterIsInstance<PreferencesView>().first()
                .let { views(it).filterIsInstance<RecyclerView>().first() }
        fun row(type: PreferencesPageType): View {
            // A row's adapter position is its PreferencesPageType.value. Scrolling there first
            // lets the row be bound, so its holder exists before it is read.
            rows.scrollToPosition(type.value)
            waitUntil { rows.findViewHolderForAdapterPosition(type.value) != null }
            return rows.findViewHolderForAdapterPosition(type.value)!!.itemView
        }
        fun answer(button: Int) {
            // Clicks a button on the most recent dialog, then runs the pending main looper work,
            // so whatever the button starts has happened before the next assertion.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        row(PreferencesPageType.AuthenticateViaFacebook).performClick()
        signInWithFacebook(dashboard, "1004")
        waitUntil { AccessToken.getCurrentAccessToken()?.userId == "1004" }

        // Cancelled, the log out does not happen.
        row(PreferencesPageType.LogOutViaFacebook).performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("1004", AccessToken.getCurrentAccessToken()?.userId)

        row(PreferencesPageType.UnlinkViaFacebook).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // The unlink completes asynchronously on the Graph server, so the test waits until no
        // permissions remain for 1004.
        waitUntil { graph.permissionsOf("1004").isEmpty() }

        row(PreferencesPageType.LogOutViaFacebook).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertNull(AccessToken.getCurrentAccessToken())
    }
}
