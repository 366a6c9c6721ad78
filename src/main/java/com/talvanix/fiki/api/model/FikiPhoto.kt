/*
 * Deprecated Gson model of a single photo; toFikiUserMedia converts it into the FikiUserMedia
 * shape that replaces it.
 */
package com.talvanix.fiki.api.model

import com.talvanix.fiki.common.ConfMediaType
import com.google.gson.annotations.SerializedName

@Deprecated(message = "Photos will be received in the userMedia field.", replaceWith = ReplaceWith("use the userMedia component instead."), level = DeprecationLevel.WARNING)
class FikiPhoto {

    @SerializedName("id")
    var identifier: Long? = null
    @SerializedName("user_id")
    var userId: Long? = null
    @SerializedName("insert_date")
    var dateCreated: Long? = null
    @SerializedName("file")
    var file: String? = null
    @SerializedName("photoID")
    var photoId: String? = null
    @SerializedName("fileExtension")
    var fileExtension: String? = null
    @SerializedName("type")
    var type: Int? = null

    /**
     * Copies the id, owner, file and extension, and fixes the media kind to Image. photoId,
     * dateCreated and type are dropped. Because the mediaUrl setter writes fileName, a photo with
     * file abc and no extension later reads back its mediaUrl as abc.jpg.
     */
    fun toFikiUserMedia(): FikiUserMedia {
        val media = FikiUserMedia()
        media.userMediaId = this.identifier
        media.userId = this.userId
        media.mediaId = ConfMediaType.Image.value
        media.mediaSourceId = 1
        media.mediaUrl = this.file
        media.fileExtension = this.fileExtension
        return media
    }
}
