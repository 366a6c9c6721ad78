/*
 * Every event has an empty default body, so implementers override only the credential and
 * permission events they need.
 */
package com.talvanix.fiki.common

interface GoogleCredentialsCallback {
    fun onDownloadLocation() {}
    fun onCredentialsSaved() {}
    fun onCredentialsReceived(userName: String, password: String?) {}
    fun onPermissionsRequested() {}
    fun onPermissionDenied() {}
    fun onFailure(t: Throwable) {}
}
