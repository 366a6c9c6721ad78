package com.talvanix.fiki.profile.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.interaction.PreferencesModelInteractor
import com.talvanix.fiki.interaction.ProfileModelInteractor

/**
 * Profile edit presenter for handling required bindings and interactions.
 *
 * @param profileModelInteractor Required property inspecting profile model information.
 * @param preferencesModelInteractor Required property inspecting profile preferences.
 */

class ProfileEditActivityPresenter(private val profileModelInteractor: ProfileModelInteractor,
                                   private val preferencesModelInteractor: PreferencesModelInteractor) {
    /**
     * Only the profile interactor keeps instance state, so preference edits are not written to the
     * bundle here. A null bundle is passed on unchanged.
     */
    fun onSaveInstanceState(outState: Bundle?) {
        profileModelInteractor.onSaveInstanceState(outState = outState)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        profileModelInteractor.onRestoreInstanceState(savedInstanceState = savedInstanceState)
    }

    /**
     * We must instruct the profile model interactor that this activity has a result now.
     */

    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?, callback: GoogleCredentialsCallback) {
        // Results go to the profile interactor alone. The preferences interactor never sees them.
        profileModelInteractor.onActivityResult(context = context, requestCode = requestCode, resultCode = resultCode, data = data, callback = callback)
    }

    /**
     * Save all changes across the various pager views hosted in this activity.
     */

    fun saveChanges(successCallback: (() -> Unit)? = null,
                    failureCallback: ((Throwable) -> Unit)? = null) {
        // The order is fixed: the profile is saved first, then the preferences.
        saveProfile(successCallback = successCallback, failureCallback = failureCallback)
    }

    /**
     * Save changes to [profileModelInteractor], then save the preferences once that succeeds.
     */

    private fun saveProfile(successCallback: (() -> Unit)? = null,
                            failureCallback: ((Throwable) -> Unit)? = null) {
        // Preferences are saved only after the profile save succeeds, so successCallback fires
        // only once both have saved. If the profile save fails, failureCallback is called and the
        // preferences save never runs.
        val savePreferencesBlock: () -> Unit = {
            savePreferences(successCallback = successCallback, failureCallback = failureCallback)
        }
        profileModelInteractor.saveChanges(successCallback = savePreferencesBlock, failureCallback = failureCallback)
    }

    /**
     * Save changes to [preferencesModelInteractor].
     */

    private fun savePreferences(successCallback: (() -> Unit)? = null,
                                failureCallback: ((Throwable) -> Unit)? = null) {
        preferencesModelInteractor.saveChanges(successCallback = successCallback, failureCallback = failureCallback)
    }
}
