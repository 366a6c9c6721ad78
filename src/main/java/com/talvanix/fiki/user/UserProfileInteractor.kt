/*
 * Wraps the Fiki adapter's user calls in Retrofit callbacks and turns each response into one of
 * two Kotlin lambdas, success or failure. Profile loads also refresh the data store's cached
 * profile when it belongs to the stored user. Media loading flows from retrieveImagesFromFiki
 * through getUserMediaCallback into postGetUserMedia. That last step fills a list the caller owns,
 * in place, and hands the same list back, so a caller that keeps calling with new `first` values
 * builds up results across calls.
 */
package com.talvanix.fiki.user

import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.api.model.FikiMatch
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.interaction.FikiInteractor
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserProfileInteractor(

        private val fikiAdapter: FikiAdaptation,
        private val logAdapter: LogAdaptation,
        private val fikiDataStore: FikiDataStore,
        val gson: Gson): FikiInteractor() {

    /**
     * Sent with every media request, next to the caller's `first`.
     */
    private val total: Long = 25

    fun getUserProfile(userId: Long?, successCallback: (FikiUserProfile) -> Unit,
                       failureCallback: (Throwable) -> Unit) {

        fikiAdapter.getUserProfile(userId, object : Callback<FikiUserProfile> {
            override fun onResponse(call: Call<FikiUserProfile>?, response: Response<FikiUserProfile>?) {
                // A null response counts as a failure, so its code and message log as null and the
                // Throwable carries a null message.
                if (response?.isSuccessful == true) {
                    logAdapter.d( "response=" + response.body())
                    // The profile is cached in the data store only when it is the stored user's
                    // own, and this happens before successCallback runs, so the callback already
                    // sees it. A successful response with a null body reaches neither callback.
                    response.body()?.let { fikiUserProfile: FikiUserProfile ->
                        if (fikiUserProfile.user?.userId == fikiDataStore.userId) {
                            fikiDataStore.userProfile = fikiUserProfile
                        }
                        successCallback(fikiUserProfile)
                    }
                } else {
                    logAdapter.d( "Code: " + response?.code() + " Message: " + response?.message())
                    failureCallback(Throwable(response?.message()))
                }
            }

            // Transport errors are passed to the caller unchanged.
            override fun onFailure(call: Call<FikiUserProfile>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        })
    }

    fun like(userId: Long, successCallback: () -> Unit,
             failureCallback: (Throwable) -> Unit) {
        fikiAdapter.like(userId, object : Callback<FikiMatch> {

            override fun onResponse(call: Call<FikiMatch>, response: Response<FikiMatch>) {
                // The FikiMatch result is dropped here, since successCallback takes no arguments.
                parseResponse(response, {
                    successCallback()
                }, failureCallback)
            }

            override fun onFailure(call: Call<FikiMatch>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        })
    }

    fun dislike(userId: Long, successCallback: () -> Unit,
                failureCallback: (Throwable) -> Unit) {
        fikiAdapter.dislike(userId, getAccessTokenRevokedResponseCallback({}, successCallback,
                failureCallback))
    }

    fun retrieveImagesFromFiki(userId: Long?, userMedia: MutableList<FikiUserMedia>,
                               first: Int?, successCallback: (MutableList<FikiUserMedia>) -> Unit,
                               failureCallback: (Throwable) -> Unit) {

        // With a null userId no request is made and neither callback ever runs.
        userId?.let { safeUserId:Long ->
            fikiAdapter.getUserMedia(safeUserId, first, total,
                    getUserMediaCallback(first, userMedia,
                    successCallback, failureCallback))
        }
    }

    private fun getUserMediaCallback(first: Int? = null, userMedia: MutableList<FikiUserMedia>,
                                     successCallback: (MutableList<FikiUserMedia>) -> Unit,
                                     failureCallback: (Throwable) -> Unit): Callback<JsonElement> {

        return object : Callback<JsonElement> {

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {

                postGetUserMedia(first, userMedia, response, successCallback, failureCallback)
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                t.printStackTrace()
                t.message?.let {
                    logAdapter.w(it)
                }
                // Transport errors are logged and then reported with the same text as an empty
                // result, so callers cannot tell the two apart.
                failureCallback(Throwable("There were no results returned."))
            }
        }
    }

    private fun postGetUserMedia(first: Int?, userMedia: MutableList<FikiUserMedia>,
                                 response: Response<JsonElement>, successCallback: (MutableList<FikiUserMedia>) -> Unit,
                                 failureCallback: (Throwable) -> Unit) {

        // The first page replaces any previously loaded media
        if (first != null && first == 0) userMedia.clear()

        // The list is cleared before the success check, so a failed request for the first page
        // still leaves the list empty.
        if (response.isSuccessful) {

            if (response.body() != null) {
                val element: JsonElement? = response.body()
                try {
                    val type = object : TypeToken<List<FikiUserMedia>>() {}.type
                    val images = gson.fromJson<List<FikiUserMedia>>(element, type)
                    userMedia.addAll(images)
                } catch (e: Exception) {
                    // The body may hold a single item instead of a list
                    try {
                        // If the body parses in neither shape, it is ignored silently and the
                        // outcome depends only on what the list already holds.
                        userMedia.add(gson.fromJson<FikiUserMedia>(element,
                                FikiUserMedia::class.java))
                    } catch (e: Exception) {
                    }
                }
            }

            // Success is judged on the whole list, not on this response. If a later request adds
            // nothing to 25 items already held, successCallback still fires with those 25.
            if (userMedia.size > 0) {
                successCallback(userMedia)
            } else {
                failureCallback(Throwable("There were no results returned."))
            }
        } else {
            // Non-2xx responses skip parsing and report the HTTP reason message.
            logAdapter.w("failed: Code: " + response.code() + " Message: " + response.message())
            failureCallback(Throwable(response.message()))
        }
    }
}
