package com.talvanix.fiki.preferences

/**
 * Interface callback to use for confirming preference actions
 */
interface PreferenceActionConfirmationCallback {
    /**
     * Confirm that user wants to unlink from Facebook
     *
     * @param onConfirmed   function to do if action is confirmed
     */
    fun confirmFacebookUnlink(onConfirmed: () -> Unit)

    /**
     * Confirm that user wants to logout from Facebook
     *
     * @param onConfirmed   function to do if action is confirmed
     */
    fun confirmFacebookLogout(onConfirmed: () -> Unit)

    /**
     * Confirm that user wants to unlink from Instagram
     *
     * @param onConfirmed   function to do if action is confirmed
     */
    fun confirmInstagramUnlink(onConfirmed: () -> Unit)

    /**
     * Confirm that user wants to logout from Instagram
     *
     * @param onConfirmed   function to do if action is confirmed
     */
    fun confirmInstagramLogout(onConfirmed: () -> Unit)
}
