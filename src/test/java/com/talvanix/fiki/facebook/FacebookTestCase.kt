/*
 * Base class for the Facebook tests. Before each test it installs Android's URL handlers once per
 * JVM, starts a local Graph server and points the Facebook SDK's domain at it, and it stops the
 * server after the test. signInWithFacebook takes the place of Facebook's login screen for the
 * login request an activity started: it gets a token from the Graph server and hands the SDK's
 * result back through the activity. views and jpeg help subclasses find views and build photo
 * bytes.
 */
package com.talvanix.fiki.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.talvanix.fiki.FikiTestCase
import com.talvanix.fiki.stub.GraphServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import com.android.okhttp.HttpHandler
import com.android.okhttp.HttpsHandler
import com.android.okhttp.internal.tls.OkHostnameVerifier
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * What the Facebook jobs need beside the Fiki server: the Graph stand-in on this machine with the
 * SDK's Graph domain pointed at it, and the step Facebook's own login screen takes.
 */
abstract class FacebookTestCase : FikiTestCase() {

    // The run's trust store is the key store the stand-in serves with (build/android-prep.sh).
    protected val graph = GraphServer(GraphServer.DEFAULT_PORT,
            System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))

    @Before
    fun startGraph() {
        // This must run before any Graph URL is built, since a java.net.URL takes its handler when
        // it is created.
        androidUrlHandlers()
        graph.start()
        FacebookSdk.setFacebookDomain(graph.domain())
    }

    @After
    fun stopGraph() = graph.stop()

    /**
     * On a device URL.openConnection gives Android's own HTTP stack (com.android.okhttp), which the
     * SDK relies on: it streams every Graph request in chunks, GETs too, which the JDK's own
     * HttpURLConnection refuses. So the JVM is given the handlers Android uses (android-all holds
     * them) and Android's default host name check; once per JVM.
     */
    private fun androidUrlHandlers() {
        // URL.setURLStreamHandlerFactory throws an Error if called twice in one JVM. A system
        // property records that it already ran, and it outlives each test instance, unlike a
        // field.
        if (System.getProperty("fiki.androidUrlHandlers") != null) return
        System.setProperty("fiki.androidUrlHandlers", "set")
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE)
        // Returning null for other protocols leaves them to the JVM's built-in handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            when (protocol) {
                "http" -> HttpHandler()
                "https" -> HttpsHandler()
                else -> null
            }
        }
    }

    /**
     * What Facebook's login screen does when [userId] accepts the login [activity] asked for (or
     * backs out of it, for a null [userId]): the permissions asked for are granted, and the result
     * goes back to [activity] through its onActivityResult, where the SDK makes the token current
     * and fetches the profile.
     */
    fun signInWithFacebook(activity: Activity, userId: String?) {
        // The SDK's login must have been started for a result, and the same intent must be the
        // application's next started activity. Otherwise check throws and the test fails.
        val started = shadowOf(activity).nextStartedActivityForResult
        check(shadowOf(activity.application).nextStartedActivity.filterEquals(started.intent))
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // The permissions are read reflectively, with access forced. Each entry is split on
        // commas, so an entry such as "email,public_profile" becomes two permissions.
        val asked = request.javaClass.getDeclaredMethod("getPermissions").apply { isAccessible = true }.invoke(request) as Set<*>
        val permissions = asked.flatMap { it.toString().split(",") }
        // A null userId picks LoginClient.Result's cancel factory and RESULT_CANCELED. Otherwise
        // it picks the token factory, with a token the Graph server issues for userId and the
        // asked permissions, and RESULT_OK.
        val outcome = Class.forName("com.facebook.login.LoginClient\$Result").declaredMethods
                .first { it.name == if (userId == null) "createCancelResult" else "createTokenResult" }.apply { isAccessible = true }
        val result = if (userId == null) outcome.invoke(null, request, "User canceled log in.") else outcome.invoke(null, request,
                AccessToken(graph.signIn(userId, *permissions.toTypedArray()), FacebookSdk.getApplicationId(), userId,
                        permissions, emptyList(), AccessTokenSource.WEB_VIEW, null, null, null))
        val data = Intent().putExtras(Bundle().apply { putParcelable("com.facebook.LoginFragment:Result", result as Parcelable) })
        shadowOf(activity).receiveResult(started.intent, if (userId == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** The view and all views inside it. */
    fun views(view: View): Sequence<View> =
            sequenceOf(view) + if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else emptySequence()

    /** A small JPEG photo, as a camera would give it. */
    fun jpeg(width: Int = 8, height: Int = 8): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out)
        return out.toByteArray()
    }
}
