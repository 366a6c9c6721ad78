/*
 * Gson model of one page of photos: the entry list plus paging data for other pages.
 */
package com.talvanix.fiki.entities

import com.google.gson.annotations.SerializedName

class FacebookPhotosInfo {

    @SerializedName("data")
    var data: List<FacebookPhotosDataInfo>? = null

    @SerializedName("paging")
    var paging: FacebookPagingInfo? = null
}
