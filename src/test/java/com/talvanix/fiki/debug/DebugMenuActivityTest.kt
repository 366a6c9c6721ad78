/*
 * Opens the debug menu directly by intent and checks that each control writes to the preferences
 * and to the live FikiApplication adapter at once. Choosing an environment clears the access
 * token, rebuilds the adapter with the kept log level and restarts the app at the splash. Typing a
 * token and pressing Go stores it and starts the splash too.
 */
package com.talvanix.fiki.debug

import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.R
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.FikiApiConfig.EnvironmentType
import com.talvanix.fiki.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J29: the debug menu, started by its intent as its entry buttons are hidden.
 */
@RunWith(RobolectricTestRunner::class)
class DebugMenuActivityTest : FikiTestCase() {

    private fun open(): DebugMenuActivity = start(Intent(app, DebugMenuActivity::class.java))

    @Test
    fun settingsAreStoredAndAnEnvironmentRestartsTheApp() {
        val menu = open()
        val preferences = FikiApplication.preferencesAdapter
        // Checking the box sets https in both places, and unchecking goes back to http.
        menu.findViewById<CheckBox>(R.id.domainProtocolCheckBox)!!.performClick()
        assertEquals("https", preferences.domainProtocol)
        assertEquals("https", FikiApplication.fikiAdapter.domainProtocol)
        menu.findViewById<CheckBox>(R.id.domainProtocolCheckBox)!!.performClick()
        assertEquals("http", FikiApplication.fikiAdapter.domainProtocol)

        menu.findViewById<CheckBox>(R.id.traceApiMethodsCheckBox)!!.performClick()
        menu.findViewById<CheckBox>(R.id.logApiInputCheckBox)!!.performClick()
        // With both boxes checked, the level is 2.
        assertEquals(2, preferences.apiLoggingLevel)
        assertEquals(2, FikiApplication.fikiAdapter.logLevel)
        // The summary line formats the level and the environment's display name.
        assertEquals(app.getString(R.string.debug_settings_details, 2, "Develop (local)"), menu.findViewById<TextView>(R.id.details)!!.text.toString())

        // A null preference counts as false.
        val legacy = preferences.useLegacy == true
        menu.findViewById<CheckBox>(R.id.useLegacyMediaDatabaseCheckBox)!!.performClick()
        assertEquals(!legacy, preferences.useLegacy)

        // The old adapter and a stale token are kept to show that the switch replaces the one and
        // clears the other.
        val adapter = FikiApplication.fikiAdapter
        preferences.accessToken = "old"
        menu.findViewById<Button>(R.id.stageButton)!!.performClick()
        assertEquals(EnvironmentType.Stage.ordinal, preferences.environment)
        assertEquals("", FikiAPI.accessToken)
        assertNotSame(adapter, FikiApplication.fikiAdapter)
        assertEquals(EnvironmentType.Stage, FikiApplication.fikiAdapter.environmentType)
        // The new adapter keeps the logging level.
        assertEquals(2, FikiApplication.fikiAdapter.logLevel)
        // The splash starts only after the clock moves on, so the test advances the looper by 100
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(SplashActivity::class.java.name, nextStartedActivity().component!!.className)
    }

    @Test
    fun aTokenTypedInIsStoredAndTheSplashStartsWithIt() {
        val menu = open()
        val field = menu.findViewById<EditText>(R.id.accessTokenEditText)!!
        field.setText("typed-token")
        // Go on the keyboard submits the field.
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("typed-token", FikiApplication.preferencesAdapter.accessToken)
        assertEquals("typed-token", FikiAPI.accessToken)
        assertEquals(SplashActivity::class.java.name, nextStartedActivity().component!!.className)
    }
}
