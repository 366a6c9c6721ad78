package com.talvanix.fiki.common

/**
 * AuthorizationInfo
 *
 * What a log in or a registration sends to the Fiki server, from the user's entries or from
 * Facebook.
 */
class AuthorizationInfo(var emailAddress: String? = null, var userName: String? = null, var password: String? = null) {
    var applicationId: String? = null
    var accessToken: String? = null
    var userId: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var birthday: String? = null
}
