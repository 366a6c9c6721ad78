/*
 * Checks and requests storage and camera runtime permissions. Checks return true on API levels
 * below 23, where permissions are granted at install time, and otherwise compare against
 * PERMISSION_GRANTED. Requests are asynchronous and tag each permission with a FikiRouter request
 * code, so the activity's permission-result callback can tell them apart.
 */
package com.talvanix.fiki.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.talvanix.fiki.router.FikiRouter

class PermissionsUtility {
    fun canReadExternalStorage(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun canWriteToExternalStorage(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    fun canAccessCamera(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.CAMERA)
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        return true
    }

    fun requestReadExternalStorage(context: Context) {
        // The context must be an Activity; any other context fails the cast with
        // ClassCastException before anything is requested.
        ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), FikiRouter.RequestReadExternalStorage)
    }

    fun requestWriteToExternalStorage(context: Context) {
        ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), FikiRouter.RequestWriteExternalStorage)
    }

    fun requestAccessToCamera(context: Context) {
        ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.CAMERA), FikiRouter.RequestCamera)
    }
}
