/*
 * Exposes the user's discovery, age range, proximity, gender, intent and notification preferences
 * as read-write properties backed by FikiDataStore, and pushes them to the server. Each property
 * converts between the stored values and Booleans or Ints on every access. Callers set the
 * properties first and then call saveChanges, which reads them back and sends them through
 * FikiAdaptation.updatePreferences. On success, saveChanges replaces the stored userPreferences
 * with the server's reply; any failure reaches the caller as a Throwable through the optional
 * failure callback.
 */
package com.talvanix.fiki.interaction

import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.api.model.FikiPreferences
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.extensions.toBoolean
import com.talvanix.fiki.extensions.toInt

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Setters write straight through to the store without range checks, so values such as a minimumAge
 * above maximumAge are stored and later sent as given.
 */
class PreferencesModelInteractor(
    internal val logAdapter: LogAdaptation,
    private val preferencesAdapter: PreferencesAdapter,
    private val fikiAdapter: FikiAdaptation,
    val fikiDataStore: FikiDataStore
) {

    /**
     * Flags are stored in the form produced by toInt and read back through toBoolean; getters read
     * the store on every access, so no cached copy can go stale.
     */
    var isDiscoverable: Boolean
        get() = fikiDataStore.discoverable.toBoolean()
        set(value) {
            fikiDataStore.discoverable = value.toInt()
        }

    /**
     * A missing stored value reads as 0, so an unset age bound or proximity is sent to the server
     * as 0 rather than null.
     */
    var minimumAge: Int
        get() = fikiDataStore.minimumAge ?: 0
        set(value) {
            fikiDataStore.minimumAge = value
        }

    var maximumAge: Int
        get() = fikiDataStore.maximumAge ?: 0
        set(value) {
            fikiDataStore.maximumAge = value
        }

    var proximity: Int
        get() = fikiDataStore.proximity ?: 0
        set(value) {
            fikiDataStore.proximity = value
        }

    var male: Boolean
        get() = fikiDataStore.male.toBoolean()
        set(value) {
            fikiDataStore.male = value.toInt()
        }

    var female: Boolean
        get() = fikiDataStore.female.toBoolean()
        set(value) {
            fikiDataStore.female = value.toInt()
        }

    var friendship: Boolean
        get() = fikiDataStore.friendship.toBoolean()
        set(value) {
            fikiDataStore.friendship = value.toInt()
        }

    var casual: Boolean
        get() = fikiDataStore.casual.toBoolean()
        set(value) {
            fikiDataStore.casual = value.toInt()
        }

    var dating: Boolean
        get() = fikiDataStore.dating.toBoolean()
        set(value) {
            fikiDataStore.dating = value.toInt()
        }

    var newMatches: Boolean
        get() = fikiDataStore.newMatches.toBoolean()
        set(value) {
            fikiDataStore.newMatches = value.toInt()
        }

    var newMessages: Boolean
        get() = fikiDataStore.newMessages.toBoolean()
        set(value) {
            fikiDataStore.newMessages = value.toInt()
        }

    var newAdmirers: Boolean
        get() = fikiDataStore.newAdmirers.toBoolean()
        set(value) {
            fikiDataStore.newAdmirers = value.toInt()
        }

    /**
     * Only forwards to PreferencesAdapter; the flag is neither written to FikiDataStore nor
     * included in saveChanges.
     */
    fun setStartupCompleted(value: Boolean) {
        preferencesAdapter.setDidCompleteStartup(value)
    }

    /**
     * Both callbacks are optional, and each path invokes at most one of them: the guard below
     * fails synchronously, while every other outcome arrives later through the Retrofit callback.
     */
    fun saveChanges(successCallback: (() -> Unit)?, failureCallback: ((Throwable) -> Unit)?) {
        // Both ids are needed to address the update, so without either one the call fails at once
        // and no request is made.
        if (fikiDataStore.preferencesId == null || fikiDataStore.userId == null) {
            failureCallback?.invoke(Throwable("Unable to save preferences due to an internal client error."))
            return
        }
        val responseCallback = object : Callback<FikiPreferences> {
            override fun onResponse(call: Call<FikiPreferences>, response: Response<FikiPreferences>) {
                if (response.isSuccessful) {
                    logAdapter.d("response=" + response.body())
                    // The server's reply replaces the stored preferences object; a successful
                    // response without a body stores null.
                    fikiDataStore.userPreferences = response.body()
                    successCallback?.invoke()
                } else {
                    logAdapter.d("Code: " + response.code() + " Message: " + response.errorBody())
                    // The error body is read as JSON, and its "error_description" field becomes
                    // the failure message; a body without it gives the status message.
                    val jsonObject = try { JSONObject(response.errorBody()?.string()) } catch (e: Exception) { JSONObject() }
                    failureCallback?.invoke(Throwable(jsonObject.optString("error_description", response.message())))
                }
            }

            override fun onFailure(call: Call<FikiPreferences>, t: Throwable) {
                // Transport errors, such as a lost connection, arrive here rather than in
                // onResponse and are passed on unchanged.
                t.printStackTrace()
                failureCallback?.invoke(t)
            }
        }

        // Arguments are positional, and their order differs from the property order above: the
        // intents go friendship, dating, casual, and the notifications go newMessages, newMatches,
        // newAdmirers. Any reordering must therefore match updatePreferences. The !! relies on the
        // guard at the top having returned on null ids.
        fikiAdapter.updatePreferences(
            fikiDataStore.preferencesId!!, fikiDataStore.userId!!, isDiscoverable.toInt(),
            minimumAge, maximumAge, proximity, male.toInt(), female.toInt(),
            friendship.toInt(), dating.toInt(), casual.toInt(), newMessages.toInt(),
            newMatches.toInt(), newAdmirers.toInt(), null, responseCallback)
    }
}
