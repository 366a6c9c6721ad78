/*
 * Drives sign-up from the login screen through the registration form, whose fields open one by one
 * as earlier ones are filled. It checks what reaches the server and what location is stored.
 * `deviceIsAt` feeds a GPS fix to the shadow `LocationManager`, which sign-up and the permission
 * callback then read. The shared `screen` is set by `openSignUpFromLogIn`, so `field` works only
 * after that call. A separate test checks the date formatter's masks on their own.
 */
package com.talvanix.fiki.register

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.mask.DateInputMaskType
import com.talvanix.fiki.common.mask.FikiDateFormatter
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.confirmLatestAlert
import com.talvanix.fiki.done
import com.talvanix.fiki.isOpen
import com.talvanix.fiki.latestToast
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.startup.StartupActivity
import com.talvanix.fiki.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J6: sign up from the login screen's user-name alternative button.
 */
@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest : FikiTestCase() {

    /**
     * Set by `openSignUpFromLogIn`. Reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var screen: RegistrationActivity
    private fun field(id: Int) = screen.findViewById<FikiEditText>(id)!!

    private fun deviceIsAt(latitude: Double, longitude: Double) {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Simulated as a GPS fix carrying the current time.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        })
    }

    private fun openSignUpFromLogIn() {
        FikiApplication.router.launchLoginActivity(app)
        val login = start<LogInActivity>(nextStartedActivity())
        // The user-name field's alternative button opens sign-up, as the password field's button
        // opens recovery.
        login.findViewById<FikiEditText>(R.id.userNameEditText)!!.findViewById<Button>(R.id.alternativeButton)!!.performClick()
        screen = start(nextStartedActivity())
    }

    @Test
    fun signUpRegistersSendsTheLocationAndOpensTheGuide() {
        grantSplashPermissions()
        deviceIsAt(48.25, 16.5)
        openSignUpFromLogIn()
        val fields = listOf(R.id.firstNameEditText, R.id.lastNameEditText, R.id.userNameEditText,
                R.id.birthdayEditText, R.id.emailEditText, R.id.passwordEditText).map { field(it) }
        val signUp = screen.findViewById<Button>(R.id.signUpButton)!!
        // Only the first-name field is open at the start.
        assertEquals(listOf(true, false, false, false, false, false), fields.map { it.isOpen() })

        fields[0].type("Grace")
        fields[1].type("Hopper")
        fields[2].type("grace")
        // After first name, last name and user name, the birthday opens. Email and password stay
        // closed.
        assertEquals(listOf(true, true, true, true, false, false), fields.map { it.isOpen() })
        val birthday = fields[3].editText!!
        "12091906".forEach { birthday.text.insert(birthday.selectionStart, it.toString()) }
        assertEquals("12/09/1906", fields[3].text)
        // An address without a dot after the @ keeps the password closed, and Done gives the
        // email-required toast.
        fields[4].type("grace@navy")
        assertFalse(fields[5].isOpen())
        fields[4].done()
        assertEquals(app.getString(R.string.email_required), latestToast())
        fields[4].type("grace@fiki.test")
        fields[5].type("cobol")
        signUp.performClick()

        // Sign-up opens the start-up guide. The profile fetched with no id is the new account's
        // own.
        assertEquals(StartupActivity::class.java.name, nextStartedActivity().component!!.className)
        val user = await<FikiUserProfile> { FikiApplication.fikiAdapter.getUserProfile(null, it) }.body()!!.user!!
        assertEquals(listOf("Grace", "Hopper", "grace", "12/09/1906", "grace@fiki.test"),
                listOf(user.firstName, user.lastName, user.userName, user.birthday, user.emailAddress))
        // The location reaches the server as floats, 48.25 and 16.5.
        assertEquals(listOf(48.25f, 16.5f), listOf(user.latitude, user.longitude))
    }

    @Test
    fun birthdayMasksLayOutTheirOwnDigits() {
        // Builds a formatter for one mask type, feeds it the typed digits and reads its current
        // text. Unfilled places keep their mask letters, so 120 gives 12/0d/yy.
        fun masked(type: DateInputMaskType, typed: String) = FikiDateFormatter(type).apply { maskInput(typed) }.current
        assertEquals("12/0d/yy", masked(DateInputMaskType.MonthDayYear2Digit, "120"))
        assertEquals("12/09/06", masked(DateInputMaskType.MonthDayYear2Digit, "120906"))
        // The four-digit-year mask takes the year first: 19061209 becomes 1906/12/09.
        assertEquals("1906/12/09", masked(DateInputMaskType.Year4DigitMonthDay, "19061209"))
    }

    @Test
    fun locationAllowedDuringSignUpIsRead() {
        deviceIsAt(48.25, 16.5)
        openSignUpFromLogIn()
        // Done on the empty first name gives the required toast. No location permission is granted
        // yet.
        field(R.id.firstNameEditText).done()
        assertEquals(app.getString(R.string.first_name_required), latestToast())

        // Confirming the latest alert is followed by a permission request, which is read back from
        // the shadow activity.
        confirmLatestAlert()
        val request = shadowOf(screen).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The first requested permission is granted and the second denied. That one fine-location
        // grant is enough for the latitude and longitude to be stored in preferences.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(48.25f, FikiApplication.preferencesAdapter.latitude)
        assertEquals(16.5f, FikiApplication.preferencesAdapter.longitude)
    }
}
