package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

open class FikiNotification {
    @SerializedName("id")
    var notificationId: Long? = null
    @SerializedName("user_id")
    var userId: Long? = null
    @SerializedName("person_id")
    var personId: Long? = null
    @SerializedName("notification_type_id")
    var notificationTypeId: Int? = null
    @SerializedName("person_name")
    var personName: String? = null
    @SerializedName("message")
    var message: String? = null
    @SerializedName("dateCreated")
    var dateCreated: Long? = null
    @SerializedName("isAcknowledged")
    var isAcknowledged: Int? = null
    var acknowledged: Int?
        get() = isAcknowledged
        @JvmName("changeAcknowledged") set(value) {
            isAcknowledged = value
        }
}
