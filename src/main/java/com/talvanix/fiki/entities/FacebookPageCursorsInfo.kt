/*
 * Gson model for paging cursors; both values stay null when absent.
 */
package com.talvanix.fiki.entities

import com.google.gson.annotations.SerializedName

class FacebookPageCursorsInfo {

    @SerializedName("before")
    var before: String? = null

    @SerializedName("after")
    var after: String? = null
}
