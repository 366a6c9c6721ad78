/*
 * Gson-mapped reply saying whether an access token was revoked.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class AccessTokenRevokeResponse {
    @SerializedName("revoked")
    var revoked: Boolean? = null
}
