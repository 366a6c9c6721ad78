/*
 * Holds a user profile mapped by Gson, and each field stays null unless its key is in the JSON.
 * newInstance instead builds a blank profile with an empty user and preferences whose radius is
 * 10.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiUserProfile {
  @SerializedName("user")
  var user: FikiUser? = null

  @SerializedName("preferences")
  var preferences: FikiPreferences? = null

  @SerializedName("user_media")
  var userMedia: MutableList<FikiUserMedia>? = null

  @SerializedName("default_image")
  var defaultImage: FikiUserMedia? = null

  @SerializedName("profile_media")
  var profileMedia: FikiUserMedia? = null

  /**
   * Filled from the JSON key is_interaction_enabled, despite the property name.
   */
  @SerializedName("is_interaction_enabled")
  var isMessagingEnabled: Boolean? = null

  @SerializedName("is_rating_enabled")
  var isRatingEnabled: Boolean? = null

  @SerializedName("matches")
  var userProfileMatches: FikiUserProfileMatches? = null


  companion object {
    fun newInstance(): FikiUserProfile {

      val userProfile: FikiUserProfile = FikiUserProfile()
      userProfile.user = FikiUser()
      userProfile.preferences = FikiPreferences()
      userProfile.preferences?.radius = 10

      return userProfile
    }
  }
}
