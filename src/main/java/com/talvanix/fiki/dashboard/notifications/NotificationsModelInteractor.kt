/*
 * Loads notification pages into a shared list, and acknowledges or deletes single notifications
 * over the network. retrieveNotifications empties the list and asks for the first page, while
 * retrieveMoreNotifications asks for the page starting at firstRecord. Both pass the returned JSON
 * to postRetrieve, which appends the parsed items and advances firstRecord. Since list and
 * firstRecord persist between calls, paging continues from whatever the earlier loads left.
 * Results reach callers only through the success and failure lambdas, which run from the Retrofit
 * callbacks.
 */
package com.talvanix.fiki.dashboard.notifications

import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.api.model.AccessTokenRevokeResponse
import com.talvanix.fiki.api.model.FikiNotification
import com.talvanix.fiki.api.model.FikiUserProfileNotification
import com.talvanix.fiki.common.FikiDataStore
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type

class NotificationsModelInteractor(private val gson: Gson,
                                   private val fikiAdapter: FikiAdaptation,
                                   private val fikiDataStore: FikiDataStore) {

    /**
     * Public and mutable, so other code may replace it or set it to null; every use here checks
     * for null first.
     */
    var list: MutableList<FikiUserProfileNotification>? = arrayListOf()
    /**
     * Page size passed as the second argument of each request; nothing here changes it, so every
     * page asks for 25 rows.
     */
    private var total: Long = 25
    /**
     * Offset of the next page, equal to the rows added from list-shaped pages since the last
     * reset. Example: after two full pages it is 50, so the next page starts at record 50.
     */
    internal var firstRecord: Long = 0

    fun retrieveNotifications(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // Reset before the request is built, so a fresh load always asks from record 0.
        firstRecord = 0
        list?.clear()
        val callback: Callback<JsonElement> = object : Callback<JsonElement> {
            // parseResponse routes a non-2xx status or a missing body to the error lambda below.
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) = parseResponse<JsonElement>(response, {
                    element ->
                    // Fresh loads may overlap (the Dashboard reloads the visible page whenever a
                    // page is bound), so the first page replaces whatever an earlier one added.
                    firstRecord = 0
                    list?.clear()
                    postRetrieve(element, successCallback, failureCallback)
                }, { error ->
                firstRecord = 0
                // An error also resets the offset, so a later retrieveMoreNotifications starts
                // again from the first page.
                failureCallback.invoke(error)
            })
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                firstRecord = 0
                t.printStackTrace()
                failureCallback.invoke(t)
            }
        }
        fikiAdapter.getDashboardNotifications(firstRecord, total, callback)
    }

    fun retrieveMoreNotifications(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        val callback: Callback<JsonElement> = object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.isSuccessful) {
                    // A successful reply without a body fails here with the same message
                    // parseResponse would give.
                    if (response.body() != null) {
                        parseResponse<JsonElement>(response, {
                            element -> postRetrieve(element, successCallback, failureCallback)
                        }, { throwable ->
                            failureCallback.invoke(throwable)
                        })
                    }
                    else {
                        failureCallback.invoke(Throwable("There were no results returned."))
                    }
                }
                else {
                    // A body that is not JSON, or lacks error_description, gives the status message.
                    val error: String = try { JSONObject(response.errorBody()?.string()) } catch (e: JSONException) { JSONObject() }
                            .optString("error_description", response.message())
                    failureCallback.invoke(Throwable(error))
                }
            }
            // A failed page leaves firstRecord where the rows held end, so the next request asks
            // for the same page again.
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                t.printStackTrace()
                failureCallback.invoke(t)
            }
        }
        // The offset is not reset, so this request continues after the rows already held.
        fikiAdapter.getDashboardNotifications(firstRecord, total, callback)
    }

    internal fun postRetrieve(models: JsonElement, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        try {
            // The TypeToken keeps the list's element type, which a class literal would lose to
            // erasure, so Gson builds FikiUserProfileNotification items.
            val type: Type = object : TypeToken<List<FikiUserProfileNotification>>() {
            }.type
            // A JSON object rather than an array makes this throw, which sends control to the
            // single-notification branch.
            val list: List<FikiUserProfileNotification> = gson.fromJson(models, type)
            this.list?.addAll(list)
            // Example: with firstRecord at 25, a page of 10 items moves it to 35.
            firstRecord += list.size
        }
        catch (e: Exception) {
            // The response may hold a single notification instead of a list
            try {
                val notification: FikiUserProfileNotification = gson.fromJson(models, FikiUserProfileNotification::class.java)
                this.list?.add(notification)
            }
            catch (ignore: Exception) {
                // Neither a list nor a notification: this page added nothing.
                failureCallback.invoke(Throwable("There were no results returned."))
                return
            }
        }
        // This checks the whole accumulated list, not the page just parsed. A later empty page
        // still reports success when earlier pages left items.
        if (list != null && list!!.isNotEmpty()) {
            successCallback.invoke()
        }
        else {
            failureCallback.invoke(Throwable("There were no results returned."))
        }
    }

    fun update(notification: FikiUserProfileNotification, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        val callback: Callback<FikiNotification> = object : Callback<FikiNotification> {
            override fun onResponse(call: Call<FikiNotification>, response: Response<FikiNotification>) {
                parseResponse<FikiNotification>(response, { model ->
                    notification.acknowledged = model.isAcknowledged
                    successCallback.invoke()
                }, failureCallback)
            }
            override fun onFailure(call: Call<FikiNotification>, t: Throwable) {
                t.printStackTrace()
                failureCallback.invoke(t)
            }
        }
        // If userId or notificationId is null, no request is sent and neither callback runs.
        notification.userId?.let { userId ->
            notification.notificationId?.let { notificationId ->
                fikiAdapter.updateNotification(userId, notificationId, 1, callback)
            }
        }
    }

    fun delete(notification: FikiUserProfileNotification, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        val callback: Callback<AccessTokenRevokeResponse> = object : Callback<AccessTokenRevokeResponse> {
            override fun onResponse(call: Call<AccessTokenRevokeResponse>, response: Response<AccessTokenRevokeResponse>) =
                    parseResponse<AccessTokenRevokeResponse>(response, {
                        successCallback.invoke()
                    }, failureCallback)
            override fun onFailure(call: Call<AccessTokenRevokeResponse>, t: Throwable) {
                t.printStackTrace()
                failureCallback.invoke(t)
            }
        }
        // The user id comes from the data store rather than the notification, unlike update. If
        // either id is null, no request is sent and neither callback runs.
        fikiDataStore.userId?.let { userId ->
            notification.notificationId?.let { notificationId ->
                fikiAdapter.deleteNotification(userId, notificationId, callback)
            }
        }
    }

    /**
     * Shared by the fresh load, update and delete. A 2xx reply with a body goes to
     * successCallback, and anything else goes to failureCallback with a message.
     */
    private fun <T> parseResponse(response: Response<T>, successCallback: (T) -> Unit, failureCallback: (Throwable) -> Unit) {
        if (response.isSuccessful) {
            response.body()?.let { model ->
                successCallback(model)
            } ?: run {
                failureCallback(Throwable("There were no results returned."))
            }
        }
        else {
            // Example: a 404 reply whose message is "Not Found" gives "Failed: Code: 404 Message:
            // Not Found".
            failureCallback(Throwable("Failed: Code: ${response.code()} Message: ${response.message()}"))
        }
    }
}
