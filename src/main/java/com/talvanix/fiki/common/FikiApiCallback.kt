package com.talvanix.fiki.common

/**
 * FikiApiCallback - Allows a Class to receive a dispatch message when an interaction from the API is successful or unsuccessful.
 *
 * @see java.lang.Throwable
 */
interface FikiApiCallback
{
    /**
     * onSuccess - The code that is executed when a call returns successful.
     */
    fun onSuccess()

    /**
     * onFailure - The code that is executed when a call returns unsuccessful.
     *
     * @param t The Throwable that is returned from the call.
     */
    fun onFailure(t: Throwable)
}
