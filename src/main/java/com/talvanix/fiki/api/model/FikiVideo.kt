/*
 * Holds a deprecated video record mapped by Gson. toFikiUserMedia converts it into the replacement
 * FikiUserMedia type.
 */
package com.talvanix.fiki.api.model

import com.talvanix.fiki.common.ConfMediaType
import com.google.gson.annotations.SerializedName

@Deprecated(message = "Photos will be received in the userMedia field.",
        replaceWith = ReplaceWith(expression = "use the userMedia component instead."),
        level = DeprecationLevel.WARNING)
class FikiVideo {
  @SerializedName("id")
  var identifier: Long? = null
  @SerializedName("user_id")
  var userId: Long? = null
  @SerializedName("insert_date")
  var dateCreated: Long? = null
  @SerializedName("file")
  var file: String? = null
  @SerializedName("fileExtension")
  var fileExtension: String? = null

  /**
   * Each call makes a new FikiUserMedia that copies the ids and extension, stores file as mediaUrl
   * and tags the type as Video. Null fields carry over as null.
   */
  fun toFikiUserMedia(): FikiUserMedia {
    val video = FikiUserMedia()
    video.userMediaId = identifier
    video.userId = userId
    video.mediaId = ConfMediaType.Video.value
    video.mediaSourceId = 1
    video.mediaUrl = file
    video.fileExtension = fileExtension
    return video
  }
}
