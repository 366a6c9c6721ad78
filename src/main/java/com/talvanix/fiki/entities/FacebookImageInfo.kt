package com.talvanix.fiki.entities

import com.google.gson.annotations.SerializedName

class FacebookImageInfo {

    @SerializedName("height")
    var height: Int? = null

    @SerializedName("width")
    var width: Int? = null

    @SerializedName("source")
    var source: String? = null
}
