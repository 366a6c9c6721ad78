/*
 * Drives the photos page of the startup pager. It keeps the user, Facebook and Instagram image
 * lists and hands them to PhotosModelInteractor for fetching, adding and deleting. Results come
 * back through the callbacks given at construction or per call. The pager reads the title and
 * button settings from StartupPagerType.Photos: the left button asks the host for the camera and
 * the right one advances. Camera and gallery results arrive through onActivityResult and are
 * uploaded there.
 */
package com.talvanix.fiki.photos

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.common.FontUtility
import com.talvanix.fiki.entities.FacebookPhotosDataInfo
import com.talvanix.fiki.interaction.PhotosModelInteractor
import com.talvanix.fiki.router.FikiRouter
import com.talvanix.fiki.startup.StartupPagerType
import com.talvanix.fiki.startup.StartupViewAbstractPresenter

class PhotosViewPresenter(
        private val context: Context,
        override val photosModelInteractor: PhotosModelInteractor,
        private val onCameraRequestedCallback: () -> Unit,
        private val failureCallback: (error: String) -> Unit,
        private val successCallback: () -> Unit,
        val onSelectionCallback: (userMedia: FikiUserMedia) -> Unit,
        fontUtility: FontUtility,
        enableCallback: () -> Unit,
        disableCallback: () -> Unit,
        onNextCallback: () -> Unit,
        onCompleteCallback: () -> Unit)
    : StartupViewAbstractPresenter(fontUtility, enableCallback, disableCallback, onNextCallback, onCompleteCallback), PhotosPresentation {
    //region FIELDS
    override var onBindCallback: (() -> Unit)? = null

    /**
     * Facebook fetching, Facebook deletion and paging all receive this same list.
     * onFacebookImageSelected both searches it and appends to it.
     */
    override val onlineImages = mutableListOf<FikiUserMedia>()
    /**
     * Filled only through retrieveImagesFromFacebook, which passes it to the interactor.
     */
    val facebookImages = mutableListOf<FacebookPhotosDataInfo>()
    /**
     * Passed to the interactor when an Instagram image is deleted; nothing in this class adds to
     * it.
     */
    val instagramImages = mutableListOf<String>()

    /**
     * Read from the interactor on each access, so it reflects logins made after construction.
     */
    val isAuthenticatedViaFacebook: Boolean
        get() = this.photosModelInteractor.isAuthenticatedViaFacebook

    val isAuthenticatedViaInstagram: Boolean
        get() = this.photosModelInteractor.isAuthenticatedViaInstagram

    override var onHiddenCallback: (() -> Unit)? = null

    override var onResultsFoundCallback: (() -> Unit)? = null

    override var onVisibleCallback: (() -> Unit)? = null

    override var onNoResultsFoundCallback: (() -> Unit)? = null

    override var onNotifyDataSetChangedCallback: (() -> Unit)? = null

    /**
     * Only this class may assign it. Whatever it holds, null included, is what each page request
     * from retrieveImagesFromFiki sends.
     */
    override var userId: Long? = null
        private set

    /**
     * Runs the interface's default body, so a page request goes to the interactor with userId and
     * onlineImages.
     */
    override fun retrieveImagesFromFiki(first: Int?, successCallback: (images: List<FikiUserMedia>) -> Unit, failureCallback: (error: Throwable) -> Unit) {
        super.retrieveImagesFromFiki(first, successCallback, failureCallback)
    }
    var selectedSource: PhotoSourceType = PhotoSourceType.Facebook

    var screenshotCallback: (() -> Unit)? = null

    var waitCallback: (() -> Unit)? = null

    override val title: Int get() = StartupPagerType.Photos.titleId
    override val visibilityOfLeftButton: Int get() = StartupPagerType.Photos.visibilityOfLeftButton
    override val titleIdOfLeftButton: Int? get() = StartupPagerType.Photos.titleIdOfLeftButton
    /**
     * Each read builds a new lambda that calls onCameraButtonPressed, which in turn calls the
     * host's camera callback.
     */
    override val callbackForLeftButton: () -> Unit get() = { -> onCameraButtonPressed() }
    override val visibilityOfRightButton: Int get() = StartupPagerType.Photos.visibilityOfRightButton
    override val titleIdOfRightButton: Int? get() = StartupPagerType.Photos.titleIdOfRightButton
    /**
     * The right button runs the base presenter's onNext.
     */
    override val callbackForRightButton: () -> Unit get() = { -> onNext() }
    //endregion

    //region METHODS
    private fun onCameraButtonPressed() {
        this.onCameraRequestedCallback()
    }

    fun retrieveImagesFromInstagram(imagesRetrievedCallback: () -> Unit) {
        // Errors go to the constructor's String callback, unlike the Throwable callbacks that
        // other methods take per call.
        this.photosModelInteractor.retrieveImagesFromInstagram(imagesRetrievedCallback, this.failureCallback)
    }

    fun loginViaInstagram(activity: Activity?, failureCallback: (error: Throwable) -> Unit) {
        // With a null activity nothing runs and neither callback fires. This method takes no
        // success callback, so success goes to the constructor's one; failure uses the parameter.
        activity?.run {
            this@PhotosViewPresenter.photosModelInteractor.loginViaInstagram(this, successCallback, failureCallback)
        }
    }

    fun retrieveImagesFromFacebook(startSearch: Boolean = false, imagesRetrievedCallback: () -> Unit) {
        // startSearch defaults to false; loginViaFacebook passes true for the first fetch after
        // login.
        this.photosModelInteractor.retrieveImagesFromFacebook(startSearch, this.onlineImages, this.facebookImages, imagesRetrievedCallback, this.failureCallback)
    }

    fun loginViaFacebook(activity: Activity?, successCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        activity?.run {
            // The caller's successCallback is not called on login itself. It becomes the callback
            // of a Facebook fetch started with startSearch true, so it runs only once that fetch
            // has retrieved images.
            this@PhotosViewPresenter.photosModelInteractor.loginViaFacebook(this, { this@PhotosViewPresenter.retrieveImagesFromFacebook(true, successCallback) }, failureCallback)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, waitCallback: () -> Unit, progressCallback: (progress: Int) -> Unit,
                         successCallback: (photo: FikiUserMedia?) -> Unit, failureCallback: (error: Throwable) -> Unit) {
        // Only request codes 1 and 2 with RESULT_OK start an upload. Media changed full screen
        // reports success, so that the page on screen reloads; anything else returns without
        // calling any callback.
        when (requestCode) {
            // An edit that returns RESULT_OK reports success with a null photo and makes no
            // upload.
            FikiRouter.FikiMediaEditRequest -> if (resultCode == Activity.RESULT_OK) successCallback(null)
            FikiRouter.PhotoRequest, FikiRouter.PhotoGalleryRequest -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // waitCallback fires before uploadAndAdd reads the returned data through
                        // the content resolver.
                        waitCallback()
                        this.photosModelInteractor.uploadAndAdd(context.contentResolver, data, progressCallback, successCallback, failureCallback)
                    }
                }
            }
        }
    }

    /**
     * Only forwards to the constructor's selection callback; no list changes here.
     */
    fun onOnlineImageSelected(model: FikiUserMedia) {
        onSelectionCallback(model)
    }

    fun onInstagramImageSelected(model: String, successCallback: (photo: FikiUserMedia?) -> Unit, failureCallback: (error: Throwable) -> Unit) {
        this.photosModelInteractor.addInstagramImage(model, successCallback, failureCallback)
    }

    fun onFacebookImageSelected(model: FacebookPhotosDataInfo, progressCallback: (progress: Int) -> Unit, successCallback: (photo: FikiUserMedia?) -> Unit, failureCallback: (error: Throwable) -> Unit) {
        // Matching compares each image's source with the Facebook picture by equals. For example,
        // if an online image's source equals model.picture, the first branch is taken and nothing
        // is uploaded.
        val existingPhoto = this.onlineImages.firstOrNull { it.source.equals(model.picture) }
        if (existingPhoto != null) {
            // When the photo is already present, it is only marked selected and success is
            // reported with null, with no request made.
            model.selected = true
            successCallback(null)
        } else {
            this.photosModelInteractor.addPhotoFromFacebook(model, progressCallback, { media ->
                media?.run { this@PhotosViewPresenter.onlineImages.add(this@run) }
                successCallback(media)
            }, failureCallback)
        }
    }

    fun deleteFacebookImage(model: FacebookPhotosDataInfo, successCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        // The interactor receives onlineImages, not facebookImages, alongside the chosen picture.
        this.photosModelInteractor.deleteFacebookImage(this.onlineImages, model, successCallback, failureCallback)
    }

    fun deleteInstagramImage(model: String, successCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        this.photosModelInteractor.deleteInstagramImage(this.instagramImages, model, successCallback, failureCallback)
    }

    fun setDefaultProfileMedia(userMediaId: Long, successCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        this.photosModelInteractor.setDefaultProfileMedia(userMediaId, successCallback, failureCallback)
    }

    fun deleteUserMedia(userMediaId: Long, mediaId: Int, successCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        this.photosModelInteractor.deleteUserMedia(userMediaId, mediaId, successCallback, failureCallback)
    }
    //endregion
}
