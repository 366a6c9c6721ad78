/*
 * Backs the video step of the startup pager. The left button asks the host, through
 * onRequestVideoCallback, to record to a fixed file, and the right button moves to the next step.
 * When the host forwards an activity result, onActivityResult picks the returned Uri, or the saved
 * capture Uri for a recording. It then deletes any stored video and uploads the new one, storing
 * it in the interactor. videoUri reads through to the interactor, so the view always sees the
 * latest stored media.
 */
package com.talvanix.fiki.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.common.FontUtility
import com.talvanix.fiki.interaction.VideoModelInteractor
import com.talvanix.fiki.router.FikiRouter
import com.talvanix.fiki.startup.StartupPagerType
import com.talvanix.fiki.startup.StartupViewAbstractPresenter

import java.io.File

class VideoViewPresenter:StartupViewAbstractPresenter {

    private val videoModelInteractor:VideoModelInteractor
    private val context:Context
    private val onRequestVideoCallback:(Uri) -> Unit

    override var onVisibleCallback:(() -> Unit)? = null
    override var onHiddenCallback:(() -> Unit)? = null
    override var onNoResultsFoundCallback:(() -> Unit)? = null
    override var onResultsFoundCallback:(() -> Unit)? = null
    override var onBindCallback:(() -> Unit)? = null
    /**
     * Both are assigned by FikiVideoView.bind; they stay null until then.
     */
    var onSelectionCallback:((FikiUserMedia) -> Unit)? = null
    var onReceivedVideoCallback:((FikiUserMedia) -> Unit)? = null
    // Where the last recording was asked to be saved.
    private var captureUri:Uri? = null

    constructor(videoModelInteractor:VideoModelInteractor, onRequestVideoCallback:(Uri) -> Unit, context:Context, fontUtility:FontUtility, enableCallback:() -> Unit, disableCallback:() -> Unit, onNextCallback:() -> Unit, onCompleteCallback:() -> Unit): super(fontUtility, enableCallback, disableCallback, onNextCallback, onCompleteCallback) {
        this.videoModelInteractor = videoModelInteractor
        this.onRequestVideoCallback = onRequestVideoCallback
        this.context = context
    }


    /**
     * Titles, visibilities and labels all come from StartupPagerType.Video; only the two callbacks
     * are specific to this presenter.
     */
    override val title:Int get() {
        return StartupPagerType.Video.titleId
    }
    override val visibilityOfLeftButton:Int get() {
        return StartupPagerType.Video.visibilityOfLeftButton
    }
    override val titleIdOfLeftButton:Int? get() {
        return StartupPagerType.Video.titleIdOfLeftButton
    }
    override val callbackForLeftButton:() -> Unit get() {
        return ::onRecordVideoPressed
    }
    override val visibilityOfRightButton:Int get() {
        return StartupPagerType.Video.visibilityOfRightButton
    }
    override val titleIdOfRightButton:Int? get() {
        return StartupPagerType.Video.titleIdOfRightButton
    }
    override val callbackForRightButton:() -> Unit get() {
        return ::onNext
    }

    /**
     * Read from the interactor on each access, never cached here.
     */
    val videoUri get() = videoModelInteractor.videoUri

    private fun onRecordVideoPressed() {
        // Every press requests the same file name in the external storage root.
        val path = Environment.getExternalStorageDirectory()
        val filePath = Uri.parse("${path.path}/videocapture.mp4")
        // Kept as a file Uri, so the recording can be read back from that path.
        captureUri = Uri.fromFile(File(filePath.path))
        // The host receives the parsed path, while the file Uri of that same path is kept for
        // reading the result back.
        onRequestVideoCallback(filePath)
    }

    fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?, waitCallback:() -> Unit, progressCallback:(Int) -> Unit, successCallback:(FikiUserMedia) -> Unit, failureCallback:(Throwable) -> Unit) {
        // Any other request code, or a result that is not OK, is ignored and no callback is
        // called.
        if((requestCode == FikiRouter.VideoRequest || requestCode == FikiRouter.VideoGalleryRequest) && resultCode == Activity.RESULT_OK) {
            // A recorder that was given a location may return no data; the recording is then
            // read from that location.
            val videoUri = data?.data ?: captureUri.takeIf { requestCode == FikiRouter.VideoRequest }
            waitCallback()
            val existingVideo = videoModelInteractor.videoUri
            // The upload starts only after the old video is deleted successfully; if the delete
            // fails, failureCallback is called and nothing is uploaded.
            if(existingVideo != null) {
                videoModelInteractor.deleteVideo(existingVideo,
                        { uploadVideo(videoUri, progressCallback, successCallback, failureCallback) },
                        failureCallback)
            } else {
                uploadVideo(videoUri, progressCallback, successCallback, failureCallback)
            }
        }
    }

    private fun uploadVideo(videoUri:Uri?, progressCallback:(Int) -> Unit, successCallback:(FikiUserMedia) -> Unit, failureCallback:(Throwable) -> Unit) {
        videoModelInteractor.uploadAndAdd(context, videoUri, progressCallback,
                {
                    // The media is stored before successCallback runs, so videoUri already returns
                    // it inside that callback.
                    videoModelInteractor.setVideoUserMedia(it)
                    successCallback(it)
                },
                failureCallback)
    }
}
