/*
 * Tests the own-profile tab of the Dashboard, the profile editor reached from its pencil, and the
 * editor's preferences page, each opened as the router opens it. Results are checked against the
 * account that `account()` reads back from the server. Saving is asynchronous: the editor saves on
 * Back, and the preferences page saves a second after its last change, so the tests wait on server
 * state rather than on the UI. One test runs behind a broken gateway: the editor still closes,
 * while a direct preferences save reports the error.
 */
package com.talvanix.fiki.profile

import android.graphics.Bitmap
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.GuideTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiPhoto
import com.talvanix.fiki.api.model.FikiUser
import com.talvanix.fiki.common.type.GenderType
import com.talvanix.fiki.dashboard.DashboardActivity
import com.talvanix.fiki.dashboard.DashboardPagerType
import com.talvanix.fiki.media.FullScreenImageActivity
import com.talvanix.fiki.preferences.PreferencesPageType
import com.talvanix.fiki.preferences.PreferencesView
import com.talvanix.fiki.profile.edit.ProfileEditActivity
import com.talvanix.fiki.router.FikiRouter
import io.apptik.widget.MultiSlider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * J15, J12 and J20: the own profile page on the Dashboard, its pencil to the profile editor, and
 * the editor's preferences page.
 */
@RunWith(RobolectricTestRunner::class)
class OwnProfileTest : GuideTestCase() {

    /** The Dashboard on its Profile tab, started as the app starts it. */
    private fun openProfileTab(): DashboardActivity {
        // Launches with the Profile tab's value, so the dashboard opens on that page. It then
        // waits for the full name, which is filled once the profile has loaded.
        FikiApplication.router.launchDashboardActivity(app, DashboardPagerType.Profile.value)
        val dashboard = launch<DashboardActivity>(nextStartedActivity()).get()
        waitUntil { dashboard.text(R.id.fullNameTextView).isNotEmpty() }
        return dashboard
    }

    private fun openEditor(): ProfileEditActivity {
        // The dashboard's right header button is the pencil, and its click fires the editor intent
        // picked up next.
        openProfileTab().button(R.id.rightButton).performClick() // the pencil
        return launch<ProfileEditActivity>(nextStartedActivity()).get()
    }

    /** Signs in and opens the editor's preferences page. */
    private fun openPreferencesPage(): PreferencesView {
        signIn()
        val pager = openEditor().findViewById<ViewPager>(R.id.viewPager)!!
        // Index 3 is the editor's preferences page. `idle` lets the pager lay the page out before
        // it is looked up.
        pager.currentItem = 3
        idle()
        return pager.page<PreferencesView>()
    }

    @Test
    fun profileTabShowsTheAccountAndItsImageFullScreen() {
        signIn()
        // An 8 by 8 JPEG is enough to give the account a photo whose image the tab then fetches.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        await<FikiPhoto> { FikiApplication.fikiAdapter.uploadPhoto(1, null, fileData = "data:image/jpg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), callback = it) }
        val id = account().user!!.userId!!
        // Stores a biography through the adapter before the tab opens, so the tab must show data
        // read from the server.
        await<FikiUser> { FikiApplication.fikiAdapter.updateUser(id, null, null, "ada", null, null, null, "Poet of science.", null, null, null, null, 1, it) }

        val dashboard = openProfileTab()
        assertEquals("You", dashboard.text(R.id.title))
        assertEquals("Ada Lovelace", dashboard.text(R.id.fullNameTextView))
        assertEquals("Poet of science.", dashboard.text(R.id.biographyTextView))
        val image = dashboard.findViewById<ImageView>(R.id.profileImageView)!!
        waitUntil { pictureIn(image) } // fetched from /upload/upload
        image.performClick()
        val (request, _) = startedForResult<FullScreenImageActivity>(dashboard, FikiRouter.FikiMediaEditRequest)
        // The full-screen request carries the default image's media id and the can-edit flag,
        // since the image belongs to the viewer.
        assertEquals(account().defaultImage!!.userMediaId, request.getLongExtra("User Media ID Provided", 0))
        assertTrue(request.getBooleanExtra("Can Edit Selected Media", false))
    }

    @Test
    fun editorSavesTheProfileOnBackAndTheAccountStaysActive() {
        signIn()
        val editor = openEditor()
        assertEquals("Ada", editor.field(R.id.firstNameEditText).text.toString())
        // A mistake the page checks: Done on an emptied first name.
        editor.field(R.id.firstNameEditText).setText("")
        editor.field(R.id.firstNameEditText).done()
        assertEquals("Please enter your first name.", ShadowToast.getTextOfLatestToast())
        // A new first name, and below a new biography and the Women switch, are all changed before
        // Back, so one save must carry all of them.
        editor.field(R.id.firstNameEditText).setText("Augusta Ada")
        editor.field(R.id.biographyEditText).setText("Wrote the first program.")
        val pager = editor.findViewById<ViewPager>(R.id.viewPager)!!
        pager.currentItem = 3
        idle()
        // The Women switch starts on, so one click turns it off.
        pager.page<PreferencesView>().row(PreferencesPageType.Women.value).findViewById<Switch>(R.id.toggleSwitch).performClick()

        // Back alone saves. The server's account then has the joined full name, the new bio, the
        // account still activated and `women` off.
        editor.onBackPressed()
        waitUntil { editor.isFinishing }
        val profile = account()
        assertEquals("Augusta Ada Lovelace", profile.user!!.fullName)
        assertEquals("Wrote the first program.", profile.user!!.bio)
        assertEquals(1, profile.user!!.activated)
        assertEquals(0, profile.preferences!!.women)
    }

    @Test
    fun everyPreferenceRowIsSavedAndFacebookLogOutAsksFirst() {
        val page = openPreferencesPage()
        val switches = listOf(PreferencesPageType.Discoverable, PreferencesPageType.Men, PreferencesPageType.Women,
                PreferencesPageType.Friendship, PreferencesPageType.Casual, PreferencesPageType.Dating,
                PreferencesPageType.NewMatches, PreferencesPageType.NewMessages, PreferencesPageType.NewAdmirers)
        // Each of the nine switches starts on and is clicked once, so the list of nine zeros below
        // shows every row was saved.
        switches.forEach { page.row(it.value).findViewById<Switch>(R.id.toggleSwitch).performClick() }
        // The age thumbs are set directly to 25 and 40, and the radius seek bar to 120.
        page.row(PreferencesPageType.Age.value).findViewById<MultiSlider>(R.id.rangeSlider).run {
            getThumb(0).value = 25
            getThumb(1).value = 40
        }
        page.row(PreferencesPageType.DistanceRadius.value).findViewById<SeekBar>(R.id.seekBar).progress = 120
        // The radius is the last value set, so once it reaches 120 on the server the save has
        // landed.
        idle(1000) // saved a second after the last change
        waitUntil { account().preferences?.radius == 120 }
        val saved = account().preferences!!
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0, 0), listOf(saved.discoverable, saved.men, saved.women, saved.friendship,
                saved.casual, saved.dating, saved.newMatches, saved.newMessages, saved.newAdmirers))
        assertEquals(25 to 40, saved.minimumAge to saved.maximumAge)

        page.row(PreferencesPageType.LogOutViaFacebook.value).performClick()
        // The Facebook log-out row first shows a dialog with this question, and Cancel closes it.
        assertEquals("Log out of Facebook?", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        tapInDialog("Cancel")
    }

    @Test
    fun behindABrokenGatewayTheEditorStillClosesOnBackAndAPreferencesSaveFails() {
        signIn()
        val editor = openEditor()
        var error: Throwable? = null
        // Inside `behindBrokenGateway`, the editor still finishes on Back, and `saveChanges` hands
        // the failure to its callback.
        behindBrokenGateway {
            editor.onBackPressed()
            waitUntil { editor.isFinishing }
            FikiApplication.preferencesModelInteractor.saveChanges(null) { error = it }
            waitUntil { error != null }
        }
        assertEquals("Bad Gateway", error!!.message)
    }

    @Test
    fun rowsShowTheirOwnValuesWhenBoundAgain() {
        val page = openPreferencesPage()
        // Before any change, the age row shows the full range, 18 to 99.
        assertEquals("18 – 99", page.row(PreferencesPageType.Age.value).findViewById<TextView>(R.id.rangeTextView).text.toString())
        page.row(PreferencesPageType.Women.value).findViewById<Switch>(R.id.toggleSwitch).performClick()
        // The list recycles the Men row's holder for the Women row, now off; Men stays on.
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Binding the Men row's holder at the Women position mimics recycling. Men must still be
        // true afterwards, so binding shows the row's own value and writes nothing to the Men
        // preference.
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>)
                .bindViewHolder(list.getChildViewHolder(page.row(PreferencesPageType.Men.value)), PreferencesPageType.Women.value)
        assertTrue(FikiApplication.userModelInteractor.maleRelationshipPreference)
    }

    @Test
    fun aStoredGenderCodeOfNoneIsNoGender() {
        // As the gender text "unknown" is.
        assertEquals(GenderType.Unknown, GenderType.valueOf(0))
    }
}
