/*
 * Gson model of a match between two people, mapping pid1 and pid2 to sender and recipient ids.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiMatch {
    @SerializedName("id")
    var matchId: Long? = null
    @SerializedName("pid1")
    var senderId: Long? = null
    @SerializedName("pid2")
    var recipientId: Long? = null
    @SerializedName("answer")
    var answer: Int? = null
    @SerializedName("time_matched")
    var dateCreated: Int? = null
}
