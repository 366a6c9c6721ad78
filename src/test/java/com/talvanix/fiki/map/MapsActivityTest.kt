/*
 * Tests the map screen's people list against people registered on the Fiki server around Salt Lake
 * City and Provo. Each test signs people up at set distances north of a point, may set
 * preferences, logs one in and opens MapsActivity. It then checks the list rows, the search text,
 * the map's marker and its circle or polyline, and the location stored after the search point
 * moves. The Google Maps test sets GoogleApiAvailability to SUCCESS and restores SERVICE_MISSING
 * in finally.
 */
package com.talvanix.fiki.map

import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiPreferences
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.type
import com.talvanix.fiki.user.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * J25: people nearby on the map, after logging in. Salt Lake City is where everyone starts; Provo,
 * 60 km south, is where the search point moves to.
 */
@RunWith(RobolectricTestRunner::class)
class MapsActivityTest : PeopleTestCase() {

    private val home = LatLng(40.7608, -111.891)
    private val provo = LatLng(40.2338, -111.6585)

    /**
     * One degree of latitude is taken as 111.2 km, so kilometresNorth / 111.2 degrees places the
     * person that far north at the same longitude. For example, 30 km becomes about 0.27 degrees.
     */
    private fun near(first: String, point: LatLng, kilometresNorth: Double) = signUp(first, point.latitude + kilometresNorth / 111.2, point.longitude)

    private val MapsActivity.people get() = findViewById<RecyclerView>(R.id.recyclerView)!!

    /**
     * Switches the adapter's token to me before reading the profile, so every later adapter call
     * also runs as me.
     */
    private fun storedLocation(me: Person): Pair<Float?, Float?> {
        actAs(me)
        val user = await<FikiUserProfile> { adapter.getUserProfile(null, it) }.body()!!.user!!
        return user.latitude to user.longitude
    }

    @Test
    fun peopleAroundTheSearchPointThroughMapbox() {
        val me = near("Me", home, 0.0)
        // Me's preferences include the 25 to 45 age range and the 10 miles that the search text
        // below repeats.
        await<FikiPreferences> { adapter.updatePreferences(me.id, me.id, 1, 25, 45, 10, 1, 1, 0, 1, 0, 1, 1, 1, null, it) }
        // Ann, 0.1 km north, uploads a 7 by 5 photo, which the avatar's width of 7 confirms below.
        val ann = near("Ann", home, 0.1).also { uploadPhoto(7, 5) }
        (1..25).forEach { near("Near%02d".format(it), home, 0.2 + it * 0.1) }
        // Hidden, the closest at 0.05 km, gets its own preferences and must never appear in the
        // list.
        near("Hidden", home, 0.05).let { hidden -> await<FikiPreferences> { adapter.updatePreferences(hidden.id, hidden.id, 0, 18, 99, 10, 1, 1, 1, 1, 1, 1, 1, 1, null, it) } }
        // Far, at 30 km, lies beyond the 10 miles, about 16 km, searched.
        near("Far", home, 30.0)
        near("Cara", provo, 0.5)
        logIn(me)

        val maps = openMaps()
        waitUntil { maps.people.adapter?.itemCount == 25 }
        assertEquals("Searching for men and women aged 25 to 45 within 10 miles for dating", maps.findViewById<TextView>(R.id.searchDetailsTextView)!!.text.toString())
        assertEquals("Ann Test, $age", maps.people.rowText(0))
        assertEquals("Near01 Test, $age", maps.people.rowText(1))
        val avatar = maps.people.row(0).findViewById<ImageView>(R.id.imageView)!!
        waitUntil { avatar.pictureWidth() == 7 }

        var map: MapboxMap? = null
        maps.findViewById<MapView>(R.id.mapView)!!.getMapAsync { map = it }
        waitUntil { map != null }
        assertEquals(home.longitude, map!!.markers.single().position.longitude, 1e-4)
        // The search area is drawn as a single polyline whose first point shares home's longitude.
        assertEquals(37, map!!.polylines.single().points.size)
        assertEquals(home.longitude, map!!.polylines.single().points[0].longitude, 1e-4)

        // The end of the list brings the 26th person; Hidden and Far never come.
        maps.people.row(24)
        waitUntil { maps.people.adapter?.itemCount == 26 }
        assertEquals("Near25 Test, $age", maps.people.rowText(25))
        settle()
        assertEquals(26, maps.people.adapter?.itemCount)

        maps.people.row(0).performClick()
        val profile = nextStartedActivity()
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(ann.id, profile.getLongExtra("My User ID Provided", 0))

        val before = maps.people.adapter
        // A long click at Provo moves the search point. The adapter is replaced rather than
        // updated, so a change of identity signals the new results. Only Cara, 0.5 km from Provo,
        // is in range. The new point is saved as me's location and compared as floats, the type
        // the profile holds.
        map!!.longClick(com.mapbox.mapboxsdk.geometry.LatLng(provo.latitude, provo.longitude))
        waitUntil { maps.people.adapter !== before }
        assertEquals(1, maps.people.adapter!!.itemCount)
        assertEquals("Cara Test, $age", maps.people.rowText(0))
        assertEquals(provo.longitude, map!!.polylines.single().points[0].longitude, 1e-4)
        assertEquals(provo.latitude.toFloat() to provo.longitude.toFloat(), storedLocation(me))

        // The compass sets the map up again at the search point, with its one marker.
        maps.findViewById<Button>(R.id.leftButton)!!.performClick()
        assertEquals(provo.latitude, map!!.markers.single().position.latitude, 1e-4)
    }

    @Test
    fun afterALogInTheMapStandsAtTheUsersHomeWithTheirDistance() {
        grantSplashPermissions()
        val me = near("Me", provo, 0.0)
        await<FikiPreferences> { adapter.updatePreferences(me.id, me.id, 1, 25, 45, 20, 1, 1, 0, 1, 0, 1, 1, 1, null, it) }
        near("Cara", provo, 14.0)
        FikiApplication.router.launchLoginActivity(app)
        val login = start<LogInActivity>(nextStartedActivity())
        login.findViewById<FikiEditText>(R.id.userNameEditText)!!.type("me@fiki.test")
        login.findViewById<FikiEditText>(R.id.passwordEditText)!!.type("secret")
        login.findViewById<Button>(R.id.loginButton)!!.performClick()

        // Cara, 14 km (8.7 miles) away, is within the 10 miles searched: half the 20-mile preference.
        val maps = start<MapsActivity>(nextStartedActivity())
        waitUntil { maps.people.adapter?.itemCount == 1 }
        assertEquals("Cara Test, $age", maps.people.rowText(0))
        var map: MapboxMap? = null
        maps.findViewById<MapView>(R.id.mapView)!!.getMapAsync { map = it }
        waitUntil { map != null }
        assertEquals(provo.latitude, map!!.markers.single().position.latitude, 1e-4)
        // The first polyline point lies Math.toDegrees(20000 / 6371000), about 0.18 degrees, north
        // of Provo: 20000 m along a sphere of radius 6371000 m.
        assertEquals(provo.latitude + Math.toDegrees(20000.0 / 6371000), map!!.polylines.single().points[0].latitude, 1e-3)

        val before = maps.people.adapter
        // A long click at the same point still replaces the adapter. Afterwards the search text
        // shows the full 20 miles.
        map!!.longClick(com.mapbox.mapboxsdk.geometry.LatLng(provo.latitude, provo.longitude))
        waitUntil { maps.people.adapter !== before }
        assertEquals("Searching for men and women aged 25 to 45 within 20 miles for dating", maps.findViewById<TextView>(R.id.searchDetailsTextView)!!.text.toString())
    }

    @Test
    fun aDeactivatedUserCannotOpenTheirProfiles() {
        val me = near("Me", home, 0.0)
        near("Ann", home, 1.0)
        actAs(me)
        // This update, whose only non-null value besides the ids is the 0, deactivates me before
        // the log in.
        await<com.talvanix.fiki.api.model.FikiUser> { adapter.updateUser(me.id, null, null, null, null, null, null, null, null, null, null, null, 0, it) }
        logIn(me)

        val maps = openMaps()
        waitUntil { maps.people.adapter?.itemCount == 1 }
        maps.people.row(0).performClick()
        assertEquals(app.getString(R.string.user_interaction_disabled), ShadowToast.getTextOfLatestToast())
        // No activity was started, so no profile opened.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun peopleAroundTheSearchPointThroughGoogleMaps() {
        // With SUCCESS the screen uses the Google Maps fragment found below. The finally block
        // restores SERVICE_MISSING so later tests are not affected.
        GoogleApiAvailability.getInstance().availability = ConnectionResult.SUCCESS
        try {
            val me = near("Me", home, 0.0)
            near("Ann", home, 1.0)
            // Cara is 1 km from Provo, about 60 km south, so at first only Ann is in range.
            near("Cara", provo, 1.0)
            logIn(me)

            val maps = openMaps()
            waitUntil { maps.people.adapter?.itemCount == 1 }
            assertEquals("Ann Test, $age", maps.people.rowText(0))
            var map: GoogleMap? = null
            (maps.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
            waitUntil { map != null }
            val marker = map!!.markers.single()
            assertEquals(marker.position, map!!.circles.single().center)
            // The circle's radius is 10 miles in metres: 10 × 1609.34 = 16093.4, within 1 m.
            assertEquals(10 * 1609.34, map!!.circles.single().radius, 1.0)

            // A drag moves the search point once the marker has rested for a second.
            val before = maps.people.adapter
            map!!.dragMarker(marker, provo)
            // settle idles the main looper for one second, the time the marker must rest.
            settle()
            waitUntil { maps.people.adapter !== before }
            assertEquals("Cara Test, $age", maps.people.rowText(0))
            assertEquals(provo.longitude, map!!.circles.single().center!!.longitude, 1e-4)
            assertEquals(provo.latitude.toFloat() to provo.longitude.toFloat(), storedLocation(me))
        } finally {
            GoogleApiAvailability.getInstance().availability = ConnectionResult.SERVICE_MISSING
        }
    }
}
