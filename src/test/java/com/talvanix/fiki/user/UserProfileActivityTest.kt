/*
 * Robolectric tests that set up users through the API adapter and then open another user's
 * profile, either from the map's people list or through the router. The first test follows liking
 * and disliking: the thumbs' artwork, the other user's notices, the paged photo list, and the
 * message button once the likes are mutual. The second shows a deactivated user's video, which can
 * only be reached after the own profile has been fetched.
 */
package com.talvanix.fiki.user

import android.media.MediaPlayer
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.gson.JsonElement
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiMatch
import com.talvanix.fiki.api.model.FikiUser
import com.talvanix.fiki.api.model.FikiVideo
import com.talvanix.fiki.chat.ChatActivity
import com.talvanix.fiki.map.PeopleTestCase
import com.talvanix.fiki.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/**
 * J13: another user's profile; J14: liking and disliking them.
 */
@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest : PeopleTestCase() {

    private fun UserProfileActivity.button(id: Int) = findViewById<Button>(id)!!

    /**
     * The resource id the button's background was created from, as Robolectric's shadow records
     * it; comparing it with the thumb mipmaps tells which rating is shown.
     */
    private fun Button.art() = shadowOf(background).createdFromResId

    /**
     * Opens the profile through the router instead of the map's list, as a notification would, and
     * starts the activity the router asked for.
     */
    private fun openProfile(userId: Long): UserProfileActivity {
        FikiApplication.router.launchUserActivity(app, userId)
        return start(nextStartedActivity())
    }

    private fun UserProfileActivity.shown(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Switches to [user] and changes only the biography and the activated value; every other
     * argument of updateUser is null.
     */
    private fun describe(user: Person, bio: String?, activated: Int?) {
        actAs(user)
        await<FikiUser> { adapter.updateUser(user.id, null, null, null, null, null, null, bio, null, null, null, null, activated, it) }
    }

    @Test
    fun likingSomeoneFoundOnTheMapAndDislikingThemAgain() {
        val me = signUp("Me", 40.7608, -111.891)
        // Ann is 0.0009 degrees of latitude north of Me, about 100 metres, so she is the one row
        // the map's list is expected to show.
        val ann = signUp("Ann", 40.7617, -111.891)
        describe(ann, "Likes maps and long walks.", null)
        // One 7-pixel-wide photo, later seen as the profile picture, then 25 of 2 by 2: 26 in all,
        // which is a full page of 25 plus one on the second page.
        uploadPhoto(7, 5)
        repeat(25) { uploadPhoto(2, 2) }
        // Ann likes Me first, so Me's like below makes it mutual, and her notices then report both
        // the match and the admiration.
        await<FikiMatch> { adapter.like(me.id, it) }
        logIn(me)
        val maps = openMaps()
        val people = maps.findViewById<RecyclerView>(R.id.recyclerView)!!
        waitUntil { people.adapter?.itemCount == 1 }
        people.row(0).performClick()

        val profile = start<UserProfileActivity>(nextStartedActivity())
        waitUntil { profile.shown(R.id.fullNameTextView) == "Ann Test" }
        assertEquals("Likes maps and long walks.", profile.shown(R.id.biographyTextView))
        waitUntil { profile.findViewById<ImageView>(R.id.profileImageView)!!.pictureWidth() == 7 }
        assertEquals(View.GONE, profile.button(R.id.messageButton).visibility)
        assertEquals(View.VISIBLE, profile.button(R.id.likeButton).visibility)
        // Never rated: neither thumb selected.
        assertEquals(R.mipmap.thumbs_up, profile.button(R.id.likeButton).art())
        assertEquals(R.mipmap.thumbs_down, profile.button(R.id.dislikeButton).art())

        profile.button(R.id.likeButton).performClick()
        waitUntil { profile.button(R.id.likeButton).art() == R.mipmap.thumbs_up_selected }
        assertEquals(R.mipmap.thumbs_down, profile.button(R.id.dislikeButton).art())
        actAs(ann)
        val notices = await<JsonElement> { adapter.getDashboardNotifications(0, 25, it) }.body()!!.asJsonArray.map { it.asJsonObject["message"].asString }
        assertEquals(listOf("You and Me Test are a match.", "Me Test admires you."), notices)

        // Her photos, 25 at a time; the one photo of the second page is announced as one row.
        actAs(me)
        profile.button(R.id.photosButton).performClick()
        val photos = profile.findViewById<RecyclerView>(R.id.recyclerView)!!
        waitUntil { photos.adapter?.itemCount == 25 }
        val announced = mutableListOf<Pair<Int, Int>>()
        photos.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { announced += positionStart to itemCount }
        })
        // Binding the last row of the first page asks for the next page; the observer, added after
        // the first page, should see only that load.
        photos.row(24)
        waitUntil { photos.adapter?.itemCount == 26 && announced.isNotEmpty() }
        photos.row(25)
        // Empty ranges are ignored; (25, 1) says the 26th photo arrived as one row at position 25,
        // instead of the whole list being announced again.
        assertEquals(listOf(25 to 1), announced.filter { it.second > 0 })

        // Opened again, as from a notification: now that both admire each other, a message.
        val again = openProfile(ann.id)
        waitUntil { again.button(R.id.messageButton).visibility == View.VISIBLE }
        again.button(R.id.messageButton).performClick()
        val chat = nextStartedActivity()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(ann.id, chat.getLongExtra("Their User ID Provided", 0))
        assertEquals("ann", chat.getStringExtra("Person User Name"))

        again.button(R.id.dislikeButton).performClick()
        waitUntil { again.button(R.id.dislikeButton).art() == R.mipmap.thumbs_down_selected }
        assertEquals(R.mipmap.thumbs_up, again.button(R.id.likeButton).art())
        // Opened once more, the dislike is still shown selected, so it was stored and not only
        // drawn.
        val later = openProfile(ann.id)
        waitUntil { later.button(R.id.dislikeButton).art() == R.mipmap.thumbs_down_selected }
    }

    @Test
    fun aDeactivatedUsersVideoOnlyOnceTheOwnProfileIsKnown() {
        val me = signUp("Me", 40.7608, -111.891)
        val bob = signUp("Bob", 40.7617, -111.891)
        // A video of 64 zero bytes, base64-encoded without line breaks, sent with the extension
        // mp4.
        await<FikiVideo> { adapter.uploadVideo(2, 1, null, null, null, null, "mp4", Base64.encodeToString(ByteArray(64), Base64.NO_WRAP), it) }
        describe(bob, "Away for now.", 0)
        logIn(me)

        // Before the own profile has been fetched, opening a profile leads to the splash screen
        // instead.
        openProfile(bob.id)
        assertEquals(SplashActivity::class.java.name, nextStartedActivity().component!!.className)

        var known = false
        // An error is rethrown rather than leaving known false, so a failed fetch does not pass
        // unnoticed.
        FikiApplication.profileModelInteractor.getMyProfile({ known = true }, { throw it })
        waitUntil { known }
        val profile = openProfile(bob.id)
        waitUntil { profile.shown(R.id.fullNameTextView) == "Bob Test" }
        assertEquals(app.getString(R.string.user_interaction_disabled), ShadowToast.getTextOfLatestToast())
        listOf(R.id.likeButton, R.id.dislikeButton, R.id.messageButton).forEach { assertEquals(View.GONE, profile.button(it).visibility) }
        val video = profile.findViewById<VideoView>(R.id.videoView)!!
        assertEquals(View.GONE, profile.findViewById<ImageView>(R.id.profileImageView)!!.visibility)
        assertTrue(shadowOf(video).videoURIString.endsWith(".mp4"))
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        // The shadow only records the prepared listener, so the test calls it with its own player
        // and checks that looping was switched on.
        val player = MediaPlayer()
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertTrue(player.isLooping)
    }
}
