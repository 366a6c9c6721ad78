/*
 * Opens the intro through the router and checks that its pager has one page per IntroPagerType,
 * five in all, each showing its title. Both skip and, on the last page, done lead to the log in.
 * After a skip, a fresh SplashActivity also goes straight to the log in, showing the intro is not
 * started again.
 */
package com.talvanix.fiki.intro

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J2: a new user's intro, its five pages, and leaving it for the log in.
 */
@RunWith(RobolectricTestRunner::class)
class IntroActivityTest : FikiTestCase() {

    private fun openIntro(): IntroActivity {
        FikiApplication.router.launchIntroActivity(app)
        return start(nextStartedActivity())
    }

    @Test
    fun showsFivePagesAndSkipLeadsToLogInForGood() {
        val intro = openIntro()
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        IntroPagerType.values().forEach { page ->
            pager.currentItem = page.ordinal
            // The pager keeps neighbouring pages as children too, so each title is searched for
            // among all children rather than at one index.
            val shown = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
            assertTrue(shown.contains(intro.getString(page.titleId)))
        }

        intro.findViewById<Button>(R.id.skipButton).performClick()
        assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)

        // The next start goes straight to the log in.
        grantSplashPermissions()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)
    }

    @Test
    fun doneShowsOnlyOnTheLastPage() {
        val intro = openIntro()
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        val done = intro.findViewById<Button>(R.id.doneButton)
        assertEquals(View.GONE, done.visibility)

        pager.setCurrentItem(4, true)
        // The smooth scroll animates. Calling computeScroll in each poll advances the scroller, so
        // the page change, and the done button turning visible, can complete.
        waitUntil { pager.computeScroll(); done.visibility == View.VISIBLE }
        done.performClick()
        assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)
    }
}
