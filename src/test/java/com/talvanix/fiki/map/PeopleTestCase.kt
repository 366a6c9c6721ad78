/*
 * Base class for the map and profile tests. It registers people on the Fiki server and switches
 * which person adapter calls act as by setting FikiAPI.accessToken, one global token. signUp
 * leaves the new person as the current one, so a test that signs up several people must call actAs
 * or logIn before acting as an earlier one. The other helpers upload photos, let main-thread time
 * pass, open the map screen and read RecyclerView rows.
 */
package com.talvanix.fiki.map

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.widget.ImageView
import android.widget.TextView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.api.model.FikiPhoto
import com.talvanix.fiki.api.model.FikiUserProfile
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import javax.imageio.ImageIO

/**
 * People on the server stand-in, registered through FikiApplication.fikiAdapter, for the map and
 * profile tests. Everyone is born on 1 January 1990 and named "<first> Test".
 */
abstract class PeopleTestCase : FikiTestCase() {

    class Person(val id: Long, val token: String)

    protected val adapter get() = FikiApplication.fikiAdapter

    /**
     * Whole years since 1 January 1990 on the day the test runs, the age every row shows.
     */
    protected val age = Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).years

    /** Registers [first] at the point given; later adapter calls are made as this person. */
    fun signUp(first: String, latitude: Double, longitude: Double): Person {
        val login = first.lowercase()
        FikiAPI.accessToken = await<FikiAccessToken> { adapter.register(first, "Test", login, "01/01/1990", "$login@fiki.test", "secret", latitude.toFloat(), longitude.toFloat(), it) }.body()!!.accessToken!!
        // The profile is fetched with the new token to learn the user id; only the token is read
        // from the register response.
        return Person(await<FikiUserProfile> { adapter.getUserProfile(null, it) }.body()!!.user!!.userId!!, FikiAPI.accessToken)
    }

    fun actAs(person: Person) {
        FikiAPI.accessToken = person.token
    }

    /** What logging in leaves behind: the token stored and used, no profile loaded yet. */
    fun logIn(person: Person) {
        FikiApplication.preferencesAdapter.accessToken = person.token
        FikiAPI.accessToken = person.token
    }

    /** Uploads a PNG of the size given as the current person's photo. */
    fun uploadPhoto(width: Int, height: Int) {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The bytes are sent as base64 with NO_WRAP, so the string holds no line breaks.
        await<FikiPhoto> { adapter.uploadPhoto(1, null, null, "png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), it) }
    }

    /** Lets time pass on the main thread: frames, animations and delayed work run. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun openMaps(): MapsActivity {
        FikiApplication.router.launchMapsActivity(app)
        return start(nextStartedActivity())
    }

    /** The row the user sees at [position] of a list, scrolled into view. */
    fun RecyclerView.row(position: Int): android.view.View {
        // Scrolling then settling lets the row be laid out and bound. Otherwise
        // findViewHolderForAdapterPosition returns null and the !! throws.
        scrollToPosition(position)
        settle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The row's R.id.textView text, in the form "Ann Test, <age>" that the map tests compare
     * against.
     */
    fun RecyclerView.rowText(position: Int) = row(position).findViewById<TextView>(R.id.textView)!!.text.toString()

    /** The width of the picture an image view shows once loaded, or null while it shows none. */
    fun ImageView.pictureWidth() = (drawable as? BitmapDrawable)?.bitmap?.width
}
