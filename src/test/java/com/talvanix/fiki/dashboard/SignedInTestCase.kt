/*
 * Base class for tests that need real users on the test server. It registers them, signs one in
 * the way the splash does, and makes calls with another user's token. asUser swaps FikiAPI's
 * shared token for one call and then restores it, so the signed-in user's token is back before the
 * next screen action. swipe reaches into ItemTouchHelper to fire its swipe callback without a
 * touch gesture.
 */
package com.talvanix.fiki.dashboard

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.api.model.FikiUserProfile
import com.google.gson.JsonElement
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.robolectric.Shadows.shadowOf

/**
 * Users on the server stand-in, one of them signed in as the splash leaves the app: token stored,
 * dependencies built, own profile loaded.
 */
abstract class SignedInTestCase : FikiTestCase() {

    /** Registers [name] and returns the access token of a log-in. */
    fun register(name: String): String {
        val adapter = FikiApplication.fikiAdapter
        val email = name.toLowerCase() + "@fiki.test"
        await<FikiAccessToken> { adapter.register(name, "Test", name.toLowerCase(), "12/10/1990", email, "secret", 51.5f, -0.1f, it) }
        // The token comes from a separate log-in with the same password, not from the registration
        // reply.
        return await<FikiAccessToken> { adapter.login(email, "secret", it) }.body()!!.accessToken!!
    }

    fun signIn(token: String) {
        FikiApplication.preferencesAdapter.accessToken = token
        // Dependencies are built after the token is stored, in the splash's order.
        FikiApplication.createDependencies(app)
        var loaded = false
        // A failed profile load is rethrown.
        FikiApplication.profileModelInteractor.getMyProfile({ loaded = true }, { throw it })
        waitUntil { loaded }
    }

    /** Makes a call as another user's app would, with that user's token. */
    fun <T> asUser(token: String, call: () -> T): T {
        val mine = FikiAPI.accessToken
        FikiAPI.accessToken = token
        try {
            return call()
        } finally {
            // The finally block restores the signed-in token even when the call throws.
            FikiAPI.accessToken = mine
        }
    }

    fun profileOf(token: String): FikiUserProfile =
            asUser(token) { await<FikiUserProfile> { FikiApplication.fikiAdapter.getUserProfile(null, it) } }.body()!!

    fun idOf(token: String) = profileOf(token).user!!.userId!!

    fun send(fromToken: String, to: Long, text: String): FikiMessage = asUser(fromToken) {
        val from = idOf(fromToken)
        await<FikiMessage> { FikiApplication.fikiAdapter.addMessage(from, from, to, text, 1, callback = it) }.body()!!
    }

    /** Uploads a small image as the user's profile image. */
    fun uploadImage(token: String) = asUser(token) {
        val body = RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOf(1, 2, 3))
        await<JsonElement> { FikiApplication.fikiAdapter.uploadMedia(1, 1, null, "jpg", MultipartBody.Part.createFormData("file", "me.jpg", body), it) }
    }

    /** What ItemTouchHelper does once the user has swiped [position] off to the left. */
    fun swipe(recyclerView: RecyclerView, position: Int) {
        // ItemTouchHelper is attached as an item decoration, so it is found among them.
        val helper = (0 until recyclerView.itemDecorationCount).map { recyclerView.getItemDecorationAt(it) }
                .filterIsInstance<ItemTouchHelper>().first()
        // The callback sits in the private field mCallback and is read by reflection.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        recyclerView.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        (callback as ItemTouchHelper.Callback).onSwiped(recyclerView.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
    }
}
