package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiUserProfileMessage {
    @SerializedName("user_id")
    var userId: Long? = null
    @SerializedName("person_id")
    var personId: Long? = null
    @SerializedName("person_name")
    var personName: String? = null
    @SerializedName("person_image_src")
    var personImageSrc: String? = null
    @SerializedName("most_recent_time")
    var mostRecentTime: Long? = null
    @SerializedName("message")
    var message: String? = null
    @SerializedName("isRead")
    var isRead: Int? = null
    @SerializedName("isArchived")
    var isArchived: Int? = null
    @SerializedName("acknowledged")
    var acknowledged: Boolean? = null
    var archived: Int?
        get() = isArchived
        @JvmName("changeArchived") set(value) {
            isArchived = value
        }
}
