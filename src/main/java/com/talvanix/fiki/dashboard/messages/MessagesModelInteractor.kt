package com.talvanix.fiki.dashboard.messages

import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.api.model.AccessTokenRevokeResponse
import com.talvanix.fiki.api.model.FikiUserProfileMessage
import com.talvanix.fiki.common.FikiDataStore
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

/**
 * Loads dashboard messages in pages of `total` records and keeps every loaded page in `list`. It
 * also acknowledges or archives single messages. All results are delivered through the callbacks.
 */
class MessagesModelInteractor(
    private val gson: Gson,
    private val fikiAdapter: FikiAdaptation,
    private val fikiDataStore: FikiDataStore
) {

    /**
     * Offset of the next page to request. It grows by the number of messages parsed and is reset
     * to 0 on a fresh load or on its failure. After two full pages of 25 it is 50.
     */
    internal var firstRecord: Long = 0
    var list: MutableList<FikiUserProfileMessage>? = null
    private var total: Long = 25

    init {
        list = ArrayList()
    }

    fun retrieveMessages(
        successCallback: () -> Unit,
        failureCallback: (Throwable) -> Unit,
    ) {
        // Clearing the offset and the list makes this a fresh first page. retrieveMoreMessages
        // keeps both, so its results are appended.
        firstRecord = 0
        list?.clear()
        fikiAdapter.getDashboardMessages(
            firstRecord,
            total,
            object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (response.isSuccessful) {
                        parseResponse(
                            response = response,
                            successCallback = {
                                // Fresh loads may overlap (the Dashboard reloads the visible page
                                // whenever a page is bound), so the first page replaces whatever
                                // an earlier one added.
                                firstRecord = 0
                                list?.clear()
                                postRetrieve(it, successCallback, failureCallback)
                            },
                            failureCallback = {
                                firstRecord = 0
                                failureCallback(it)
                            })
                    } else {
                        // A body that is not JSON, or lacks error_description, gives the status message.
                        val error = try { JSONObject(response.errorBody()?.string()) } catch (e: JSONException) { JSONObject() }
                                .optString("error_description", response.message())
                        failureCallback(Throwable(error))
                    }
                }

                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    // Resetting here means the next "more" load starts again from the first
                    // record.
                    firstRecord = 0
                    t.printStackTrace()
                    failureCallback(t)
                }
            }
        )
    }

    fun retrieveMoreMessages(
        successCallback: () -> Unit,
        failureCallback: (Throwable) -> Unit
    ) {
        fikiAdapter.getDashboardMessages(
            firstRecord,
            total,
            object : Callback<JsonElement> {
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (response.isSuccessful) {
                        parseResponse(
                            response = response,
                            successCallback = { postRetrieve(it, successCallback, failureCallback) },
                            failureCallback = {
                                failureCallback(it)
                            })
                    } else {
                        // A body that is not JSON, or lacks error_description, gives the status message.
                        val error = try { JSONObject(response.errorBody()?.string()) } catch (e: JSONException) { JSONObject() }
                                .optString("error_description", response.message())
                        failureCallback(Throwable(error))
                    }
                }

                // A failed page leaves firstRecord where the rows held end, so the next request
                // asks for the same page again.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    t.printStackTrace()
                    failureCallback(t)
                }
            }
        )
    }

    internal fun postRetrieve(
        models: JsonElement,
        successCallback: () -> Unit,
        failureCallback: (Throwable) -> Unit
    ) {
        try {
            val listType = object : TypeToken<List<FikiUserProfileMessage>>() {}.type
            val messages: List<FikiUserProfileMessage> = gson.fromJson(models, listType)
            list?.addAll(messages)
            // The offset advances by the count actually returned. A short page of 10 after 25
            // gives 35.
            firstRecord += messages.size.toLong()
        } catch (e: Exception) {
            // The response may hold a single message instead of a list
            try {
                // A single object is appended without advancing firstRecord. If both parses throw,
                // the list is left as it was.
                val message = gson.fromJson(models, FikiUserProfileMessage::class.java)
                list?.add(message)
            } catch (e: Exception) {
                // Neither a list nor a message: this page added nothing.
                failureCallback(Throwable("There were no results returned."))
                return
            }
        }
        // This checks the whole accumulated list, not just this response. A "more" load whose page
        // is empty still reports success when earlier pages exist.
        if (list?.isNotEmpty() == true) {
            successCallback()
        } else {
            failureCallback(Throwable("There were no results returned."))
        }
    }

    fun update(
        message: FikiUserProfileMessage,
        successCallback: () -> Unit,
        failureCallback: (Throwable) -> Unit
    ) {
        // If there is no current user id or the message has no personId, no request is sent and
        // neither callback runs.
        fikiDataStore.userId?.let { currentUserId ->
            message.personId?.let { personId ->
                fikiAdapter.updateDashboardMessages(
                    currentUserId,
                    personId,
                    1,
                    object : Callback<AccessTokenRevokeResponse> {
                        override fun onResponse(
                            call: Call<AccessTokenRevokeResponse>,
                            response: Response<AccessTokenRevokeResponse>
                        ) {
                            // acknowledged is set only after a 2xx response with a non-null body.
                            parseResponse(
                                response = response,
                                successCallback = {
                                    message.acknowledged = true
                                    successCallback()
                                },
                                failureCallback = failureCallback
                            )
                        }

                        override fun onFailure(
                            call: Call<AccessTokenRevokeResponse>,
                            t: Throwable
                        ) {
                            t.printStackTrace()
                            failureCallback(t)
                        }
                    }
                )
            }
        }
    }

    fun delete(
        message: FikiUserProfileMessage,
        successCallback: () -> Unit,
        failureCallback: (Throwable) -> Unit
    ) {
        // As in update, no request and no callback happen without both ids.
        fikiDataStore.userId?.let { currentUserId ->
            message.personId?.let { personId ->
                fikiAdapter.archiveChatDiscussion(
                    currentUserId,
                    personId,
                    message.isRead,
                    message.isArchived,
                    object : Callback<AccessTokenRevokeResponse> {
                        override fun onResponse(
                            call: Call<AccessTokenRevokeResponse>,
                            response: Response<AccessTokenRevokeResponse>
                        ) {
                            parseResponse(
                                response = response,
                                successCallback = { successCallback() },
                                failureCallback = failureCallback
                            )
                        }

                        override fun onFailure(
                            call: Call<AccessTokenRevokeResponse>,
                            t: Throwable
                        ) {
                            t.printStackTrace()
                            failureCallback(t)
                        }
                    }
                )
            }
        }
    }

    internal fun <T> parseResponse(
        response: Response<T>,
        successCallback: (T) -> Unit,
        failureCallback: (Throwable) -> Unit
    ) {
        // Success needs both a 2xx status and a non-null body. The error branch reads
        // `error_description` from a JSON error body, or reports the status without one.
        if (response.isSuccessful) {
            if (response.body() != null) {
                successCallback(response.body()!!)
            } else {
                failureCallback(Throwable("There were no results returned."))
            }
        } else {
            // A body that is not JSON, or lacks error_description, gives the status message.
            val error = try { JSONObject(response.errorBody()?.string()) } catch (e: JSONException) { JSONObject() }
                    .optString("error_description", response.message())
            failureCallback(Throwable(error))
        }
    }
}
