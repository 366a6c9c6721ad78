/*
 * Gson model holding an id, a name and a nested photos page; the class is open.
 */
package com.talvanix.fiki.entities

import com.google.gson.annotations.SerializedName

open class FacebookImagesApiResponse {

    @SerializedName("id")
    var identifier: Long = 0L

    @SerializedName("name")
    var fullName: String? = null

    @SerializedName("photos")
    var photos: FacebookPhotosInfo? = null
}
