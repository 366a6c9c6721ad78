/*
 * Base class for interactors that turns Retrofit responses into success or failure callbacks.
 * parseResponse decides by HTTP success: a body goes to the success callback, and an error is
 * reduced to one Throwable whose message comes from the error JSON or a fallback. The revoke-token
 * callback and the extension form both route through it.
 */
package com.talvanix.fiki.interaction

import com.talvanix.fiki.api.model.AccessTokenRevokeResponse

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class FikiInteractor {

    protected fun getAccessTokenRevokedResponseCallback(postResponse: () -> Unit, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit): Callback<AccessTokenRevokeResponse> {
        return object : Callback<AccessTokenRevokeResponse> {
            override fun onResponse(call: Call<AccessTokenRevokeResponse>, response: Response<AccessTokenRevokeResponse>) {
                parseResponse(response,
                        {
                            // postResponse always runs before successCallback, and only for a
                            // successful response; failures skip both.
                            postResponse()
                            successCallback()
                        },
                        failureCallback)
            }

            override fun onFailure(call: Call<AccessTokenRevokeResponse>, t: Throwable) {
                t.printStackTrace()
                failureCallback.invoke(t)
            }
        }
    }

    /**
     * The extension and the member compile to the same JVM signature, since the receiver becomes
     * the first parameter, so the extension needs its own JVM name.
     */
    @JvmName("parseThisResponse")
    fun <T> Response<T>.parseResponse(successCallback: (T?) -> Unit, failureCallback: (Throwable) -> Unit) = parseResponse(this, successCallback, failureCallback)

    fun <T> parseResponse(response: Response<T>, successCallback: (T?) -> Unit, failureCallback: (Throwable) -> Unit) {
        if(response.isSuccessful) {
            // A success without a body (204 or 205, as a delete may answer) is passed on as null.
            successCallback(response.body())
        } else {
            // A missing, non-JSON or keyless error body throws here, which falls back to the HTTP
            // status message.
            try {
                val jsonError = JSONObject(response.errorBody()?.string())
                failureCallback(Throwable(jsonError.getString("error_description")))
            } catch (throwable: Throwable) {
                // If reading the status message also throws, a fixed generic message is reported
                // instead.
                try {
                    failureCallback(Throwable(response.message()))
                } catch (throwable: Throwable) {
                    failureCallback(Throwable("Encountered an unknown server error."))
                }
            }
        }
    }
}
