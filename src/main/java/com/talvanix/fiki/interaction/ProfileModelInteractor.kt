/*
 * Sits between profile screens and the backend and social-login adapters, keeping every profile
 * field except password in the shared FikiDataStore rather than in its own state. Lifecycle calls
 * (activity results, state save and restore, permission results) are routed to the Facebook or
 * Google adapters, and the saved Bundle carries the editable fields across recreation. Network
 * work goes through FikiAdaptation with Retrofit callbacks built here. Those callbacks write the
 * returned user, profile or people list into the data store, call the caller's success lambda, and
 * turn error bodies or transport failures into a Throwable for the failure lambda.
 */
package com.talvanix.fiki.interaction

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.talvanix.fiki.adapter.FacebookAdapter
import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.GoogleCredentialsAdapter
import com.talvanix.fiki.adapter.InstagramAdapter
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.adapter.PreferencesAdapter
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.model.AccessTokenRevokeResponse
import com.talvanix.fiki.api.model.FikiUser
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.common.GoogleCredentialsCallback
import com.talvanix.fiki.common.type.GenderType
import com.talvanix.fiki.interaction.model.FikiPersonInProximity
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gets all collaborators through the constructor; the Gson instance is used only to parse the
 * people-search body.
 */
class ProfileModelInteractor(

        private val fikiAdapter: FikiAdaptation,
        private val facebookAdapter: FacebookAdapter,
        private val instagramAdapter: InstagramAdapter,
        private val googleCredentialsAdapter: GoogleCredentialsAdapter,
        private val preferencesAdapter: PreferencesAdapter,
        private val logAdapter: LogAdaptation,
        private val fikiDataStore: FikiDataStore,
        private val gson: Gson

) : FikiInteractor() {

    /**
     * Held only on this object and in the saved Bundle, never written to FikiDataStore, and read
     * by nothing else in this class.
     */
    var password: String? = null

    /**
     * Each profile property below reads and writes FikiDataStore directly, so a value set here is
     * seen by any other holder of the same store.
     */
    var fullName: String?
        get() = fikiDataStore.fullName
        set(value) {
            fikiDataStore.fullName = value
        }

    var firstName: String?
        get() = fikiDataStore.firstName
        set(value) { fikiDataStore.firstName = value }

    var lastName: String?
        get() = fikiDataStore.lastName
        set(value) { fikiDataStore.lastName = value }

    var userName: String?
        get() = fikiDataStore.userName
        set(value) { fikiDataStore.userName = value }

    var birthday: String?
        get() = fikiDataStore.birthday
        set(value) { fikiDataStore.birthday = value }

    var email: String?
        get() = fikiDataStore.email
        set(value) { fikiDataStore.email = value }

    /**
     * Unlike the others this is non-null; it is saved as its Int value and rebuilt from that Int
     * on restore.
     */
    var genderType: GenderType
        get() = fikiDataStore.genderType
        set(value) { fikiDataStore.genderType = value }

    /**
     * Backed by the store's bio field; saveChanges sends this property, which reads the same
     * stored value.
     */
    var biography: String?
        get() = fikiDataStore.bio
        set(value) { fikiDataStore.bio = value }

    /**
     * Dispatches an activity result by request code: Facebook's fixed code goes to the Facebook
     * adapter, and any code from 1000 to 1999 goes to the Google adapter. For example 1005 / 1000
     * is 1, so it goes to Google, while 2005 gives 2 and the result is dropped.
     */
    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?, callback: GoogleCredentialsCallback) {

        when {

            // Facebook SDK login request code
            requestCode == 64206 -> facebookAdapter.onActivityResult(requestCode, resultCode, data)

            // The two branches cannot overlap, since 64206 / 1000 is 64.
            requestCode / 1000 == 1 -> googleCredentialsAdapter.onActivityResult(context, requestCode, resultCode, data, callback)
        }
    }

    /**
     * Writes the editable fields under fixed keys that onRestoreInstanceState reads back; the
     * Google adapter is called with the Bundle even when it is null.
     */
    fun onSaveInstanceState(outState: Bundle?) {

        if (outState != null) {

            outState.putString("FullName", fullName)
            outState.putString("Birthday", birthday)
            outState.putString("Email", email)
            outState.putString("Password", password)
            outState.putInt("Gender", genderType.value)
            outState.putString("Biography", biography)

        }

        googleCredentialsAdapter.onSaveInstanceState(outState)
    }

    /**
     * Mirrors onSaveInstanceState key for key. Each setter writes through to FikiDataStore, so
     * restoring overwrites the store's current values, and a missing key sets the field to null; a
     * missing Gender key gives getInt's default of 0.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {

        if (savedInstanceState != null) {

            fullName = savedInstanceState.getString("FullName")
            birthday = savedInstanceState.getString("Birthday")
            email = savedInstanceState.getString("Email")
            password = savedInstanceState.getString("Password")
            // This valueOf takes the Int code written by onSaveInstanceState, not an enum name.
            genderType = GenderType.valueOf(savedInstanceState.getInt("Gender"))
            biography = savedInstanceState.getString("Biography")

        }

        googleCredentialsAdapter.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Permission results go only to the Google adapter.
     */
    fun onRequestPermissionsResult(context: Context, requestCode: Int, grantResults: IntArray, callback: GoogleCredentialsCallback) {

        googleCredentialsAdapter.onRequestPermissionsResult(context, requestCode, grantResults, callback)
    }

    fun removeGoogleCredential() {

    }

    fun logOutFromFacebook() = facebookAdapter.logout()

    fun unlinkViaFacebook() = facebookAdapter.unlink()

    fun logInToInstagram(activity: Activity, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) = instagramAdapter.login(activity, successCallback, failureCallback)

    fun logOutFromInstagram() = instagramAdapter.logOut()

    /**
     * Saves the profile in two chained requests: updateUser with the store's fields, then
     * updateUserName if both first and last name are set. isActivated defaults to the stored
     * activated flag. successCallback is called only from the second request's callback, so when
     * either name is null the first success stores the user but calls neither lambda.
     */
    fun saveChanges(isActivated: Int? = fikiDataStore.activated, successCallback: () -> Unit, failureCallback: ((Throwable) -> Unit)?) {

        // Handles the updateUserName response, the last step, replacing the stored user with its
        // body before reporting success.
        val callback: Callback<FikiUser> = object : Callback<FikiUser> {

            override fun onResponse(call: Call<FikiUser>?, response: Response<FikiUser>?) {

                if (response?.isSuccessful() == true) {

                    if (response.body() != null) {

                        fikiDataStore.user = response.body()!!

                        successCallback()

                    } else {

                        logAdapter.w("There were no results returned.")

                        // A successful status with no body counts as a failure.
                        failureCallback?.invoke(Throwable("There were no results returned."))

                    }

                } else {

                    logAdapter.d("Code: " + response?.code() + " Message: " + response?.errorBody())

                    // Error bodies are parsed as JSON, and the user-facing message is taken from
                    // their error_description field, or else from the status message.
                    val errorJson = try { JSONObject(response?.errorBody()?.string()) } catch (e: Exception) { JSONObject() }

                    // For example, a 400 whose body is {"error_description":"Name taken"} fails
                    // with "Name taken". Because failureCallback is optional, a caller passing
                    // null gets only the log line.
                    failureCallback?.invoke(Throwable(errorJson.optString("error_description", response?.message())))
                }
            }

            override fun onFailure(call: Call<FikiUser>?, t: Throwable?) {

                t?.message?.let { logAdapter.w(it) }

                // A null Throwable is neither logged nor reported.
                t?.let { failureCallback?.invoke(it) }

            }
        }

        // Handles the updateUser response, the first step, and hands over to the name update.
        val updateUserCallback: Callback<FikiUser> = object : Callback<FikiUser> {

            override fun onResponse(call: Call<FikiUser>?, response: Response<FikiUser>?) {

                if (response?.isSuccessful() == true) {

                    if (response.body() != null) {

                        val firstName = fikiDataStore.firstName
                        val lastName = fikiDataStore.lastName

                        firstName?.let {

                            lastName?.let {

                                // The name request is started here, and its own callback later
                                // replaces fikiDataStore.user with that response's body.
                                updateUserName(firstName, lastName, callback)
                            }
                        }

                        // Stored whether or not the name update was started.
                        fikiDataStore.user = response.body()!!

                    } else {

                        logAdapter.w("There were no results returned.")

                        failureCallback?.invoke(Throwable("There were no results returned."))

                    }

                } else {

                    logAdapter.d("Code: " + response?.code() + " Message: " + response?.errorBody())

                    val errorJson = try { JSONObject(response?.errorBody()?.string()) } catch (e: Exception) { JSONObject() }

                    failureCallback?.invoke(Throwable(errorJson.optString("error_description", response?.message())))
                }

            }

            override fun onFailure(call: Call<FikiUser>?, t: Throwable?) {

                t?.message?.let { logAdapter.w(it) }

                t?.let { failureCallback?.invoke(it) }

            }
        }

        // The whole update is skipped when userId is null, and then neither lambda is called. Most
        // fields come from the store, but biography and isActivated come from this object and this
        // call.
        fikiDataStore.userId?.toLong()?.let { fikiAdapter.updateUser(it, fikiDataStore.facebookId, fikiDataStore.instagramId, fikiDataStore.userName, fikiDataStore.age, fikiDataStore.birthday, fikiDataStore.gender, biography, fikiDataStore.picture, fikiDataStore.latitude, fikiDataStore.longitude, fikiDataStore.preference, isActivated, updateUserCallback) }
    }

    /**
     * The paging values are passed on with radius first, an order that differs from this method's
     * own. The first offset also decides, in the callback, whether the cached list is cleared.
     */
    fun retrievePeople(first: Int? = null, total: Int? = null, radius: Int, latitude: Float? = null, longitude: Float? = null, successCallback: (List<FikiPersonInProximity>) -> Unit, failureCallback: (Throwable) -> Unit) {

        fikiAdapter.retrievePeople(radius, latitude, longitude, first, total, getPeopleSearchCallback(first, successCallback, failureCallback))
    }

    /**
     * The profile is written to fikiDataStore.userProfile before successCallback runs, so callers
     * read it from the store.
     */
    fun getMyProfile(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        fikiAdapter.getUserProfile(null, getFikiUserCallback(successCallback, failureCallback))
    }

    /**
     * Signs out of both social adapters and clears both the stored access token and the one on
     * FikiAPI. It makes no server call and leaves the profile fields in FikiDataStore as they are.
     */
    fun logout() {

        facebookAdapter.logout()

        instagramAdapter.logOut()

        preferencesAdapter.setAccessToken(null)

        FikiAPI.accessToken = ""

    }

    /**
     * This and the next three methods share getAccessTokenRevokedResponseCallback with an empty
     * first lambda. Here nothing is sent, and no lambda is called, when userId is null.
     */
    fun changePassword(oldPassword: String, newPassword: String, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        val callback = getAccessTokenRevokedResponseCallback({}, successCallback, failureCallback)

        fikiDataStore.userId?.let { fikiAdapter.changePassword(it.toLong(), oldPassword, newPassword, callback) }
    }

    /**
     * Unlike changePassword this needs no userId; the authorization code goes last and may be
     * null.
     */
    fun resetPassword(authorizationCode: String?, newPassword: String, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        val callback = getAccessTokenRevokedResponseCallback({}, successCallback, failureCallback)

        fikiAdapter.resetPassword(newPassword, callback, authorizationCode)

    }

    fun sendPasswordLink(email: String, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        val accessTokenRevokedResponseCallback: Callback<AccessTokenRevokeResponse> = getAccessTokenRevokedResponseCallback({}, successCallback, failureCallback)

        fikiAdapter.sendPasswordLink(email, accessTokenRevokedResponseCallback)

    }

    /**
     * Like changePassword, does nothing and calls no lambda when userId is null.
     */
    fun updateUserEmail(oldEmail: String, newEmail: String, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        val revokeAccessTokenCallback = getAccessTokenRevokedResponseCallback({}, successCallback, failureCallback)

        fikiDataStore.userId?.let { fikiAdapter.updateUserEmail(it.toLong(), oldEmail, newEmail, revokeAccessTokenCallback) }
    }

    /**
     * Builds the callback for one page of the people search. A first of 0 marks a fresh search:
     * the cache is reset at the start of both onResponse and onFailure, so a failed first page
     * leaves an empty list rather than older results. Any other first, null included, appends to
     * the cache.
     */
    @Deprecated("This method will be removed in a future build.", ReplaceWith("No need to consider a replacement"))
    private fun getPeopleSearchCallback(first: Int? = null, successCallback: (List<FikiPersonInProximity>) -> Unit, failureCallback: (Throwable) -> Unit) = object : Callback<JsonElement> {

        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {

            if (first == 0) {

                fikiDataStore.people = ArrayList()
            }

            if (response.isSuccessful()) {

                if (response.body() != null) {

                    val element = response.body()

                    try {

                        // The body is parsed first as a list and then as a single person, and added
                        // to the cached list in place, so a later page follows the earlier ones in
                        // the list the screen shows. If both parses fail, the cached list is left
                        // untouched.
                        val type = object : TypeToken<List<FikiPersonInProximity>>() {}.type

                        // The cache is read again and reassigned, so a null cache becomes a new
                        // list holding just this page.
                        fikiDataStore.people = (fikiDataStore.people ?: ArrayList()).apply { addAll(gson.fromJson<List<FikiPersonInProximity>>(element, type)) }

                    } catch (ex: Exception) {

                        try {

                            val person = gson.fromJson(element, FikiPersonInProximity::class.java)

                            fikiDataStore.people = (fikiDataStore.people ?: ArrayList()).apply { add(person) }

                        } catch (ex: Exception) {

                            // Do nothing.
                        }
                    }
                }

                // Success is judged on the whole cache, not this page, and the full accumulated
                // list is passed. For example, after 20 people from first=0, a page at first=20
                // returning [] still calls successCallback with the same 20.
                if (!fikiDataStore.people.isNullOrEmpty()) {

                    successCallback.invoke(fikiDataStore.people!!)

                } else {

                    failureCallback(Throwable("There were no results returned."))
                }

            } else {

                // getString is used here rather than optString, so a missing error_description or
                // a non-JSON body falls to the catch and the generic message.
                try {

                    val errorJson = JSONObject(response.errorBody()?.string())

                    failureCallback(Throwable(errorJson.getString("error_description")))

                } catch (ignored: Throwable) {

                    logAdapter.e("")

                    failureCallback(Throwable("Encountered unknown error."))
                }
            }
        }

        // Transport failures report the fixed empty-results message; t's own message is only
        // logged.
        override fun onFailure(call: Call<JsonElement>, t: Throwable) {

            if (first == 0) {

                fikiDataStore.people = ArrayList()
            }

            t.printStackTrace()

            t.message?.apply {

                logAdapter.w(this)
            }

            failureCallback(Throwable("There were no results returned."))
        }
    }

    /**
     * A successful status stores the body even when it is null and still calls successCallback.
     */
    private fun getFikiUserCallback(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) = object : Callback<FikiUserProfile> {

        override fun onResponse(call: Call<FikiUserProfile>?, response: Response<FikiUserProfile>?) {

            if (response?.isSuccessful() == true) {

                logAdapter.d("response=" + response.body())

                fikiDataStore.userProfile = response.body()

                successCallback.invoke()

            } else {

                logAdapter.d("Code: " + response?.code() + " Message: " + response?.message())

                // The failure carries only the HTTP status message; the error body is not read
                // here.
                failureCallback(Throwable(response?.message()))
            }
        }

        override fun onFailure(call: Call<FikiUserProfile>, t: Throwable) {

            t.printStackTrace()

            failureCallback(t)
        }
    }

    /**
     * Only the names and the callback are sent, with no user id.
     */
    private fun updateUserName(firstName: String, lastName: String, callback: Callback<FikiUser>) {

        fikiAdapter.updateUserName(firstName, lastName, callback)
    }

    /**
     * Sends the coordinates, which may be null, and stores the returned user. Unlike saveChanges,
     * any non-success status reports one fixed message instead of the server's, and a transport
     * failure is wrapped again with only its message.
     */
    fun updateCoordinates(latitude: Float?, longitude: Float?, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        val callback = object : Callback<FikiUser> {

            override fun onResponse(call: Call<FikiUser>?, response: Response<FikiUser>?) {

                if (response?.isSuccessful() == true) {

                    if (response.body() != null) {

                        fikiDataStore.user = response.body()!!

                        successCallback.invoke()

                    } else {

                        logAdapter.w("There were no results returned.")

                        failureCallback(Throwable("There were no results returned."))

                    }

                } else {

                    logAdapter.w("Error: Code: " + response?.code() + " Message: " + response?.message())

                    failureCallback(Throwable("Failed to update your location."))
                }
            }

            override fun onFailure(call: Call<FikiUser>?, t: Throwable?) {

                t?.message?.let {

                    logAdapter.w(it)
                }

                failureCallback(Throwable(t?.message))
            }
        }

        fikiAdapter.updateCoordinates(latitude, longitude, callback)
    }

    /**
     * Passes three empty lambdas, so nothing in this class reacts directly to the login outcome.
     */
    fun loginToFacebook(activity: Activity) {

        facebookAdapter.login(activity, {}, {}, {})
    }

    /**
     * Sends the coordinates last kept in preferences through updateCoordinates.
     */
    fun setCoordinates(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {

        updateCoordinates(preferencesAdapter.getLatitude(), preferencesAdapter.getLongitude(), successCallback, failureCallback)
    }

}
