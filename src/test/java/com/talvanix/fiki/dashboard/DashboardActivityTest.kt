/*
 * Drives the Dashboard against the test server as signed-in users and checks its tabs, the paging
 * and swipe-to-delete of notifications and conversations, the Help rows, and the load failures of
 * the two interactors. Helpers open the Dashboard through the router and select a tab by its
 * ordinal. They idle the main looper so the pager and RecyclerView lay out their views before a
 * test reads them. Server-side state is read back with a user's token through asUser, so the tests
 * check both what the screen shows and what the server holds.
 */
package com.talvanix.fiki.dashboard

import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.facebook.AccessToken
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.AccessTokenRevokeResponse
import com.talvanix.fiki.api.model.FikiMatch
import com.talvanix.fiki.chat.ChatActivity
import com.talvanix.fiki.email.ChangeEmailActivity
import com.talvanix.fiki.help.HelpPageType
import com.talvanix.fiki.info.AppInfoActivity
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.password.change.ChangePasswordActivity
import com.talvanix.fiki.startup.StartupActivity
import com.talvanix.fiki.user.UserProfileActivity
import com.google.gson.JsonElement
import net.hockeyapp.android.FeedbackActivity
import net.hockeyapp.android.FeedbackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * J21 Dashboard, J22 notifications, J23 conversations, J26 help, J27 log out, J28 deactivate and
 * J30 app info, each through the Dashboard as the map opens it.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest : SignedInTestCase() {

    /**
     * A null page passes a null value; the first test shows the Dashboard then opens with the
     * notifications header.
     */
    private fun open(page: DashboardPagerType? = null): DashboardActivity {
        FikiApplication.router.launchDashboardActivity(app, page?.value)
        return start(nextStartedActivity())
    }

    private fun header(dashboard: DashboardActivity) =
            dashboard.findViewById<View>(R.id.headerView)!!.findViewById<TextView>(R.id.title)!!.text.toString()

    /** Taps the page's tab and returns the page. */
    private fun page(dashboard: DashboardActivity, type: DashboardPagerType): View {
        // Tabs are picked by enum ordinal, so the tab order must follow DashboardPagerType's
        // declaration order.
        dashboard.findViewById<TabLayout>(R.id.tabLayout)!!.getTabAt(type.ordinal)!!.select()
        // Idling runs the posted selection so the pager attaches the page's view.
        shadowOf(Looper.getMainLooper()).idle()
        val pager = dashboard.findViewById<ViewPager>(R.id.viewPager)!!
        // The pager may hold neighbouring pages too; first picks the one of the page's class and
        // throws if none is attached.
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { type.instanceToLoad.isInstance(it) }
    }

    private fun row(list: RecyclerView, position: Int): View {
        // A view holder exists only for a laid-out position, so the list is scrolled there and the
        // looper idled before the lookup.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text.toString()

    /**
     * Presses the positive button of the newest AlertDialog and idles so the click's work runs.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notifications(token: String) = asUser(token) {
        // Reads up to 100 notifications from offset 0 on the server as that user, apart from what
        // the screen holds.
        await<JsonElement> { FikiApplication.fikiAdapter.getDashboardNotifications(0, 100, it) }.body()!!.asJsonArray
    }

    private fun conversations(token: String) = asUser(token) {
        // The same server read for the user's conversations.
        await<JsonElement> { FikiApplication.fikiAdapter.getDashboardMessages(0, 100, it) }.body()!!.asJsonArray
    }

    @Test
    fun theMapButtonsOpenTheDashboardWhoseTabsShowTheirHeadersAndBackGoesToTheMap() {
        signIn(register("Ada"))
        FikiApplication.router.launchMapsActivity(app)
        val maps = start<MapsActivity>(nextStartedActivity())
        // The settings button's screen shows the settings header.
        maps.findViewById<Button>(R.id.changePreferencesButton)!!.performClick()
        assertEquals(app.getString(R.string.settings), header(start(nextStartedActivity())))

        // The header's right button opens the Dashboard with the notifications header.
        maps.findViewById<View>(R.id.headerView)!!.findViewById<Button>(R.id.rightButton)!!.performClick()
        val dashboard = start<DashboardActivity>(nextStartedActivity())
        assertEquals(app.getString(R.string.notifications), header(dashboard))
        val titles = mapOf(DashboardPagerType.Profile to R.string.you, DashboardPagerType.Messages to R.string.messages,
                DashboardPagerType.Settings to R.string.settings, DashboardPagerType.Help to R.string.help)
        // Each tab swaps the shared header title.
        titles.forEach { (type, title) ->
            page(dashboard, type)
            assertEquals(app.getString(title), header(dashboard))
        }
        // Back leaves the Dashboard by starting MapsActivity.
        dashboard.onBackPressed()
        assertEquals(MapsActivity::class.java.name, nextStartedActivity().component!!.className)
    }

    @Test
    fun notificationsPageInOpenTheAdmirerAndAreDeletedBySwiping() {
        val ada = register("Ada")
        val bob = register("Bob")
        val adaId = idOf(ada)
        // Bob admires Ada 26 times over, taking it back in between: 26 notifications, 2 pages.
        asUser(bob) {
            repeat(26) { time ->
                if (time > 0) await<AccessTokenRevokeResponse> { FikiApplication.fikiAdapter.dislike(adaId, it) }
                await<FikiMatch> { FikiApplication.fikiAdapter.like(adaId, it) }
            }
        }
        signIn(ada)
        val list = page(open(), DashboardPagerType.Notifications).findViewById<RecyclerView>(R.id.recyclerview)!!
        // The first load stops at 25 rows.
        waitUntil { list.adapter?.itemCount == 25 }
        assertTrue(text(row(list, 0), R.id.title).endsWith("Bob Test"))
        assertEquals("Bob Test admires you.", text(row(list, 0), R.id.description))

        // Bringing the last held row into view triggers the load of more, which adds the 26th.
        row(list, 24)
        waitUntil { list.adapter?.itemCount == 26 }
        assertEquals("Bob Test admires you.", text(row(list, 25), R.id.description))

        // Tapping a notification opens the admirer's profile by id and marks the notification
        // acknowledged on the server.
        row(list, 0).performClick()
        val profile = nextStartedActivity()
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(idOf(bob), profile.getLongExtra("My User ID Provided", 0))
        assertEquals(1, notifications(ada)[0].asJsonObject["isAcknowledged"].asInt)

        // Swiping deletes the notification on the server and drops its row from the adapter too.
        swipe(list, 0)
        waitUntil { notifications(ada).size() == 25 }
        assertEquals(25, list.adapter!!.itemCount)
    }

    @Test
    fun withoutNotificationsOrMessagesThePagesSaySo() {
        val ada = register("Ada")
        val bob = register("Bob")
        signIn(ada)
        val empty = open()
        // With nothing on the server, both pages end up showing the empty-state text.
        listOf(DashboardPagerType.Notifications, DashboardPagerType.Messages).forEach { type ->
            val text = page(empty, type).findViewById<View>(R.id.noImagesTextView)!!
            waitUntil { text.visibility == View.VISIBLE }
        }

        asUser(bob) { await<FikiMatch> { FikiApplication.fikiAdapter.like(idOf(ada), it) } }
        val page = page(open(), DashboardPagerType.Notifications)
        val list = page.findViewById<RecyclerView>(R.id.recyclerview)!!
        waitUntil { list.adapter?.itemCount == 1 }
        row(list, 0)
        swipe(list, 0)
        waitUntil { notifications(ada).size() == 0 }
        // Deleting the last notification brings the empty-state text back, and no toast reports an
        // error.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.noImagesTextView)!!.visibility)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun conversationsShowTheirLatestMessageOpenTheChatAndAreArchivedBySwiping() {
        val ada = register("Ada")
        val bob = register("Bob")
        val cy = register("Cy")
        // The chat screen receives the profile image as mediaUrl with ".jpg" appended.
        val myImage = uploadImage(ada).body()!!.asJsonObject["mediaUrl"].asString + ".jpg"
        signIn(ada)
        // Ada's id comes from the data store that signIn filled by loading her profile.
        val adaId = FikiApplication.fikiDataStore.userId!!
        // These make two inbound conversations; Ada's reply makes Bob's the most recent, so it is
        // row 0 with "Hi Bob" as its latest message.
        send(bob, adaId, "Hi Ada")
        send(cy, adaId, "Hello from Cy")
        send(ada, idOf(bob), "Hi Bob")

        val page = page(open(), DashboardPagerType.Messages)
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)!!
        waitUntil { list.adapter?.itemCount == 2 }
        assertTrue(text(row(list, 0), R.id.title).endsWith("Bob Test"))
        assertEquals("Hi Bob", text(row(list, 0), R.id.description))
        assertEquals("Hello from Cy", text(row(list, 1), R.id.description))

        // A tap beside the rows opens nothing.
        page.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Peeking leaves any started intent queued.
        assertNull(shadowOf(app).peekNextStartedActivity())

        // The chat intent carries Bob's id and name and Ada's own image.
        row(list, 0).performClick()
        val chat = nextStartedActivity()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(idOf(bob), chat.getLongExtra("Their User ID Provided", 0))
        assertEquals("Bob Test", chat.getStringExtra("Person User Name"))
        assertEquals(myImage, chat.getStringExtra("My Image Source"))

        // Row 1 is Cy's conversation; archiving it removes it for Ada only, since Cy still lists
        // it.
        swipe(list, 1)
        waitUntil { conversations(ada).size() == 1 }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(1, conversations(cy).size())
    }

    /** Runs [load] as the page does and returns the failure it reports, or null for success. */
    private fun failureOf(load: (() -> Unit, (Throwable) -> Unit) -> Unit): Throwable? {
        // The two callbacks share these locals, and the success callback leaves failure null.
        var done = false
        var failure: Throwable? = null
        load({ done = true }, { failure = it; done = true })
        // The loads call back asynchronously, so the result is read only after one of the
        // callbacks has fired.
        waitUntil { done }
        return failure
    }

    @Test
    fun failedLoadsAreReportedAndTheNextLoadOfMoreGoesOnAfterTheRowsHeld() {
        val ada = register("Ada")
        val bob = register("Bob")
        asUser(bob) { await<FikiMatch> { FikiApplication.fikiAdapter.like(idOf(ada), it) } }
        send(bob, idOf(ada), "Hi Ada")
        signIn(ada)
        // The interactors are called directly rather than through the pages.
        val notifications = FikiApplication.notificationsModelInteractor
        val messages = FikiApplication.messagesModelInteractor
        // Loads through the broken gateway hand a throwable to the failure callback.
        behindBrokenGateway {
            assertNotNull(failureOf(notifications::retrieveMoreNotifications))
            assertNotNull(failureOf(messages::retrieveMessages))
        }
        // With the gateway working again, the first loads succeed and hold one notification and
        // one conversation.
        assertNull(failureOf(notifications::retrieveNotifications))
        assertNull(failureOf(messages::retrieveMessages))

        // A load of more that cannot reach the server, then one that can.
        server.stop()
        assertNotNull(failureOf(notifications::retrieveMoreNotifications))
        assertNotNull(failureOf(messages::retrieveMoreMessages))
        server.start()
        // The results are ignored; what counts is that the rows held survive the failed load of
        // more and are not doubled by the next one.
        failureOf(notifications::retrieveMoreNotifications)
        failureOf(messages::retrieveMoreMessages)
        assertEquals(1, notifications.list!!.size)
        assertEquals(1, messages.list!!.size)
    }

    /**
     * Help rows are found by HelpPageType ordinal, so the list must follow the enum's order.
     */
    private fun helpRow(dashboard: DashboardActivity, type: HelpPageType): View =
            row(page(dashboard, DashboardPagerType.Help).findViewById(R.id.recycler_view)!!, type.ordinal)

    @Test
    fun helpRowsOpenTheirScreens() {
        val ada = register("Ada")
        signIn(ada)
        // The splash registers HockeyApp's feedback at the start.
        FeedbackManager.register(app)
        // A stored credential name gives the last row something to clear.
        FikiApplication.preferencesAdapter.credentialUserName = "ada@fiki.test"
        val dashboard = open(DashboardPagerType.Help)
        val opened = mapOf(HelpPageType.BuildVersion to AppInfoActivity::class.java,
                HelpPageType.GettingStartedGuide to StartupActivity::class.java,
                HelpPageType.ChangeYourPassword to ChangePasswordActivity::class.java,
                HelpPageType.ChangeYourEmail to ChangeEmailActivity::class.java,
                HelpPageType.ProvideFeedback to FeedbackActivity::class.java)
        opened.forEach { (type, screen) ->
            helpRow(dashboard, type).performClick()
            // The type name is the failure message, naming the row whose screen was wrong.
            assertEquals(type.name, screen.name, nextStartedActivity().component!!.className)
        }
        // FAQ and support open a VIEW intent on the URL held in string resources.
        mapOf(HelpPageType.FAQ to R.string.website_faq, HelpPageType.TechnicalSupport to R.string.website_support).forEach { (type, site) ->
            helpRow(dashboard, type).performClick()
            val browser = nextStartedActivity()
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(app.getString(site), browser.dataString)
        }
        helpRow(dashboard, HelpPageType.ContactUs).performClick()
        // Contact us starts a chooser, and the mail intent sits in its EXTRA_INTENT.
        val mail = nextStartedActivity().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.email_recipient), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals(app.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(app.getString(R.string.email_body), mail.getStringExtra(Intent.EXTRA_TEXT))
        helpRow(dashboard, HelpPageType.RemoveGoogleCredential).performClick()
        // Removing the credential asks first, then clears the stored name.
        confirm()
        assertNull(FikiApplication.preferencesAdapter.credentialUserName)
    }

    @Test
    fun appInfoShowsTheVersionAndBuild() {
        signIn(register("Ada"))
        helpRow(open(DashboardPagerType.Help), HelpPageType.BuildVersion).performClick()
        val info = start<AppInfoActivity>(nextStartedActivity())
        // The version and build lines read label, ": " and value.
        assertEquals(app.getString(R.string.version) + ": 1.5", info.findViewById<TextView>(R.id.versionTextView)!!.text.toString())
        assertEquals(app.getString(R.string.build_version_name) + ": 2019102415", info.findViewById<TextView>(R.id.buildTextView)!!.text.toString())
    }

    @Test
    fun logOutClearsTheTokensAndOpensLogIn() {
        signIn(register("Ada"))
        // A current Facebook token shows that log out clears it as well.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "app", "fb-user", null, null, null, null, null, null))
        val dashboard = open(DashboardPagerType.Help)
        helpRow(dashboard, HelpPageType.LogOut).performClick()
        confirm()
        assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)
        assertTrue(dashboard.isFinishing)
        // Log out leaves empty strings, not null, in the preferences and FikiAPI.
        assertEquals("", FikiApplication.preferencesAdapter.accessToken)
        assertEquals("", FikiAPI.accessToken)
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun deactivatingTellsTheServerAndLogsOut() {
        val ada = register("Ada")
        signIn(ada)
        val dashboard = open(DashboardPagerType.Help)
        helpRow(dashboard, HelpPageType.Deactivate).performClick()
        confirm()
        assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)
        // The server-side change is awaited by polling the profile.
        waitUntil { profileOf(ada).user!!.activated == 0 }
        assertEquals("", FikiAPI.accessToken)
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun deactivatingBehindABrokenGatewayLeavesTheAccountActive() {
        signIn(register("Ada"))
        val dashboard = open(DashboardPagerType.Help)
        behindBrokenGateway {
            helpRow(dashboard, HelpPageType.Deactivate).performClick()
            confirm()
            // Even when the call fails the app goes to log in, but the stored activated flag stays
            // 1.
            assertEquals(LogInActivity::class.java.name, nextStartedActivity().component!!.className)
            assertEquals(1, FikiApplication.fikiDataStore.activated)
        }
    }
}
