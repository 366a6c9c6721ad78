/*
 * Walks a signed-in account through every page of `StartupActivity`, started with the new-task and
 * clear-task flags. It checks each page's title and header buttons and enters profile and
 * preference values along the way. After Finish, the guide is paused and stopped before the test
 * waits on the account, and the entered values are read back from the server. A fresh splash start
 * then shows that the guide is skipped from now on.
 */
package com.talvanix.fiki.startup

import android.content.Intent
import android.support.v4.view.ViewPager
import android.widget.Switch
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.GuideTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.preferences.PreferencesPageType
import com.talvanix.fiki.preferences.PreferencesView
import com.talvanix.fiki.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * J11: the start-up guide the registration opens: six pages with their header buttons; what the
 * user gives is saved when the guide goes away, Finish opens the map, and the next start skips the
 * guide.
 */
@RunWith(RobolectricTestRunner::class)
class StartupActivityTest : GuideTestCase() {

    @Test
    fun guideSavesProfileAndPreferencesAndFinishesOnTheMapForGood() {
        signIn()
        // As the registration opens it once the new account is read.
        FikiApplication.router.launchStartUpActivity(app, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // `launch` returns the Robolectric controller, so the guide's lifecycle can be driven
        // later. `get` gives the activity.
        val controller = launch<StartupActivity>(nextStartedActivity())
        val guide = controller.get()
        val pager = guide.findViewById<ViewPager>(R.id.viewPager)!!
        val right = guide.button(R.id.rightButton)
        assertEquals("Welcome", guide.text(R.id.title))
        // The welcome page shows no forward button.
        assertFalse(right.visible())

        pager.currentItem = 1 // the welcome page is swiped away
        idle()
        assertEquals("Your profile", guide.text(R.id.title))
        assertEquals("→", right.text)
        // The first name is prefilled from the signed-in account.
        assertEquals("Ada", guide.field(R.id.firstNameEditText).text.toString())
        // A mistake the page checks: Done on an emptied birthday.
        val birthday = guide.field(R.id.birthdayEditText)
        birthday.setText("")
        birthday.done()
        assertEquals("Please enter your birthday.", ShadowToast.getTextOfLatestToast())
        // The raw digits 12101990 come back formatted by the birthday mask as 12/10/1990.
        birthday.setText("12101990")
        assertEquals("12/10/1990", birthday.text.toString())
        guide.field(R.id.biographyEditText).setText("Writes programs for engines.")

        right.performClick()
        idle()
        assertEquals("Your photos", guide.text(R.id.title))
        assertEquals("Photo", guide.button(R.id.leftButton).text)
        assertFalse(right.visible()) // photos and video are swiped past, as in the profile editor
        // The video and preferences pages, at indices 3 and 4, are reached by setting the pager,
        // since the forward button is hidden on the photos page.
        pager.currentItem = 3
        idle()
        assertEquals("Your video", guide.text(R.id.title))
        assertEquals("Video", guide.button(R.id.leftButton).text)
        pager.currentItem = 4
        idle()
        assertEquals("Your preferences", guide.text(R.id.title))
        // The Men switch is turned off here, and that is what the account check after the guide
        // stops looks for.
        pager.page<PreferencesView>().row(PreferencesPageType.Men.value).findViewById<Switch>(R.id.toggleSwitch).performClick()
        right.performClick()
        idle()
        assertEquals("All done", guide.text(R.id.title))

        guide.button(R.id.finishButton).performClick()
        assertEquals(MapsActivity::class.java.name, nextStartedActivity().component!!.className)
        controller.pause().stop() // the map covers the guide
        // `men == 0` shows that the save reached the server. The bio and the activated flag come
        // from the same account.
        waitUntil { account().preferences?.men == 0 }
        val user = account().user!!
        assertEquals("Writes programs for engines.", user.bio)
        assertEquals(1, user.activated)

        // The next start goes to the map, not back to the guide.
        grantSplashPermissions()
        // Built from the launcher intent, as a real start would be.
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        assertEquals(MapsActivity::class.java.name, nextStartedActivity().component!!.className)
    }
}
