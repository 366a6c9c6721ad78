/*
 * Gson model of an admirer entry, which the companion can also build from a FikiMatch.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiAdmirer {
    @SerializedName("person_id")
    var personId: Long? = null
    @SerializedName("person_name")
    var personName: String? = null
    @SerializedName("user_id")
    var userId: Long? = null
    @SerializedName("answer")
    var answer: Long? = null
    @SerializedName("matchId")
    var matchId: Long? = null
    @SerializedName("you")
    var yourName: String? = null
    @SerializedName("messageId")
    var messageId: Long? = null


    companion object {
        /**
         * The match sender becomes userId and the recipient becomes personId. Names, answer and
         * messageId stay null, and every field stays null when original is null.
         */
        fun copy(original: FikiMatch?): FikiAdmirer {
            val admirer = FikiAdmirer()
            admirer.matchId = original?.matchId
            admirer.userId = original?.senderId
            admirer.personId = original?.recipientId
            admirer.matchId = original?.matchId
            return admirer
        }
    }

}
