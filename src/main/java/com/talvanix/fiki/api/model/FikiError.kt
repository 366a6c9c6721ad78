/*
 * Gson model reading the error_description text from an error response body.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiError {
    @SerializedName("error_description")
    var errorDescription: String? = null
}
