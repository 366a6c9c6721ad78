package com.talvanix.fiki

import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.inputmethod.EditorInfo
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.common.ui.FikiEditText
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What a user does on the account screens: types into a field, taps its keyboard action, answers an alert. */
fun FikiEditText.type(text: String) = editText!!.setText(text)

fun FikiEditText.done() = editText!!.onEditorAction(EditorInfo.IME_ACTION_GO)

fun FikiEditText.isOpen() = editText!!.isEnabled

/** The dialog passes the tap on through the main looper, as on a device. */
fun confirmLatestAlert() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** Registers Ada on the server stand-in and answers her token. */
fun FikiTestCase.registerAda(email: String = "ada@fiki.test", password: String = "secret"): String =
        await<FikiAccessToken> { FikiApplication.fikiAdapter.register("Ada", "Lovelace", "ada", "12/10/1990", email, password, null, null, it) }
                .body()!!.accessToken!!

/** Whether the server stand-in lets [email] log in with [password]. */
fun FikiTestCase.canLogIn(email: String, password: String) =
        await<FikiAccessToken> { FikiApplication.fikiAdapter.login(email, password, it) }.isSuccessful

/** Ada registered and signed in, with her profile loaded as the splash loads it for a signed-in user. */
fun FikiTestCase.signInAda() {
    FikiApplication.preferencesAdapter.accessToken = registerAda()
    FikiApplication.createDependencies(RuntimeEnvironment.getApplication())
    var loaded = false
    FikiApplication.profileModelInteractor.getMyProfile({ loaded = true }, { throw it })
    waitUntil { loaded }
}
