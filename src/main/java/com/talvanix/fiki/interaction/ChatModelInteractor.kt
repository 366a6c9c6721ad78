/*
 * Keeps an in-memory list of one conversation's chat messages in step with a remote service
 * reached through fikiAdapter. Each call finishes in a Retrofit callback that updates the list
 * before calling the caller's success or failure lambda. firstRecord is the paging offset, set to
 * the list size after each add, fetch or delete, so the next getChatDiscussion request starts
 * where the held messages end. retrieveMessages clears the list and starts from zero, while
 * retrieveMoreMessages appends the next page; both pass the JSON to postRetrieve, which takes
 * either an array or a single message. update and delete send a request only for messages that
 * have a messageId.
 */
package com.talvanix.fiki.interaction

import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.api.model.AccessTokenRevokeResponse
import com.talvanix.fiki.api.model.FikiMessage
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatModelInteractor(private val gson: Gson, private val fikiAdapter: FikiAdaptation): FikiInteractor() {

    /**
     * Offset sent to getChatDiscussion; it is reset to 0 on a fresh retrieve or when that retrieve
     * fails, and otherwise follows the list size.
     */
    private var firstRecord: Long = 0
    var list: MutableList<FikiMessage>? = mutableListOf()

    // Returns the position of the removed message, or -1 if none matched
    fun deleteMessageFromDataStore(messageId: Long): Int {
        // The loop never breaks, so if several items share the id, position ends as the index of
        // the last one; with ids 5, 7, 9 and messageId 7, index reaches 1 and 1 is returned.
        var position: Int
        var index = -1
        var message: FikiMessage? = null
        position = -1
        if (list!=null) {
            for (item in list!!) {
                index++
                if (item.messageId!=null && item.messageId!! == messageId) {
                    message = item
                    position = index
                }
            }
        }
        // Removal waits until the loop is done, because removing from a list while a for-in loop
        // iterates it would throw ConcurrentModificationException.
        if (message!=null) {
            list?.remove(message)
        }
        return position
    }

    fun addMessage(userId: Long,
                   personId: Long,
                   message: String,
                   type: Int,
                   successCallback: () -> Unit,
                   failureCallback: (Throwable) -> Unit) {
        val callback = object : Callback<FikiMessage> {
            override fun onResponse(call: Call<FikiMessage>, response: Response<FikiMessage>) {
                response.parseResponse({ newMessage: FikiMessage? ->
                    try {
                        if (newMessage != null) {
                            // When the returned message has no dateCreated, the device clock fills
                            // it in.
                            if (newMessage.dateCreated == null) {
                                newMessage.dateCreated = System.currentTimeMillis()
                            }
                            list?.add(newMessage)
                            if (list != null) {
                                // Moving the offset past the new message makes the next page start
                                // after it: 25 held plus this one gives an offset of 26.
                                firstRecord = list!!.size.toLong()
                            }
                            successCallback()
                        }
                        if (newMessage == null) {
                            // A null body is turned into an exception so it reaches
                            // failureCallback through the catch below.
                            throw (Exception("No record returned"))
                        }
                    } catch (e: Exception) {
                        failureCallback(e)
                    }
                }, { e: Throwable -> failureCallback(e) })
            }

            override fun onFailure(call: Call<FikiMessage>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        }
        fikiAdapter.addMessage(userId, userId, personId, message, type, callback = callback)
    }

    /**
     * Page size sent with every getChatDiscussion request.
     */
    private var total: Long = 25

    fun retrieveMessages(userId: Long,
                         personId: Long,
                         successCallback: () -> Unit,
                         failureCallback: (Throwable) -> Unit) {
        // Clearing the list and offset first means the reply is stored from position 0 and no
        // older messages stay mixed in.
        firstRecord = 0
        list?.clear()
        val callback = object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                response.parseResponse({ models: JsonElement? ->
                    postRetrieve(models, successCallback, failureCallback)
                }, { exception ->
                    firstRecord = 0
                    failureCallback(exception)
                })
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                firstRecord = 0
                t.printStackTrace()
                failureCallback(t)
            }
        }
        // firstRecord is 0 here, so this asks for the first 25 records.
        fikiAdapter.getChatDiscussion(userId, personId, firstRecord, total, callback)
    }

    fun retrieveMoreMessages(userId: Long,
                             personId: Long,
                             successCallback: () -> Unit,
                             failureCallback: (Throwable) -> Unit) {
        // The poll and the end of the list both ask for more. A page asked for from an offset the
        // list has since moved past (another page or an added message came first) would repeat
        // messages already held, so it is reported like an empty page.
        val offset = firstRecord
        val callback = object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                response.parseResponse({ models: JsonElement? ->
                    if (offset == firstRecord) postRetrieve(models, successCallback, failureCallback) else failureCallback(Throwable(""))
                }, { exception ->
                    failureCallback(exception)
                })
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        }
        // Sends the same value that was captured in offset above.
        fikiAdapter.getChatDiscussion(userId, personId, firstRecord, total, callback)
    }

    private fun postRetrieve(models: JsonElement?,
                             successCallback: () -> Unit,
                             failureCallback: (Throwable) -> Unit) {
        var valid = false
        try {
            val type = object : TypeToken<List<FikiMessage>>() {
            }.type
            // If the JSON is not an array, Gson throws and the catch below retries it as a single
            // object.
            val payload: List<FikiMessage> = gson.fromJson(models, type)
            // An empty array leaves valid false, so the caller gets failureCallback, just as for a
            // reply that cannot be parsed.
            if (payload.isNotEmpty()) {
                list?.addAll(payload)
                list?.let { firstRecord = it.size.toLong() }
                valid = true
            }
        } catch (e: Exception) {
            // Not a list; try a single message instead
            try {
                val message = gson.fromJson<FikiMessage>(models, FikiMessage::class.java)
                message?.let {
                    list?.add(it)
                    list?.let { list -> firstRecord = list.size.toLong() }
                    valid = true
                }
            } catch (e: Exception) {
            }
        }
        // With 25 messages held, a later empty page leaves valid false, so failure is reported
        // while the list and offset stay at 25.
        if (list.isNullOrEmpty() || !valid) {
            failureCallback(Throwable(""))
        } else {
            successCallback()
        }
    }

    fun update(userId: Long,
               message: FikiMessage,
               successCallback: () -> Unit,
               failureCallback: (Throwable) -> Unit) {
        val callback = object : Callback<FikiMessage> {
            override fun onResponse(call: Call<FikiMessage>, response: Response<FikiMessage>) {
                response.parseResponse({ aMessage ->
                    message.acknowledge = aMessage?.acknowledge
                    successCallback()
                }, failureCallback)
            }

            override fun onFailure(call: Call<FikiMessage>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        }
        // When messageId is null no request is sent, so neither callback runs; the third argument
        // is always 1.
        message.messageId?.let { fikiAdapter.updateMessage(userId, it, 1, message.isRead, message.isArchived, callback) }
    }
    
    fun delete(userId: Long,
               message: FikiMessage,
               successCallback: (Int) -> Unit,
               failureCallback: (Throwable) -> Unit) {
        val callback = object : Callback<AccessTokenRevokeResponse> {
            override fun onResponse(call: Call<AccessTokenRevokeResponse>, response: Response<AccessTokenRevokeResponse>) {
                // The response body is ignored, and only the outcome matters here.
                response.parseResponse({ _: AccessTokenRevokeResponse? ->
                    val messageId = message.messageId
                    if (messageId != null) {
                        val position: Int = deleteMessageFromDataStore(messageId)
                        // The offset is reduced along with the list: deleting one of 10 held
                        // messages leaves both at 9.
                        list?.let { firstRecord = it.size.toLong() }
                        successCallback(position)
                    } else {
                        // A message without an id is still reported as a success, with -1 as the
                        // position.
                        successCallback(-1)
                    }
                }, { exception: Throwable ->
                    failureCallback(exception)
                }
                )
            }

            override fun onFailure(call: Call<AccessTokenRevokeResponse>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        }
        // As in update, a null messageId means no request is sent and no callback fires.
        message.messageId?.let { fikiAdapter.deleteMessage(userId, it, callback) }
    }
}
