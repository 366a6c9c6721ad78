package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiUser {
    @SerializedName("user_id")
    var userId: Long? = null
    @SerializedName("name")
    var fullName: String? = null
    @SerializedName("first_name")
    var firstName: String? = null
    @SerializedName("last_name")
    var lastName: String? = null
    @SerializedName("userName")
    var userName: String? = null
    @SerializedName("birthday")
    var birthday: String? = null
    @SerializedName("emailAddress")
    var emailAddress: String? = null
    @SerializedName("fbid")
    var facebookId: String? = null
    @SerializedName("insta_id")
    var instagramId: String? = null
    @SerializedName("sex")
    var gender: String? = null
    @SerializedName("bio")
    var bio: String? = null
    @SerializedName("picture")
    var picture: String? = null
    @SerializedName("age")
    var age: Int? = null
    @SerializedName("latitude")
    var latitude: Float? = null
    @SerializedName("longitude")
    var longitude: Float? = null
    @SerializedName("preference")
    var preference: Int? = null
    @SerializedName("activated")
    var activated: Int? = null
}
