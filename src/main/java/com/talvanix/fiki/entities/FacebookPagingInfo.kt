/*
 * Gson model of paging data: a cursors object and a next string, each nullable.
 */
package com.talvanix.fiki.entities

import com.google.gson.annotations.SerializedName

class FacebookPagingInfo {

    @SerializedName("cursors")
    var cursors: FacebookPageCursorsInfo? = null

    @SerializedName("next")
    var next: String? = null
}
