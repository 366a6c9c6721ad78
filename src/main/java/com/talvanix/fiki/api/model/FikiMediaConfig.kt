/*
 * Gson model pairing a media id with its display text.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiMediaConfig {
    @SerializedName("mediaId")
    var mediaId: Int? = null
    @SerializedName("text")
    var text: String? = null
}
