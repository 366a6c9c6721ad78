/*
 * Runs the photos page of the startup guide from start to end. A user signed in to Fiki links
 * Facebook, the grid loads 26 photos from the Graph server, and a tap on the first cell uploads
 * that photo. A second tap removes it again. uploadedSources reads back what the Fiki server
 * holds, so the grid's selection mark can be checked against the server's state after each tap.
 */
package com.talvanix.fiki.facebook

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import com.google.gson.JsonElement
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.signInAda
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

    /**
     * Reads the first 25 of the user's media from the Fiki server and returns each item's source
     * field. A missing or non-array body yields an empty list, so a server that holds nothing
     * still compares as size 0.
     */
    private fun uploadedSources(): List<String> {
        val media = await<JsonElement> { FikiApplication.fikiAdapter.getUserMedia(null, 0, 25, it) }.body()
        return if (media == null || !media.isJsonArray) emptyList() else media.asJsonArray.map { it.asJsonObject["source"].asString }
    }

    @Test
    fun facebookPhotosArePickedAndDroppedFromTheGrid() {
        signInAda()
        graph.addUser("1003", "Ada", "Lovelace", "ada@fiki.test", "female", "12/10/1990")
        repeat(26) { graph.addPhoto("1003", jpeg(), 8, 8) }

        FikiApplication.router.launchStartUpActivity(app, Intent.FLAG_ACTIVITY_NEW_TASK)
        val guide = start<StartupActivity>(nextStartedActivity())
        // Moves the guide's pager to item 2 before the views are searched for the PhotosView.
        guide.findViewById<ViewPager>(R.id.viewPager)!!.currentItem = 2
        val page = views(guide.window.decorView).filterIsInstance<PhotosView>().first()
        page.findViewById<View>(R.id.facebookButton)!!.performClick()
        signInWithFacebook(guide, "1003")
        val grid = page.recyclerView!!
        // Two Graph pages: 25 photos and the last one.
        waitUntil { grid.adapter?.itemCount == 26 }

        // A RecyclerView cell exists only once it is laid out, so this waits for the holder at
        // position before returning its view. Calling it again after a click gets the cell as it
        // is bound now, not a stale view.
        fun cell(position: Int): View {
            waitUntil { grid.findViewHolderForAdapterPosition(position) != null }
            return grid.findViewHolderForAdapterPosition(position)!!.itemView
        }
        cell(0).performClick()
        waitUntil { cell(0).findViewById<View>(R.id.selectedImageView)!!.visibility == View.VISIBLE }
        // The one uploaded source must equal the picture of the first Facebook image the presenter
        // holds, which ties the tapped cell to exactly one upload on the server.
        assertEquals(listOf(page.viewPresenter!!.facebookImages[0].picture), uploadedSources())

        cell(0).performClick()
        waitUntil { cell(0).findViewById<View>(R.id.selectedImageView)!!.visibility == View.GONE }
        assertEquals(0, uploadedSources().size)
    }
}
