/*
 * Holds admiration lists in both directions plus an isAdmiring flag, and each stays null when its
 * JSON key is absent.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiUserProfileMatches {
  @SerializedName("admiresYou")
  var peopleWhoAdmiresYou: List<FikiAdmirer>? = null
  @SerializedName("youAdmire")
  var peopleYouAdmire: MutableList<FikiAdmirer>? = null
  @SerializedName("isAdmiring")
  var isAdmiring: Boolean? = null
}
