/*
 * Handles the outcome of a login request. A returned token is stored in preferences and in the API
 * client, and the saved email and key are kept or cleared according to the remember-device
 * setting. The credentials are then offered to the Google credentials adapter. Control runs from
 * the callback built by getLoginCallback into postLoginToFiki, and then into
 * saveCredentialsToGoogle. Outcomes reach the caller through GoogleCredentialsCallback, except
 * status 417, which goes to the registration callback.
 */
package com.talvanix.fiki.interaction

import android.app.Activity
import android.content.Context

import com.talvanix.fiki.adapter.GoogleCredentialsAdapter
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.common.AuthorizationInfo
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.crashlytics.android.Crashlytics

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The three adapters are held for the interactor's lifetime and are shared by every callback it
 * builds.
 */
open class AuthenticationInteractor(private val logAdapter: LogAdaptation, private val googleCredentialsAdapter: GoogleCredentialsAdapter, private val preferencesAdapter: PreferencesAdapter) : FikiInteractor() {

    /**
     * Builds the Retrofit callback for a login call. A success continues into postLoginToFiki; any
     * other response is logged with its code and message before being routed.
     */
    protected fun getLoginCallback(context: Activity, authorizationInfo: AuthorizationInfo, googleCredentialsCallback: GoogleCredentialsCallback, registrationRequiredCallback: (AuthorizationInfo) -> Unit): Callback<FikiAccessToken> {
        return object : Callback<FikiAccessToken> {
            override fun onFailure(call: Call<FikiAccessToken>?, t: Throwable?) {
                t?.printStackTrace()
                t?.let{ googleCredentialsCallback.onFailure(it) }
            }

            override fun onResponse(call: Call<FikiAccessToken>?, response: Response<FikiAccessToken>?) {
                if (response?.isSuccessful == true) {
                    postLoginToFiki(context, authorizationInfo, response, googleCredentialsCallback)
                } else {
                    logAdapter.d("Code: ${response?.code()} Message: ${response?.message()}")
                    // Status 417 hands the same authorizationInfo to registrationRequiredCallback,
                    // and no failure is reported.
                    if (response?.code() == 417) {
                        registrationRequiredCallback.invoke(authorizationInfo)
                    } else {
                        // The body can be read only once, so the fallback shows the text read here.
                        val errorBody = response?.errorBody()?.string()
                        // The message is taken from the "error_description" field of the JSON
                        // error body; a missing body, invalid JSON or an absent key falls back to
                        // the raw body text.
                        try {
                            val jsonResponse = JSONObject(errorBody)
                            googleCredentialsCallback.onFailure(Throwable(jsonResponse.getString("error_description")))
                        } catch (throwable: Throwable) {
                            googleCredentialsCallback.onFailure(Throwable(errorBody))
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires a successful response; runs only from the login callback's success branch.
     */
    protected fun postLoginToFiki(context: Context, authorizationInfo: AuthorizationInfo, response: Response<FikiAccessToken>, googleCredentialsCallback: GoogleCredentialsCallback) {
        logAdapter.d("response=${response.body()}")
        preferencesAdapter.accessToken = response.body()?.accessToken
        // The token is read back from preferences, and the Crashlytics key and FikiAPI token are
        // set only when that stored value is non-null.
        val token: String? = preferencesAdapter.accessToken
        if (token is String) {
            Crashlytics.setInt("Build Version", 2019102415)
            FikiAPI.accessToken = token
        }
        // Comparing with true makes a null setting count as disabled, which clears the stored
        // email and key.
        if (preferencesAdapter.isRememberDeviceEnabled == true) {
            preferencesAdapter.email = authorizationInfo.emailAddress
            preferencesAdapter.key = authorizationInfo.password
        } else {
            preferencesAdapter.email = null
            preferencesAdapter.key = null
        }
        val userName = authorizationInfo.emailAddress
        val password = authorizationInfo.password
        // Without both an email and a password, the Google step is skipped, but onCredentialsSaved
        // is still called so the caller completes.
        if (userName != null && password != null) {
            saveCredentialsToGoogle(context, userName, password, googleCredentialsCallback)
        } else {
            googleCredentialsCallback.onCredentialsSaved()
        }
    }

    private fun saveCredentialsToGoogle(context: Context?, email: String, password: String, googleCredentialsCallback: GoogleCredentialsCallback) {
        // A null context, an empty email or password, or an error the adapter recorded earlier all
        // skip saving and report completion straight away.
        if (context == null || email.isEmpty() || password.isEmpty() || googleCredentialsAdapter.didReceiveError) {
            googleCredentialsCallback.onCredentialsSaved()
        } else {
            googleCredentialsAdapter.saveCredentialsIfPermitted(context, email, password, googleCredentialsCallback)
        }
    }
}
