/*
 * Extends the base tests with a signed-in user and shorthand for driving screens. signIn registers
 * and logs in through FikiAdapter, stores the token in the preferences and in FikiAPI, then waits
 * until the profile interactor has loaded the profile. The view helpers fail at once through !!
 * when an id is missing. Most of them end with idle, so whatever a tap or a scroll posted has run
 * before the test reads the screen. startedForResult and returnResult work as a pair to pass a
 * result from a built screen back to the screen that opened it.
 */
package com.talvanix.fiki

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.ui.FikiEditText
import com.talvanix.fiki.startup.StartupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * What the profile, photo, video and preference tests share: a signed-in user whose profile the
 * app has loaded (as the splash and the registration do), and the user's taps on the screens.
 */
abstract class GuideTestCase : FikiTestCase() {

    /** Registers Ada, who has seen the intro, signs her in as the login screen does and loads her profile. */
    fun signIn() {
        FikiApplication.preferencesAdapter.setFirstTimeLaunch(true)
        val adapter = FikiApplication.fikiAdapter
        // The registration's answer is not checked. If registration failed, the login below gets
        // an error answer with no body, and the !! ends the test.
        await<FikiAccessToken> { adapter.register("Ada", "Lovelace", "ada", "12/10/1990", "ada@fiki.test", "secret", 51.5f, -0.1f, it) }
        val token = await<FikiAccessToken> { adapter.login("ada@fiki.test", "secret", it) }.body()!!.accessToken!!
        FikiApplication.preferencesAdapter.accessToken = token
        // Both copies of the token are set before the profile call, as FikiAdapterTest also does.
        FikiAPI.accessToken = token
        var loaded = false
        // The error callback rethrows, so a failed load ends the test instead of waiting out the
        // 10 s in waitUntil.
        FikiApplication.profileModelInteractor.getMyProfile({ loaded = true }, { throw it })
        waitUntil { loaded }
    }

    /** The signed-in user's account as the server now holds it. */
    fun account(): FikiUserProfile = await<FikiUserProfile> { FikiApplication.fikiAdapter.getUserProfile(null, it) }.body()!!

    /** Builds the screen [intent] names and keeps its controller, so that a test can stop it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): ActivityController<T> =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

    /**
     * idleFor moves the main looper's clock forward by millis and runs whatever falls due. With
     * the default of 0 it runs only tasks that are already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun Activity.button(id: Int) = findViewById<Button>(id)!!
    fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    fun Activity.field(id: Int): EditText = findViewById<FikiEditText>(id)!!.editText!!

    /** Presses the keyboard's action key in a field. */
    fun EditText.done() = onEditorAction(EditorInfo.IME_ACTION_GO)

    /** Taps the button of the dialog on screen that reads [label]. */
    fun tapInDialog(label: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // first throws NoSuchElementException when none of the three buttons reads label.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .map { dialog.getButton(it) }.first { it.text == label }.performClick()
        idle()
    }

    fun View.visible() = visibility == View.VISIBLE

    /** Whether Picasso has put a fetched picture in [image]; it hands its results over in batches 200 ms apart. */
    fun pictureIn(image: ImageView): Boolean {
        idle(250)
        // The drawable is matched by the simple name of its class. An empty view, or a drawable of
        // any other class, gives false.
        return image.drawable?.javaClass?.simpleName == "PicassoDrawable"
    }

    /** Opens the start-up guide as the registration does and swipes to [page]. */
    fun openGuide(page: Int): ActivityController<StartupActivity> {
        // app is an Application context, and Android requires FLAG_ACTIVITY_NEW_TASK to start a
        // screen from one. CLEAR_TASK goes along with it.
        FikiApplication.router.launchStartUpActivity(app, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val controller = launch<StartupActivity>(nextStartedActivity())
        controller.get().findViewById<ViewPager>(R.id.viewPager)!!.currentItem = page
        idle()
        return controller
    }

    /** The screen [opener] started for a result, built as Android would. */
    fun <T : Activity> startedForResult(opener: Activity, requestCode: Int): Pair<Intent, T> {
        // Only starts made with startActivityForResult are in this queue, and each one is handed
        // out once.
        val started = shadowOf(opener).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        // Android gives a screen started into another task no way to answer: the opener gets
        // RESULT_CANCELED at once.
        assertEquals("started in a new task", 0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        return started.intent to launch<T>(started.intent).get()
    }

    /** Hands the result [screen] finished with back to [opener]. */
    fun returnResult(opener: Activity, request: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        // The shadow finds the pending request by its intent, so request must be the intent that
        // startedForResult returned.
        shadowOf(opener).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /** The pager's page that is a [V]. */
    inline fun <reified V : View> ViewPager.page(): V = (0 until childCount).map { getChildAt(it) }.first { it is V } as V

    /** Row [position] of the view's list, scrolled into sight. */
    fun View.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.recyclerView)!!
        // scrollToPosition only asks for a layout. The idle runs that layout, so the holder for
        // position exists when it is looked up.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
