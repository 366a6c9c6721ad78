package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiAccessToken {
    @SerializedName("access_token")
    var accessToken: String? = null
}
