package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiUserProfileNotification : FikiNotification() {
  @SerializedName("their_image_src")
  var fileName: String? = null
  @SerializedName("fileExtension")
  var fileExtension: String? = null
  /**
   * Reading joins fileName and fileExtension with a dot (null without a fileName, the name alone
   * without an extension); writing sets only fileName, so the extension is still appended on the
   * next read.
   */
  var personImageSrc: String?
    get() = fileName?.let { if (fileExtension == null) it else "$it.$fileExtension" }
    set(value) {
      fileName = value
    }
}
