package com.talvanix.fiki.facebook

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.JsonElement
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.photos.PhotosView
import com.talvanix.fiki.startup.StartupActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J18: the photos page's Facebook source, page by page from the Graph; a tap uploads a photo to
 * Fiki and marks it, a second tap deletes it again.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookPhotosTest : FacebookTestCase() {

    private fun uploadedSources(): List<String> {
        val media = await<JsonElement> { FikiApplication.fikiAdapter.getUserMedia(null, 0, 25, it) }.body()
        return if (media == null || !media.isJsonArray) emptyList() else media.asJsonArray.map { it.asJsonObject["source"].asString }
    }

    @Test
    fun facebookPhotosArePickedAndDroppedFromTheGrid() {
        val adapter = FikiApplication.fikiAdapter
        await<FikiAccessToken> { adapter.register("Ada", "Lovelace", "ada", "12/10/1990", "ada@fiki.test", "secret", 51.5f, -0.1f, it) }
        FikiApplication.preferencesAdapter.accessToken = await<FikiAccessToken> { adapter.login("ada@fiki.test", "secret", it) }.body()!!.accessToken
        FikiApplication.createDependencies(app)
        graph.addUser("1003", "Ada", "Lovelace", "ada@fiki.test", "female", "12/10/1990")
        repeat(26) { graph.addPhoto("1003", jpeg(), 8, 8) }

        FikiApplication.router.launchStartUpActivity(app, Intent.FLAG_ACTIVITY_NEW_TASK)
        val guide = start<StartupActivity>(nextStartedActivity())
        guide.findViewById<ViewPager>(R.id.viewPager)!!.currentItem = 2
        val page = views(guide.window.decorView).filterIsInstance<PhotosView>().first()
        page.findViewById<View>(R.id.facebookButton)!!.performClick()
        signInWithFacebook(guide, "1003")
        val grid = page.recyclerView!!
        // Two Graph pages: 25 photos and the last one.
        waitUntil { grid.adapter?.itemCount == 26 }

        fun cell(position: Int): View {
            waitUntil { grid.findViewHolderForAdapterPosition(position) != null }
            return grid.findViewHolderForAdapterPosition(position)!!.itemView
        }
        val picture = "https://${com.talvanix.fiki.stub.GraphServer.HOST}:${com.talvanix.fiki.stub.GraphServer.DEFAULT_PORT}/"
        cell(0).performClick()
        waitUntil { cell(0).findViewById<View>(R.id.selectedImageView)!!.visibility == View.VISIBLE }
        assertEquals(1, uploadedSources().count { it.startsWith(picture) })

        cell(0).performClick()
        waitUntil { cell(0).findViewById<View>(R.id.selectedImageView)!!.visibility == View.GONE }
        assertEquals(0, uploadedSources().size)
    }
}
