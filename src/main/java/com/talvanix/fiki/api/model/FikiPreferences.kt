/*
 * Gson model of a user's discovery and notification preferences, with flags for who and what to
 * look for, an age range and a maximum distance.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiPreferences {
    @SerializedName("id")
    var preferencesId: Long? = null
    @SerializedName("user_id")
    var userId: Long? = null
    @SerializedName("deviceToken")
    var deviceToken: String? = null
    /**
     * discoverable, men, women and the goal flags are Ints rather than Booleans, matching the
     * numeric JSON values.
     */
    @SerializedName("discoverable")
    var discoverable: Int? = null
    @SerializedName("men")
    var men: Int? = null
    @SerializedName("women")
    var women: Int? = null
    @SerializedName("dating")
    var dating: Int? = null
    @SerializedName("friendship")
    var friendship: Int? = null
    @SerializedName("casual")
    var casual: Int? = null
    @SerializedName("age_minimum")
    var minimumAge: Int? = null
    @SerializedName("age_maximum")
    var maximumAge: Int? = null
    /**
     * The distance_maximum key is stored in radius.
     */
    @SerializedName("distance_maximum")
    var radius: Int? = null
    @SerializedName("newMatches")
    var newMatches: Int? = null
    @SerializedName("newMessages")
    var newMessages: Int? = null
    @SerializedName("newAdmirers")
    var newAdmirers: Int? = null
}
