/*
 * Starts `SplashActivity` from the package's launcher intent and checks which screen it routes to.
 * The route depends on the first-launch and completed-startup flags and on the access token stored
 * in preferences. Where the map or login is expected, dependencies are rebuilt after the flags and
 * token are stored and before the splash is built. Valid tokens come from a real
 * register-then-login on the server.
 */
package com.talvanix.fiki.splash

import android.Manifest
import android.content.Intent
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.intro.IntroActivity
import com.talvanix.fiki.login.LogInActivity
import com.talvanix.fiki.map.MapsActivity
import com.talvanix.fiki.startup.StartupActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J1: the launcher starts the splash, which asks for its permissions one by one and then routes.
 */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : FikiTestCase() {

    /**
     * Grants the splash permissions, then builds and sets up the splash, so its routing intent can
     * be returned from `nextStartedActivity`.
     */
    private fun launch(): Intent {
        grantSplashPermissions()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        return nextStartedActivity()
    }

    /**
     * Registers and then logs in through the adapter, awaiting each callback, so the token belongs
     * to a server account.
     */
    private fun registeredUserToken(): String {
        val adapter = FikiApplication.fikiAdapter
        await<FikiAccessToken> { adapter.register("Ada", "Lovelace", "ada", "12/10/1990", "ada@fiki.test", "secret", 51.5f, -0.1f, it) }
        return await<FikiAccessToken> { adapter.login("ada@fiki.test", "secret", it) }.body()!!.accessToken!!
    }

    @Test
    fun newUserSeesTheIntro() {
        assertEquals(IntroActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun aPermissionRefusedOnAnEarlierStartIsPassedOver() {
        grantSplashPermissions()
        // CAMERA is denied with its rationale flag set, as after an earlier refusal. The splash
        // must still route on to the intro.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Android would explain before asking again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        assertEquals(IntroActivity::class.java.name, nextStartedActivity().component!!.className)
    }

    @Test
    fun userWhoHasNotFinishedTheGuideGoesBackToIt() {
        FikiApplication.preferencesAdapter.setFirstTimeLaunch(true)
        FikiApplication.preferencesAdapter.accessToken = registeredUserToken()
        // With the first-launch flag set and a valid token, but the startup not completed, the
        // route goes to the start-up guide.
        assertEquals(StartupActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun userWithAValidTokenAndTheGuideDoneGoesToTheMap() {
        FikiApplication.preferencesAdapter.setFirstTimeLaunch(true)
        FikiApplication.preferencesAdapter.setDidCompleteStartup(true)
        FikiApplication.preferencesAdapter.accessToken = registeredUserToken()
        // Dependencies are rebuilt after the flags and token are stored, before the splash is
        // built.
        FikiApplication.createDependencies(app)
        assertEquals(MapsActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun tokenTheServerRejectsLogsIn() {
        FikiApplication.preferencesAdapter.setFirstTimeLaunch(true)
        FikiApplication.preferencesAdapter.setDidCompleteStartup(true)
        // A token the server does not accept routes to login instead of the map.
        FikiApplication.preferencesAdapter.accessToken = "revoked"
        FikiApplication.createDependencies(app)
        assertEquals(LogInActivity::class.java.name, launch().component!!.className)
    }
}
