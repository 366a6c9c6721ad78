/*
 * Declares Facebook analytics events: login attempt, success and error details, plus failure,
 * logout and unlink events that carry a filename and size.
 */
package com.talvanix.fiki.common

interface FikiFacebookAnalysis : FikiAnalysis {
    fun trackFacebookFailure(filename: String, size: Double)
    fun trackFacebookLoginAttempt()
    fun trackFacebookLoginError(errorCode: Int, errorType: String, errorMessage: String, exceptionMessage: String?)
    fun trackFacebookLoginSuccess()
    fun trackFacebookLogout(filename: String, size: Double)
    fun trackFacebookUnlink(filename: String, size: Double)

}
