/*
 * Connects an Android screen to the Facebook SDK for login, profile and photo retrieval, and
 * revoking access. A login starts in login, which stores the caller's callbacks and opens the SDK
 * login. The host activity must pass its result to onActivityResult, which looks for a current
 * access token. From there, onPostLoginSuccessful uses the cached Profile or fetches one, then
 * getEmailAndBirthday builds an AuthorizationInfo for the success callback. The three stored
 * callbacks are shared state across these asynchronous steps, and removeCallbacks clears them on
 * cancel, failure or a result with no token. Photo paging and unlinking are separate Graph
 * requests that do not use the stored callbacks.
 */
package com.talvanix.fiki.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.talvanix.fiki.common.AuthorizationInfo
import com.talvanix.fiki.common.FikiFacebookAnalysis
import com.talvanix.fiki.entities.FacebookImagesApiResponse
import com.talvanix.fiki.entities.FacebookPhotosInfo
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookRequestError
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.Profile
import com.facebook.internal.Utility
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class FacebookAdapter(private val gson: Gson,
                      private val logAdapter: LogAdaptation,
                      private val analytics: FikiFacebookAnalysis) {

    companion object {
        const val FacebookKey = 0x2710
        const val FacebookBackupKey = 0xFACE
    }

    /**
     * Created once per adapter and shared by every login call; the LoginManager callback
     * registered in login only fires when onActivityResult forwards results into it.
     */
    private var callbackManager: CallbackManager = CallbackManager.Factory.create()
    private var loginSuccessfulCallback: ((AuthorizationInfo) -> Unit)? = null
    private var loginFailureCallback: ((Throwable) -> Unit)? = null
    private var registrationRequiredCallback: ((AuthorizationInfo) -> Unit)? = null

    /**
     * True whenever the SDK holds a current token, including one restored from an earlier session
     * rather than a login made through this adapter.
     */
    val isAuthenticated: Boolean
        get() = AccessToken.getCurrentAccessToken() != null

    /**
     * Clears the stored callbacks so that a later asynchronous response cannot reach a caller
     * whose login was cancelled or already failed.
     */
    private fun removeCallbacks() {
        loginSuccessfulCallback = null
        loginFailureCallback = null
        registrationRequiredCallback = null
    }

    /**
     * Each call replaces any callbacks stored by a previous login and registers a fresh SDK
     * callback on the same callbackManager.
     */
    fun login(activity: Activity,
              loginSuccessfulCallback: ((AuthorizationInfo) -> Unit)?,
              loginFailureCallback: ((Throwable) -> Unit)?,
              registrationRequiredCallback: ((AuthorizationInfo) -> Unit)?) {
        analytics.trackFacebookLoginAttempt()
        this.loginSuccessfulCallback = loginSuccessfulCallback
        this.loginFailureCallback = loginFailureCallback
        this.registrationRequiredCallback = registrationRequiredCallback

        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            // Success is not handled here; onActivityResult detects it by checking for a current
            // access token after forwarding the result.
            override fun onSuccess(loginResult: LoginResult) {}

            override fun onCancel() {
                removeCallbacks()
            }

            override fun onError(exception: FacebookException) {
                invokeLoginFailureCallback(exception)
            }
        })

        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile,email,user_birthday,user_photos,user_hometown,user_location"))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        // Any non-null result extra combined with a current access token counts as a successful login
        for (key: String in data?.extras?.keySet() ?: mutableSetOf()) {
            if (data?.extras?.get(key) != null) {
                val token = AccessToken.getCurrentAccessToken()
                if (token?.token != null) {
                    analytics.trackFacebookLoginSuccess()
                    onPostLoginSuccessful(accessToken = token.token)
                    return
                }
            }
        }
        // Reached when the result has no non-null extra or no current token, so no callback fires
        // and none stays stored.
        removeCallbacks()
    }

    /**
     * A cached profile with non-empty first and last names skips the profile request; a missing
     * name, e.g. an empty lastName, forces retrieveFacebookProfile first.
     */
    private fun onPostLoginSuccessful(accessToken: String) {
        val profile: Profile? = Profile.getCurrentProfile()
        if (profile?.firstName != null && profile.firstName.isNotEmpty() && profile.lastName != null && profile.lastName.isNotEmpty()) {
            getEmailAndBirthday(profile, accessToken)
        } else {
            retrieveFacebookProfile()
        }
    }

    /**
     * Builds a Profile from the cached or fetched me response and sets it as the SDK's current
     * profile, so later Profile.getCurrentProfile calls return it.
     */
    private fun retrieveFacebookProfile() {
        val accessToken = AccessToken.getCurrentAccessToken()?.token

        Utility.getGraphMeRequestWithCacheAsync(accessToken, object : Utility.GraphMeRequestWithCacheCallback {
            override fun onSuccess(userInfo: JSONObject) {
                val userId: String? = userInfo.optString("id")
                if (userId != null) {
                    val linkUriString = userInfo.optString("link")
                    val profile = Profile(
                            userId, userInfo.optString("first_name"),
                            userInfo.optString("middle_name"), userInfo.optString("last_name"),
                            userInfo.optString("name"),
                            if (linkUriString == null) null else Uri.parse(linkUriString))
                    Profile.setCurrentProfile(profile)

                    // With no current token the chain stops here and neither the success nor the
                    // failure callback is invoked.
                    if (accessToken != null) {
                        getEmailAndBirthday(profile, accessToken)
                    }
                }
            }

            override fun onFailure(error: FacebookException) {
                invokeLoginFailureCallback(exception = error)
            }
        })
    }

    private fun getEmailAndBirthday(profile: Profile, accessToken: String) {
        // The request is authorised with the SDK's current token, while the AuthorizationInfo
        // below records the accessToken string passed in.
        val request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken()
        ) { jsonObject, response ->
            val error = response.error

            // A Graph error is tracked and reported through the failure callback. A connection
            // error has no type.
            if (error != null) {
                analytics.trackFacebookLoginError(errorCode = error.errorCode, errorType = error.errorType ?: "Unspecified", errorMessage = error.errorMessage, exceptionMessage = error.exception.message)
                loginFailureCallback?.let { it(Throwable(error.errorMessage)) }
                removeCallbacks()
            } else {
                // A missing key gives an empty string, e.g. a response of {"id":"1","name":"A"}
                // yields email "" and birthday "".
                val email = if (jsonObject?.opt("email") != null) jsonObject.getString("email") else ""
                val birthday = if (jsonObject?.opt("birthday") != null) jsonObject.getString("birthday") else ""
                val authorizationInfo = AuthorizationInfo()
                val token = AccessToken.getCurrentAccessToken()
                authorizationInfo.applicationId = token?.applicationId
                authorizationInfo.accessToken = accessToken
                authorizationInfo.userId = token?.userId
                // Names come from the Profile argument, not from this response, even though the
                // request also asks for name.
                authorizationInfo.firstName = profile.firstName
                authorizationInfo.lastName = profile.lastName
                authorizationInfo.userName = profile.name
                authorizationInfo.emailAddress = email
                authorizationInfo.birthday = birthday
                // On success the callbacks are left stored; they stay set until the next login
                // replaces them or a failure or cancel clears them.
                loginSuccessfulCallback?.let {
                    analytics.trackFacebookLoginSuccess()
                    it(authorizationInfo)
                }
            }
        }
        val bundle = Bundle()
        bundle.putString("fields", "id,name,email,gender,birthday")
        request.parameters = bundle
        request.executeAsync()
    }

    /**
     * Used for SDK login errors and profile fetch failures, so analytics always records code -1
     * and the fixed message, with the real cause only in exceptionMessage.
     */
    private fun invokeLoginFailureCallback(exception: FacebookException?) {
        analytics.trackFacebookLoginError(
                errorCode = -1,
                errorType = "Unspecified",
                errorMessage = "Failed to retrieve Facebook Profile",
                exceptionMessage = exception?.message)

        // The failure callback runs whether or not the exception has a message.
        loginFailureCallback?.let {
            it(Throwable(exception?.message))
        }


        removeCallbacks()
    }

    /**
     * Pages through the user's photos; pass null for the first page and the cursor from the
     * previous response as after for the next page.
     */
    fun retrieveImages(after: String?, successCallback: (FacebookImagesApiResponse) -> Unit, failureCallback: (String) -> Unit) {
        val bundle = Bundle()
        val request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/photos"
        ) { response ->
            onMoreImagesRetrieved(response, successCallback, failureCallback)
        }
        bundle.putString("fields", "images,picture")
        // Sent as a request parameter asking for 25 items per page.
        bundle.putString("length", "25")
        after?.let {
            bundle.putString("after", it)
        }
        request.parameters = bundle
        request.executeAsync()
    }

    /**
     * Runs on the Graph response, and each response ends in exactly one of the two callbacks:
     * failure for a Graph error or a thrown exception, success otherwise.
     */
    private fun onMoreImagesRetrieved(response: GraphResponse?,
                                      successCallback: (FacebookImagesApiResponse) -> Unit,
                                      failureCallback: (String) -> Unit) {
        val facebookImagesApiResponse = FacebookImagesApiResponse()
        try {
            val responseError: FacebookRequestError? = response?.error
            if (responseError != null) {
                analytics.trackFacebookLoginError(errorCode = responseError.errorCode, errorType = responseError.errorType ?: "Unspecified", errorMessage = responseError.errorMessage, exceptionMessage = responseError.exception.message)
                failureCallback(responseError.errorMessage)
            } else {
                // The raw JSON body is parsed into FacebookPhotosInfo; a parse failure is caught
                // below and reported through failureCallback.
                facebookImagesApiResponse.photos = gson.fromJson(response?.rawResponse.toString(), object : TypeToken<FacebookPhotosInfo>() {}.type)
                successCallback(facebookImagesApiResponse)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            // Falls back to toString when the exception has no message, so the failure callback
            // always gets a non-null string.
            failureCallback(exception.message ?: exception.toString())
        }
    }

    /**
     * Clears the SDK's current login, after which isAuthenticated returns false; granted
     * permissions stay in place, unlike unlink.
     */
    fun logout() {
        LoginManager.getInstance().logOut()
    }

    /**
     * Sends a DELETE to me/permissions to revoke the app's permissions, and only logs the outcome
     * without notifying any caller.
     */
    fun unlink() {
        GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                "me/permissions") { response ->
            if (response.rawResponse != null) {
                logAdapter.w("Revoke Facebook Account Response=[${response.rawResponse}]")
            } else if (response.error != null) {
                logAdapter.w("Unable to revoke access to Facebook Account. Code=[${response.error.errorCode}] Message=[${response.error.errorMessage}] Suggestion=[${response.error.errorRecoveryMessage}]")
            } else {
                logAdapter.w("An unknown error occurred while attempting to revoke access to Facebook.")
            }

        }.apply {
            parameters = Bundle()
        }?.apply {
            httpMethod = HttpMethod.DELETE
        }?.executeAsync()
    }
}
