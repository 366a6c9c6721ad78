/*
 * Connects the chat screen to three interactors. Loading, sending and archiving messages go to the
 * chat interactor. Captured or picked media are uploaded through the video or photo interactor and
 * then sent as a message naming the uploaded file. Results come back through success and failure
 * callbacks, not return values. The list property reads the chat interactor's list on each access,
 * so no copy is kept here.
 */
package com.talvanix.fiki.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.interaction.ChatModelInteractor
import com.talvanix.fiki.interaction.PhotosModelInteractor
import com.talvanix.fiki.interaction.VideoModelInteractor
import com.talvanix.fiki.router.FikiRouter

import java.io.File

class ChatPresenter(
    val userId: Long,
    val personId: Long,
    private val chatModelInteractor: ChatModelInteractor,
    private val videoModelInteractor: VideoModelInteractor,
    private val photosModelInteractor: PhotosModelInteractor
) {
    /**
     * A VideoRequest result that carries no data is read from this fixed file on external storage.
     */
    val videoUri: Uri = Uri.parse("${Environment.getExternalStorageDirectory().path}/videocapture.mp4")
    /**
     * The getter runs on every access and is null whenever the interactor's list is null.
     */
    val list: MutableList<FikiMessage>?
        get() = chatModelInteractor.list

    fun retrieveMessages(successCallback: () -> Unit, failureCallback: (Throwable?) -> Unit) {
        chatModelInteractor.retrieveMessages(userId, personId, successCallback, failureCallback)
    }

    /**
     * Archiving sends the whole message as an update, so the caller must set isArchived first.
     */
    private fun archiveMessage(
        message: FikiMessage,
        successCallback: () -> Unit,
        failureCallback: (Throwable?) -> Unit
    ) {
        chatModelInteractor.update(userId, message, successCallback, failureCallback)
    }

    fun retrieveMoreMessages(successCallback: () -> Unit, failureCallback: (Throwable?) -> Unit) {
        chatModelInteractor.retrieveMoreMessages(userId, personId, successCallback, failureCallback)
    }

    /**
     * type defaults to Text; the media checks pass the uploaded file name as the message together
     * with the Image or Video type.
     */
    fun addMessage(message: String, type: Int = FikiMessage.Text, successCallback: () -> Unit, failureCallback: (Throwable?) -> Unit) {
        chatModelInteractor.addMessage(userId, personId, message, type, successCallback, failureCallback)
    }

    /**
     * A null list or null message does nothing and calls neither callback, while a position
     * outside the list makes get throw. The flag is set on the list's own object before the update
     * is sent, so the local copy stays archived whatever the update returns.
     */
    fun archiveMessageAtIndex(position: Int, successCallback: () -> Unit, failureCallback: (Throwable?) -> Unit) {
        val message = list?.get(position)
        if (message != null) {
            message.isArchived = 1
            archiveMessage(message, { successCallback() }, failureCallback)
        }
    }

    fun onActivityResult(
        context: Context,
        requestCode: Int, resultCode: Int,
        data: Intent?,
        waitCallback: () -> Unit,
        progressCallback: (Int) -> Unit,
        successCallback: () -> Unit,
        failureCallback: (Throwable?) -> Unit
    ) {

        // Both checks run on every result; each one does nothing unless the request code is one of
        // its own two and the result is RESULT_OK.
        checkForVideoResult(
            context,
            requestCode,
            resultCode,
            data,
            waitCallback,
            progressCallback,
            successCallback,
            failureCallback
        )
        checkForPhotoResult(
            context,
            requestCode,
            resultCode,
            data,
            progressCallback,
            waitCallback,
            successCallback,
            failureCallback
        )
    }

    private fun checkForVideoResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        waitCallback: () -> Unit,
        progressCallback: (Int) -> Unit,
        successCallback: () -> Unit,
        failureCallback: (Throwable?) -> Unit
    ) {
        if (requestCode == FikiRouter.VideoRequest || requestCode == FikiRouter.VideoGalleryRequest) {
            if (resultCode == Activity.RESULT_OK) {
                // A recorder that was given videoUri may return no data; the recording is then
                // read from that file.
                val selectedUri = data?.data ?: Uri.fromFile(File(videoUri.path)).takeIf { requestCode == FikiRouter.VideoRequest }

                // waitCallback runs before the upload starts; for a VideoGalleryRequest with no
                // data, selectedUri is null and is still passed to uploadAndAdd.
                waitCallback()
                videoModelInteractor.uploadAndAdd(context,
                    selectedUri,
                    progressCallback,
                    { media ->
                        if (media != null && media.mediaUrl != null) {
                            media.fileName?.let { fileName ->
                                // 3 is the video message type
                                addMessage(
                                    fileName,
                                    FikiMessage.Video,
                                    successCallback,
                                    failureCallback
                                )
                            }
                        }
                    },
                    failureCallback
                )
            }
        }
    }

    private fun checkForPhotoResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        progressCallback: (Int) -> Unit,
        waitCallback: () -> Unit,
        successCallback: () -> Unit,
        failureCallback: (Throwable?) -> Unit
    ) {
        // Parameter order puts progressCallback before waitCallback, the reverse of
        // checkForVideoResult, and onActivityResult passes them in this order.
        if (requestCode == FikiRouter.PhotoRequest || requestCode == FikiRouter.PhotoGalleryRequest) {
            if (resultCode == Activity.RESULT_OK) {
                waitCallback()
                val contentResolver = context.contentResolver
                // The whole result Intent, which may be null, goes to the photo interactor
                // together with the content resolver; the same media checks as for video then
                // decide whether an Image message is sent.
                photosModelInteractor.uploadAndAdd(contentResolver, data, progressCallback, { media ->
                    if (media != null && media.mediaUrl != null) {
                        media.fileName?.let { fileName ->
                            // 2 is the image message type
                            addMessage(
                                fileName,
                                FikiMessage.Image,
                                successCallback,
                                failureCallback
                            )
                        }
                    }
                }, failureCallback)
            }
        }
    }
}
