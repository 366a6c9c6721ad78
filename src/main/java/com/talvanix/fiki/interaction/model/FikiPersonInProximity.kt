package com.talvanix.fiki.interaction.model

import com.google.gson.annotations.SerializedName

/**
 * One person near the user, as GET people returns it. The map's list reads name, age and picture
 * through getName(), getAge() and getMediaUrl(); a tap opens the profile of userId.
 */
class FikiPersonInProximity {
    @SerializedName("user_id")
    var userId: Long? = null

    @SerializedName("name")
    private var name: String? = null

    @SerializedName("age")
    private var age: Int? = null

    // Media path relative to the server's upload folder, with its extension
    @SerializedName("picture")
    private var picture: String? = null

    fun getName(): String? = name

    fun getAge(): Int? = age

    fun getMediaUrl(): String? = picture
}
