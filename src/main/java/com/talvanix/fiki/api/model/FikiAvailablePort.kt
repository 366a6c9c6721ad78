/*
 * Gson model carrying a single port number from the JSON key port.
 */
package com.talvanix.fiki.api.model

import com.google.gson.annotations.SerializedName

class FikiAvailablePort {
    @SerializedName("port")
    var portId: Int? = null
}
