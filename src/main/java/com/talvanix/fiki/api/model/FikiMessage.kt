/*
 * Gson model of one message between pid1 and pid2, with companion constants numbering the content
 * kinds.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiMessage {
    @SerializedName("id")
    var messageId: Long? = null
    @SerializedName("pid1")
    var senderId: Long? = null
    @SerializedName("pid2")
    var recipientId: Long? = null
    @SerializedName("timeadded")
    var dateCreated: Long? = null
    @SerializedName("message")
    var message: String? = null
    @SerializedName("fileExtension")
    var fileExtension: String? = null
    @SerializedName("type")
    var type: Int? = null
    @SerializedName("acknowledge")
    var acknowledge: Int? = null
    /**
     * Only the read and archive flags for pid1 are mapped, so they describe that side of the
     * conversation.
     */
    @SerializedName("read_for_pid1")
    var isRead: Int? = null
    @SerializedName("personName")
    var userName: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("archive_for_pid1")
    var isArchived: Int? = null

    /**
     * Values 1 to 4 for comparing with type.
     */
    companion object {
        const val Text = 1
        const val Image = 2
        const val Video = 3
        const val Audio = 4
    }

}
