/*
 * Walks through the app's runtime permissions one at a time at launch, then hands off to a
 * presenter that picks the first real screen. Crash, feedback and metrics services are registered
 * first in onCreate. The current permission is kept in a field that survives recreation through
 * the saved-state bundle. Permissions are checked in enum order: granted or rationale cases
 * advance at once, while a request waits for the result callback to advance. When the list runs
 * out, the callback the presenter chooses launches a screen and finishes this activity.
 */
package com.talvanix.fiki.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.talvanix.fiki.FikiApplication
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import net.hockeyapp.android.CrashManager
import net.hockeyapp.android.FeedbackManager
import net.hockeyapp.android.metrics.MetricsManager

class SplashActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback {

    companion object {
        const val MostRecentPermission: String = "Most Recent Permission Requested"
    }

    /**
     * Declaration order is the order permissions are checked, identifier is sent as the request
     * code and matched in the result callback, and ordinal is what gets saved and restored.
     */
    private enum class AccessPermissionType(val identifier: Int, val permission: String) {
        AccessCoarseLocation(0x0101, "android.permission.ACCESS_COARSE_LOCATION"),
        AccessFineLocation(0x0102, "android.permission.ACCESS_FINE_LOCATION"),
        AccessNetworkState(0x0103, "android.permission.ACCESS_NETWORK_STATE"),
        AccessNotificationPolicy(0x0104, "android.permission.ACCESS_NOTIFICATION_POLICY"),
        AccessWifiState(0x0105, "android.permission.ACCESS_WIFI_STATE"),
        AccessCamera(0x0106, "android.permission.CAMERA"),
        AccessInternet(0x0107, "android.permission.INTERNET"),
        AccessReadExternalStorage(0x0108, "android.permission.READ_EXTERNAL_STORAGE"),
        AccessAudioRecording(0x0109, "android.permission.RECORD_AUDIO"),
        AccessContacts(0x0109, "android.permission.READ_CONTACTS"),
        AccessWriteExternalStorage(0x010A, "android.permission.WRITE_EXTERNAL_STORAGE");

        /**
         * Returns the entry after this one, or null after the last: AccessWriteExternalStorage has
         * ordinal 10 and values().size is 11, so it ends the walk.
         */
        fun next() : AccessPermissionType? {
            return if (this.ordinal == AccessPermissionType.values().size - 1)
                null
            else
                AccessPermissionType.values()[this.ordinal + 1]
        }

        companion object {
            /**
             * Maps a saved ordinal, not an identifier, back to its entry; 3 gives
             * AccessNotificationPolicy, and anything outside 0..10 throws.
             */
            fun valueOf(value: Int): AccessPermissionType =
                    AccessPermissionType.values().firstOrNull { value == it.ordinal }
                            ?: throw Throwable("Undefined access permission type [$value]")
        }
    }

    /**
     * The permission the walk is on; checkNextPermission and the result callback both read it to
     * know where to continue.
     */
    private var currentPermission: AccessPermissionType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CrashManager.register(this)
        Fabric.with(this, Crashlytics())
        FeedbackManager.register(applicationContext)
        MetricsManager.register(application)

        // A missing key reads as 0 from getInt, which restores AccessCoarseLocation; the restored
        // permission is checked again from scratch.
        if (savedInstanceState != null)
            this.currentPermission =
                    AccessPermissionType.valueOf(savedInstanceState.getInt(SplashActivity.MostRecentPermission))

        // A fresh launch starts at the first entry.
        if (this.currentPermission == null)
            this.currentPermission = AccessPermissionType.AccessCoarseLocation

        this.currentPermission?.also {
            this.checkPermission(it)
        }
    }

    /**
     * Stores the ordinal so onCreate can resume the walk at the same permission after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        this.currentPermission?.also {
            outState?.putInt(SplashActivity.MostRecentPermission, it.ordinal)
        }

        super.onSaveInstanceState(outState)
    }

    private fun checkPermission(currentPermission: AccessPermissionType) {
        // Set before any branch, because the synchronous advance below and the later result
        // callback both depend on it.
        this.currentPermission = currentPermission

        if (ContextCompat.checkSelfPermission(this, currentPermission.permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, currentPermission.permission)) {
                // No request is made on this path, so the sequence moves on to the next permission
                // here instead of in a result callback.
                FikiApplication.logAdapter.i("Show explanation explaining permission request: [${currentPermission.permission}]...")

                this.checkNextPermission()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(currentPermission.permission),
                        currentPermission.identifier)

                FikiApplication.logAdapter.i("Must request permission: [${currentPermission.permission}]...")
            }
        } else {
            FikiApplication.logAdapter.i("Permission Granted: [${currentPermission.permission}]...")

            // Granted permissions advance synchronously, so a run of granted entries recurses
            // straight through to the next ungranted one or to determineNextScreen.
            this.checkNextPermission()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A result whose request code doesn't match the current permission's identifier is ignored
        // and does not advance the walk.
        if (this.currentPermission?.identifier != requestCode)
            return

        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FikiApplication.logAdapter.i("Permission Granted: [${this.currentPermission?.permission}]...")

            // permission was granted, yay!
        } else {
            // permission denied, boo!
            FikiApplication.logAdapter.i("Permission DENIED: [${this.currentPermission?.permission}]!!")
        }

        // A denial does not stop the walk; both outcomes move on to the next permission.
        this.checkNextPermission()
    }

    private fun checkNextPermission() {
        val nextPermission = this.currentPermission?.next()

        if (nextPermission != null) {
            this.checkPermission(nextPermission)
        } else {
            this.determineNextScreen()
        }
    }

    private fun determineNextScreen() {
        // Each callback opens one screen and then finishes the splash, so it does not stay behind
        // the new screen.
        val presenter = SplashPresenter(
                FikiApplication.profileModelInteractor,
                FikiApplication.preferencesAdapter,
                {
                    this.onShowIntro()
                    this.finish()
                },
                {
                    this.onShowStartGuide()
                    this.finish()
                },
                {
                    this.onShowLogin()
                    this.finish()
                },
                {
                    this.onShowMaps()
                    this.finish()
                })

        val accessToken = FikiApplication.preferencesAdapter.getAccessToken()

        if (accessToken?.isEmpty() == true) {
            Crashlytics.setString("Token", FikiApplication.preferencesAdapter.getAccessToken())
            Crashlytics.setInt("Build Version", 2019102415)
        }

        presenter.determineNextScreen()
    }

    private fun onShowStartGuide() {
        // runOnUiThread runs the launch at once when already on the main thread and posts it there
        // otherwise, so a callback reached from another thread still launches from the main
        // thread.
        this.runOnUiThread {
            // CLEAR_TASK with NEW_TASK drops the task's existing activities before the guide
            // starts; the other screens start without these flags.
            FikiApplication.router.launchStartUpActivity(this.applicationContext, Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun onShowIntro() {
        this.runOnUiThread {
            FikiApplication.router.launchIntroActivity(this.applicationContext)
        }
    }

    private fun onShowLogin() {
        this.runOnUiThread {
            FikiApplication.router.launchLoginActivity(this.applicationContext)
        }
    }

    private fun onShowMaps() {
        this.runOnUiThread {
            FikiApplication.router.launchMapsActivity(this.applicationContext)
        }
    }
}
