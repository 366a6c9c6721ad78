package com.talvanix.fiki

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android does: the launcher's MAIN intent, each permission the splash asks for
 * allowed, then every screen the app goes on to start, until it settles. Prints the screen it ends
 * on with its texts and writes a picture of it to target/fiki-start.png. README's start command
 * runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FikiStart : FikiTestCase() {

    @Test
    fun start() {
        grantSplashPermissions()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var next: Intent? = launcher
        var activity: Activity? = null
        while (next != null) {
            activity = start(next)
            next = null
            val end = System.currentTimeMillis() + 3_000
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                next = shadowOf(app).nextStartedActivity
            }
        }
        val root = activity!!.window.decorView
        println("Fiki shows ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target").mkdirs()
        File("target/fiki-start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
