/*
 * Gson model of one media item belonging to a user. Gson fills the raw _mediaId and fileName
 * fields. The computed mediaId and mediaUrl have no backing fields and derive the effective kind
 * and the full file name from those fields and fileExtension.
 */
package com.talvanix.fiki.api.model

import com.talvanix.fiki.common.ConfMediaType
import com.google.gson.annotations.SerializedName

class FikiUserMedia {

    // A video entry whose extension is known and is neither "mov" nor "mp4" is treated as an image
    var mediaId: Int?
        get() {
            // For example, _mediaId Video with extension jpg reads as Image. With mov, mp4, null
            // or the text null, it stays Video.
            return if (_mediaId == ConfMediaType.Video.value && fileExtension != null && fileExtension?.toLowerCase() != "null" && fileExtension != "mov" && fileExtension != "mp4") ConfMediaType.Image.value else _mediaId
        }
        set(mediaId) {
            _mediaId = mediaId
        }
    var mediaUrl: String?
        get() {
            // A missing extension or the text null falls back by kind: fileName abc gives abc.jpg
            // for Image and abc.mov otherwise, including when mediaId is null.
            return if (fileExtension == null || fileExtension?.toLowerCase() == "null") {
                if (mediaId == null || mediaId != ConfMediaType.Image.value) fileName + ".mov" else fileName + ".jpg"
            } else fileName + "." + fileExtension
        }
        set(mediaUrl) {
            fileName = mediaUrl
        }

    @SerializedName("userMediaId")
    var userMediaId: Long? = null
    @SerializedName("user_id")
    var userId: Long? = null
    @SerializedName("mediaId")
    var _mediaId: Int? = null
    @SerializedName("mediaSourceId")
    var mediaSourceId: Int? = null
    @SerializedName("dateCreated")
    var dateCreated: Long? = null
    @SerializedName("source")
    var source: String? = null
    @SerializedName("lastModifiedDate")
    var lastModifiedDate: Long? = null
    @SerializedName("details")
    var details: String? = null
    @SerializedName("mediaUrl")
    var fileName: String? = null
    @SerializedName("fileExtension")
    var fileExtension: String? = null
    @SerializedName("isProfileImage")
    var isProfileImage: Int? = null
}
