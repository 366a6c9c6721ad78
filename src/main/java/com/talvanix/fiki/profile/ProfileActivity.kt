/*
 * Provides the profile screen's photo and video actions, each routed through the application-wide
 * router and permissions utility. Video capture starts with a three-way dialog that leads either
 * to the camera, after a permission check, or to the gallery. Photo capture and photo gallery
 * access check camera or storage permission first. If permission is missing, the methods only
 * request it and return without launching anything.
 */
package com.talvanix.fiki.profile

import android.net.Uri
import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.R
import com.talvanix.fiki.common.BaseActivity
import com.talvanix.fiki.photos.PhotosViewPresenter
import com.talvanix.fiki.preferences.PreferencesViewPresenter
import com.talvanix.fiki.startup.StartupViewAbstractPresenter
import com.talvanix.fiki.video.VideoViewPresenter

open class ProfileActivity : BaseActivity() {
    /**
     * Subclasses must assign these lateinit presenters before use, or reading them throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var presenterList: List<StartupViewAbstractPresenter>

    protected lateinit var profileViewPresenter: ProfileViewPresenter
    protected lateinit var photosViewPresenter: PhotosViewPresenter
    protected lateinit var videoViewPresenter: VideoViewPresenter
    protected lateinit var preferencesViewPresenter: PreferencesViewPresenter

    /**
     * The positive choice records to the given uri, the negative opens the video gallery, and the
     * neutral choice closes the dialog and does nothing else.
     */
    fun onVideoRequest(uri: Uri) {
        FikiApplication.router.launchAlert(applicationContext = this,
            titleResourceId = R.string.select_video_title, messageResourceId = R.string.select_video_message,
            positiveText = getString(R.string.record_video),
            negativeText = getString(R.string.choose_from_gallery),
            neutralText = getString(R.string.cancel),
            positiveCallback = { onRecordVideo(uri) },
            negativeCallback = { onChooseVideoFromLibrary() },
            neutralCallback = {})
    }

    private fun onChooseVideoFromLibrary() {
        FikiApplication.router.launchVideoGalleryIntent(this)
    }

    /**
     * The video intent is launched only when camera access is already granted. Otherwise the
     * permission is requested and nothing is recorded in this call.
     */
    private fun onRecordVideo(saveUri: Uri) {
        if (FikiApplication.permissionsUtility.canAccessCamera(this)) {
            launchVideoIntent(saveUri)
        } else {
            FikiApplication.permissionsUtility.requestAccessToCamera(this)
        }
    }

    /**
     * When storage access is missing, the permission is requested and the gallery is not opened in
     * this call.
     */
    fun onChooseFromLibrary() {
        if (FikiApplication.permissionsUtility.canReadExternalStorage(this)) {
            launchPhotoGalleryIntent()
        } else {
            FikiApplication.permissionsUtility.requestReadExternalStorage(this)
        }
    }

    fun onTakePhoto() {
        if (FikiApplication.permissionsUtility.canAccessCamera(this)) {
            launchPhotoIntent()
        } else {
            FikiApplication.permissionsUtility.requestAccessToCamera(this)
        }
    }

    /**
     * These launchers do no permission check of their own. The permission checks happen in
     * onChooseFromLibrary and onTakePhoto.
     */
    fun launchPhotoGalleryIntent() {
        FikiApplication.router.launchPhotoGalleryIntent(this)
    }

    fun launchPhotoIntent() {
        FikiApplication.router.launchPhotoIntent(this)
    }

    private fun launchVideoIntent(saveUri: Uri) {
        FikiApplication.router.launchVideoIntent(this, saveUri)
    }
}
