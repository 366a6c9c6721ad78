/*
 * Coordinates persistence for the startup screen by passing activity events on to two interactors.
 * Instance state and activity results go to the profile interactor, and the completion flag goes
 * to the preferences interactor. saveChanges chains the two saves so the profile is written first,
 * and preferences are written only from the profile's success callback.
 */
package com.talvanix.fiki.startup

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.interaction.PreferencesModelInteractor
import com.talvanix.fiki.interaction.ProfileModelInteractor

class StartupActivityPresenter(
    private val profileModelInteractor: ProfileModelInteractor,
    private val preferencesModelInteractor: PreferencesModelInteractor
) {

    fun onSaveInstanceState(outState: Bundle?) {
        profileModelInteractor.onSaveInstanceState(outState)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        profileModelInteractor.onRestoreInstanceState(savedInstanceState)
    }

    fun onStartupCompleted() {
        preferencesModelInteractor.setStartupCompleted(true)
    }

    fun onActivityResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: GoogleCredentialsCallback) {

        profileModelInteractor.onActivityResult(context, requestCode, resultCode, data, callback)
    }

    /**
     * Both callbacks are optional. successCallback fires only after the preferences save succeeds.
     * failureCallback is handed to both saves, so it can be reached from either stage.
     */
    fun saveChanges(successCallback: (() -> Unit)? = null, failureCallback: ((Throwable?) -> Unit)? = null) = saveProfile(successCallback, failureCallback)

    // The preferences are saved only after the profile has been saved successfully
    private fun saveProfile(successCallback: (() -> Unit)? = null, failureCallback: ((Throwable?) -> Unit)? = null) {
        profileModelInteractor.saveChanges(successCallback = { savePreferences(successCallback, failureCallback) }, failureCallback = failureCallback)
    }

    private fun savePreferences(successCallback: (() -> Unit)? = null, failureCallback: ((Throwable?) -> Unit)? = null) = preferencesModelInteractor.saveChanges(successCallback, failureCallback)
}
