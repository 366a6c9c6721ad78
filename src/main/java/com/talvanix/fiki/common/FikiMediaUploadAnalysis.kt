/*
 * Declares analytics events for image and video uploads, each with details, failure and success
 * hooks taking the file name and its size.
 */
package com.talvanix.fiki.common

interface FikiMediaUploadAnalysis : FikiAnalysis {
    fun trackImageUploadDetails(filename: String, size: Double)

    fun trackImageUploadFailure(filename: String, size: Double)

    fun trackImageUploadSuccessful(filename: String, size: Double)

    fun trackVideoUploadDetails(filename: String, size: Double)

    fun trackVideoUploadFailure(filename: String, size: Double)

    fun trackVideoUploadSuccessful(filename: String, size: Double)

}
