/*
 * Wires PreferencesAdapter, FikiAdapter and LocalCacheAdapter by hand, as the app does, and runs
 * them against a FikiServer started before and stopped after each test. The main test checks a
 * fresh install's stored defaults. It then builds the adapter from the stored protocol and
 * environment and goes through registration, a refused login, an accepted login and a profile read
 * with the stored token.
 */
package com.talvanix.fiki.adapter

import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.FikiApiConfig
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.stub.FikiServer
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The data layer as the app joins it: settings from PreferencesAdapter feed FikiAdapter, which
 * talks to the Fiki server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class FikiAdapterTest {

    private val server = FikiServer(FikiServer.DEFAULT_PORT)

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.stop()

    /** Retrofit answers on the main thread, as on a device: run its looper until the answer is in. */
    private fun <T> await(call: (Callback<T>) -> Unit): Response<T> {
        var result: Response<T>? = null
        call(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) { result = response }
            override fun onFailure(call: Call<T>, t: Throwable) { throw t }
        })
        // There is no check here. After 10 s the loop simply ends, and result!! fails the test
        // with a NullPointerException.
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result!!
    }

    @Test
    fun registersLogsInAndReadsTheAccountWithTheStoredSettings() {
        val preferences = PreferencesAdapter(RuntimeEnvironment.getApplication())
        // A new install: no token, the intro not yet seen, the start-up guide not yet done.
        assertEquals("", preferences.accessToken)
        assertEquals(false, preferences.getFirstTimeLaunch())
        assertNull(preferences.getDidCompleteStartup())
        preferences.domainProtocol = "http"
        preferences.environment = FikiApiConfig.EnvironmentType.DevelopLocal.ordinal

        // The adapter is configured from what the preferences now hold. The environment comes back
        // from its stored Int through EnvironmentType.valueOf.
        val adapter = FikiAdapter(domainProtocol = preferences.domainProtocol,
                environmentType = FikiApiConfig.EnvironmentType.valueOf(preferences.environment),
                logAdapter = LogAdapter(),
                localCache = LocalCacheAdapter(RuntimeEnvironment.getApplication().cacheDir, LogAdapter()))

        val registered = await<FikiAccessToken> { adapter.register("Ada", "Lovelace", "ada", "12/10/1990", "ada@fiki.test", "secret", 51.5f, -0.1f, it) }
        assertEquals(200, registered.code())

        // The test expects 417 for an address that was never registered.
        assertEquals(417, await<FikiAccessToken> { adapter.login("nobody@fiki.test", "secret", it) }.code())
        val login = await<FikiAccessToken> { adapter.login("ada@fiki.test", "secret", it) }
        // The token is stored first and then copied from the preferences to FikiAPI, so the
        // profile call is made with the stored value.
        preferences.accessToken = login.body()!!.accessToken
        FikiAPI.accessToken = preferences.accessToken

        // callback is passed by name because getUserProfile's first parameter is left at its
        // default.
        val profile = await<FikiUserProfile> { adapter.getUserProfile(callback = it) }.body()!!
        assertEquals("Ada", profile.user?.firstName)
        assertEquals("http://localhost:8765/upload/upload/a.jpg", adapter.fromRelativeToAbsolutePath("a.jpg"))
    }

    @Test
    fun anImageWithoutAPathHasNoLocalCopy() {
        val cache = LocalCacheAdapter(RuntimeEnvironment.getApplication().cacheDir, LogAdapter())
        // Neither a null path nor a mailto Uri maps to a file in the cache. Both give an empty
        // string rather than null.
        assertEquals("", cache.buildLocalPath(null))
        assertEquals("", cache.buildLocalPath("mailto:ada@fiki.test"))
    }
}
