/*
 * Base class for Robolectric tests that run the app against a FikiServer on
 * FikiServer.DEFAULT_PORT. Before each test it starts the server, points the preferences at it and
 * rebuilds the app's dependencies, and after each test it stops the server. The helpers turn
 * asynchronous work into blocking steps by pumping the main looper: waitUntil polls a condition,
 * and nextStartedActivity and await are built on it. behindBrokenGateway puts a fixed-answer HTTP
 * server on the same port for the length of one action.
 */
package com.talvanix.fiki

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.squareup.picasso.PicassoProvider
import com.talvanix.fiki.api.FikiApiConfig
import com.sun.net.httpserver.HttpServer
import com.talvanix.fiki.stub.FikiServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * What every test of the app needs: the Fiki server stand-in running on this machine and the app
 * pointed at it the way the debug menu does it (protocol http, environment DevelopLocal, then the
 * dependencies rebuilt).
 */
abstract class FikiTestCase {

    /**
     * JUnit builds a new instance for each test, so every test gets its own server, always on the
     * same fixed port.
     */
    protected val server = FikiServer(FikiServer.DEFAULT_PORT)

    protected val app: FikiApplication
        get() = RuntimeEnvironment.getApplication() as FikiApplication

    @Before
    fun startServer() {
        server.start()
        // Both settings are written before createDependencies, so the rebuilt dependencies start
        // from them.
        FikiApplication.preferencesAdapter.domainProtocol = "http"
        FikiApplication.preferencesAdapter.environment = FikiApiConfig.EnvironmentType.DevelopLocal.ordinal
        FikiApplication.createDependencies(app)
        // The manifest's providers, which Android starts with the app and Robolectric does not.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopServer() = server.stop()

    /** What a user does by tapping "Allow" on each request the splash makes. */
    fun grantSplashPermissions() = shadowOf(app).grantPermissions(
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_NOTIFICATION_POLICY",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.CAMERA", "android.permission.INTERNET",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_EXTERNAL_STORAGE")

    /** Runs the main looper until [done] holds, so that the server's answers reach the app. */
    fun waitUntil(done: () -> Boolean) {
        // Each pass runs every task due on the main looper, then sleeps 20 ms so that other
        // threads can answer. A condition that never holds fails after 10 s, which is at most
        // about 500 passes.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // check throws IllegalStateException, which ChatActivityTest's waitForRows catches so
            // it can report a row count.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The next screen the app asked Android to start. */
    fun nextStartedActivity(): Intent {
        var intent: Intent? = null
        // The shadow hands out each started intent only once, so the lambda keeps the one it took.
        // A second call waits for the next start.
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Starts the screen that [intent] names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** A FikiAdapter call's answer, which Retrofit delivers on the main thread. */
    fun <T> await(call: (Callback<T>) -> Unit): Response<T> {
        var result: Response<T>? = null
        call(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) { result = response }
            // A failure is rethrown from the callback on the main looper. The test then ends from
            // within waitUntil's idle instead of running into the timeout.
            override fun onFailure(call: Call<T>, t: Throwable) { throw t }
        })
        waitUntil { result != null }
        return result!!
    }

    /**
     * Runs [action] while a gateway in front of the server stand-in answers every request with a
     * 502 and a plain HTML page, as a proxy does when the server is down, or with a 204 and no body
     * when [status] says so; the stand-in and what it stored come back afterwards.
     */
    fun <T> behindBrokenGateway(status: Int = 502, action: () -> T): T {
        server.stop()
        // The gateway listens on loopback at the server's own port, so the app, already pointed
        // there, reaches it with no change to its settings.
        val gateway = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), FikiServer.DEFAULT_PORT), 0)
        // The handler answers every path. Only a status of 204 gets an empty body; any other
        // status, 500 for instance, is sent with the 502 page.
        gateway.createContext("/") { exchange ->
            val page = if (status == 204) ByteArray(0) else "<html><body>502 Bad Gateway</body></html>".toByteArray()
            exchange.responseHeaders.set("Content-Type", "text/html")
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // any length.
            exchange.sendResponseHeaders(status, if (page.isEmpty()) -1 else page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        gateway.start()
        try {
            return action()
        } finally {
            // This runs even when action throws, so later steps and stopServer find the FikiServer
            // running again.
            gateway.stop(0)
            server.start()
        }
    }
}
