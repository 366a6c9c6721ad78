package com.talvanix.fiki.common

import net.hockeyapp.android.metrics.MetricsManager

/**
 * Sends analytics events into HockeyApp.
 *
 * @see com.talvanix.fiki.common.FikiAnalysis
 *
 * @see com.talvanix.fiki.common.FikiMediaUploadAnalysis
 */
class FikiAnalytics : FikiAnalysis, FikiMediaUploadAnalysis, FikiFacebookAnalysis
{
    /**
     * trackVideoUploadDetails - Called when a video is chosen to be uploaded. Track the Video Filename and Size, and send
     * them into HockeyApp.
     *
     * @param filename The filename of the video
     *
     * @param size The size of the Video
     */
    override fun trackVideoUploadDetails(filename: String, size: Double)
    {
        // Properties take string values and measurements take numeric values, so the filename and
        // the Double size go in separate maps.
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Video Size" to size)
        // Event names are matched as exact strings, so the chosen, success and failure stages are
        // counted separately, and renaming one starts a different event.
        MetricsManager.trackEvent("Video Chosen to Upload", properties, measurements)
    }

    /**
     * trackVideoUploadSuccessful - This is called if the video is successfully
     * uploaded to the server. Track the Video Filename and Size, and send them into HockeyApp.
     *
     * @param filename The filename of the video
     *
     * @param size The size of the Video
     */
    override fun trackVideoUploadSuccessful(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Video Size" to size)
        // This name is a key like the others; changing its wording splits its counts from events
        // already sent under it.
        MetricsManager.trackEvent("Video Successfully Upload", properties, measurements)
    }

    /**
     * trackVideoUploadFailure - This is called if the video encounters an error
     * while being uploaded to the server. Track the Video Filename and Size, and send them into HockeyApp.
     *
     * @param filename The filename of the video
     *
     * @param size The size of the Video
     */
    override fun trackVideoUploadFailure(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Video Size" to size)
        MetricsManager.trackEvent("Video Failed to Upload", properties, measurements)
    }

    /**
     * trackImageUploadDetails - Called when an image is chosen to be uploaded. Track the Image Filename and Size, and send
     * them into HockeyApp.
     *
     * @param filename The filename of the Image
     *
     * @param size The size of the Image
     */
    override fun trackImageUploadDetails(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        // Image events use the measurement key "Image Size" rather than "Video Size", so image and
        // video sizes are kept apart.
        val measurements = hashMapOf("Image Size" to size)
        MetricsManager.trackEvent("Image Chosen to Upload", properties, measurements)
    }

    /**
     * trackImageUploadSuccessful - This is called if the image is successfully
     * uploaded to the server. Track the Image Filename and Size, and send them into HockeyApp.
     *
     * @param filename The filename of the image
     *
     * @param size The size of the image
     */
    override fun trackImageUploadSuccessful(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Image Size" to size)
        MetricsManager.trackEvent("Image Successfully Upload", properties, measurements)
    }

    /**
     * trackImageUploadFailure - This is called if the image encounters an error
     * while being uploaded to the server. Track the Image Filename and Size, and send them into HockeyApp.
     *
     * @param filename The filename of the image
     *
     * @param size The size of the image
     */
    override fun trackImageUploadFailure(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Image Size" to size)
        MetricsManager.trackEvent("Image Failed to Upload", properties, measurements)
    }

    /**
     * trackFacebookLoginAttempt - Track the attempt a user makes at logging in via Facebook and send the data into HockeyApp.
     */
    override fun trackFacebookLoginAttempt()
    {
        // Only the event name is recorded; no properties or measurements are attached.
        MetricsManager.trackEvent("Facebook Login Attempt")
    }

    /**
     * trackFacebookLoginSuccess - Track when a user has logged into Facebook successfully and send the data into HockeyApp.
     */
    override fun trackFacebookLoginSuccess()
    {
        MetricsManager.trackEvent("Facebook Login Success")
    }

    /**
     * trackFacebookLoginError - Track when a user has unsuccessfully logged into Facebook and send the data into HockeyApp.
     *
     * @param errorCode The error code that was returned from the Facebook Server
     *
     * @param errorType The error type that was returned from the Facebook Server
     *
     * @param errorMessage The error message that was returned from the Facebook Server
     *
     * @param exceptionMessage The error exception message that was returned during an exception
     */
    override fun trackFacebookLoginError(errorCode: Int, errorType: String, errorMessage: String, exceptionMessage: String?)
    {
        // Property values must all be Strings: the Int code is converted, and a null
        // exceptionMessage becomes an empty string so the key is always present.
        val properties = hashMapOf(
                "errorCode" to errorCode.toString(),
                "errorType" to errorType,
                "errorMessage" to errorMessage,
                "exceptionMessage" to (exceptionMessage ?: ""))
        // Sent with properties only; there is no numeric measurement for a login failure.
        MetricsManager.trackEvent("Facebook Login Failure", properties)
    }

    /**
     * trackFacebookLogout - Called when a user has logged out of Facebook. Sends an "Image Failed to Upload"
     * event with the filename and size into HockeyApp.
     *
     * @param filename The filename of the image
     *
     * @param size The size of the image
     */
    override fun trackFacebookLogout(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Image Size" to size)
        MetricsManager.trackEvent("Image Failed to Upload", properties, measurements)
    }

    /**
     * trackFacebookUnlink - Called when a user has unlinked the app from Facebook. Sends an "Image Failed to Upload"
     * event with the filename and size into HockeyApp.
     *
     * @param filename The filename of the image
     *
     * @param size The size of the image
     */
    override fun trackFacebookUnlink(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Image Size" to size)
        MetricsManager.trackEvent("Image Failed to Upload", properties, measurements)
    }

    /**
     * trackFacebookFailure - Called when a failure has occured during a call to Facebook. Sends an "Image Failed to Upload"
     * event with the filename and size into HockeyApp.
     *
     * @param filename The filename of the image
     *
     * @param size The size of the image
     */
    override fun trackFacebookFailure(filename: String, size: Double)
    {
        val properties = hashMapOf("Filename" to filename)
        val measurements = hashMapOf("Image Size" to size)
        MetricsManager.trackEvent("Image Failed to Upload", properties, measurements)
    }
}
