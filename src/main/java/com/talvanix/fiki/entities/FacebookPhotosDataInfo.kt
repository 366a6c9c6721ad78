/*
 * Gson model for one photo entry; selected has no SerializedName, so Gson maps it by field name
 * and it stays false when absent.
 */
package com.talvanix.fiki.entities

import com.google.gson.annotations.SerializedName

class FacebookPhotosDataInfo {

    @SerializedName("images")
    var images: List<FacebookImageInfo>? = null

    @SerializedName("picture")
    var picture: String? = null

    @SerializedName("id")
    var identifier: Long? = null

    var selected = false
}
