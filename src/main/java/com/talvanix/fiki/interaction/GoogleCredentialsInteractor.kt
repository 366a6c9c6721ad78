/*
 * Passes credential lookups and deletions straight through to GoogleCredentialsAdapter with the
 * same arguments, adding no checks, so a null context or password reaches the adapter as given.
 */
package com.talvanix.fiki.interaction

import android.content.Context

import com.talvanix.fiki.adapter.GoogleCredentialsAdapter
import com.talvanix.fiki.common.GoogleCredentialsCallback

class GoogleCredentialsInteractor(private val googleCredentialsAdapter: GoogleCredentialsAdapter) {

    fun requestCredentialsIfPermitted(context: Context?, callback: GoogleCredentialsCallback) {
        googleCredentialsAdapter.requestCredentialsIfPermitted(context, callback)
    }

    fun deleteCredentialsIfPermitted(context: Context, userName: String, password: String?) {
        googleCredentialsAdapter.deleteCredentialsIfPermitted(context, userName, password)
    }
}
