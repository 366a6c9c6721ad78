/*
 * Uploads a video picked by URI and registers it as the user's video media, and keeps the shared
 * data store in step when that media is set or deleted. uploadAndAdd resolves the file, wraps the
 * caller's callbacks with analytics and checks the size limit. It then hands the file to one
 * upload path chosen by the adapter's upload method: a raw data post, a multipart upload, a
 * delayed chunked send, or FTP followed by addVideo. deleteVideo and setVideoUserMedia update
 * fikiDataStore's videoUserMedia, profile media and userMedia list together.
 */
package com.talvanix.fiki.interaction

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.api.FikiApiConfig
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.api.model.FikiVideo
import com.talvanix.fiki.common.Base64Util
import com.talvanix.fiki.common.ConfMediaType
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.common.FikiMediaUploadAnalysis
import com.talvanix.fiki.common.IBase64
import com.talvanix.fiki.common.MediaCompression
import com.talvanix.fiki.common.PathFinder
import com.google.gson.Gson
import java.io.DataInputStream
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoModelInteractor(compressor: MediaCompression,
                           private val analytics: FikiMediaUploadAnalysis,
                           fikiAdapter: FikiAdaptation,
                           logAdapter: LogAdaptation,
                           fikiDataStore: FikiDataStore,
                           private val coroutineScope: CoroutineScope,
                           pathFinder: PathFinder,
                           gson: Gson,
                           base64Util: IBase64 = Base64Util()): FikiUploadInteractor(compressor, fikiAdapter, logAdapter, pathFinder, fikiDataStore, gson, base64Util, coroutineScope) {

    /**
     * Read from the data store once, when the interactor is constructed.
     */
    var list: List<FikiUserMedia>? = fikiDataStore.userMedia

    val videoUri: FikiUserMedia?
        get() {
            // Returns the profile media only when its mediaId equals the Video type value; a
            // missing profile, missing profile media or another media type gives null.
            return if (fikiDataStore.userProfile?.profileMedia?.mediaId == ConfMediaType.Video.value) {
                fikiDataStore.userProfile?.profileMedia
            } else {
                null
            }
        }

    /**
     * Runs inside coroutineScope, so the callbacks are called from whatever thread that scope and
     * the upload helpers use; a file that cannot be resolved fails at once without any analytics
     * event.
     */
    fun uploadAndAdd(context: Context, uri: Uri?, progressCallback: (Int) -> Unit, successCallback: (FikiUserMedia) -> Unit, failureCallback: (Throwable) -> Unit) {
        coroutineScope.async {
            val file = getFile(context, uri)
            if (file == null) {
                failureCallback(Throwable(message = "Encountered a problem obtaining the file to upload."))
            } else {
                // Both wrappers log the file extension and its size as bytes / 1024 / 1000 before
                // forwarding; for example, 5,120,000 bytes is logged as 5.0.
                val trackedSuccessCallback: (FikiUserMedia) -> Unit = {media ->
                    analytics.trackVideoUploadSuccessful(filename = file.extension, size = file.length() / 1024.0 / 1000.0)
                    successCallback(media)
                }
                val trackedFailureCallback: (Throwable) -> Unit = {t ->
                    analytics.trackVideoUploadFailure(filename = file.extension, size = file.length() / 1024.0 / 1000.0)
                    failureCallback(t)
                }
                // The details event is sent before the size check, so files that are rejected are
                // logged too.
                analytics.trackVideoUploadDetails(filename = file.extension, size = file.length() / 1024.0 / 1000.0)
                // Integer division truncates: 20,479,999 bytes gives 19 and is accepted, while
                // 20,480,000 bytes gives 20 and is rejected.
                val sizeMB = file.length() / 1024 / 1000
                if (sizeMB < 20) {
                    // Only one upload path runs; an upload method not listed here starts nothing
                    // and calls no callback.
                    when(fikiAdapter.uploadMethodType){
                        FikiApiConfig.UploadMethodType.PostHttpAsData -> {
                            sendVideoViaRestApiPost(inputStream = DataInputStream(FileInputStream(file)), mediaId = ConfMediaType.Video.value, mediaSourceId = 1, source = null, successCallback = trackedSuccessCallback, failureCallback = trackedFailureCallback)
                        }
                        FikiApiConfig.UploadMethodType.PostHttpInMultiPartFile -> {
                            // With a null uri this branch starts no upload and calls no callback.
                            uri?.let {
                                // The inline success lambda does the same work as
                                // trackedSuccessCallback.
                                uploadMedia(context = context, currentUrl = uri, file = file, mediaId = ConfMediaType.Video.value, mediaSourceId = 1, source = null, fileExtension = file.extension, progressCallback = progressCallback, successCallback = { media ->
                                    analytics.trackVideoUploadSuccessful(filename = file.extension, size = file.length() / 1024.0 / 1000.0)
                                    successCallback(media)
                                }, failureCallback = trackedFailureCallback)
                            }
                        }
                        FikiApiConfig.UploadMethodType.PostHttpInChunks -> {
                            // Handler() binds to the Looper of the calling thread; the chunked
                            // send is posted to it 1000 ms later.
                            Handler().postDelayed({
                                sendFileInChunks(inputStream = FileInputStream(file), mediaId = ConfMediaType.Video.value, mediaSourceId = 1, source = null, fileExtension = file.extension, progressCallback = progressCallback, successCallback = trackedSuccessCallback, failureCallback = trackedFailureCallback)
                            }, 1000) // 1 second delay  (takes millis)
                        }
                        FikiApiConfig.UploadMethodType.FTP -> {
                            // The FTP success result is not used; on success the video is
                            // registered through addVideo with the file's base name and extension,
                            // and the caller is notified only when that call completes.
                            sendFileViaFTP(file = file, progressCallback = progressCallback, successCallback = { addVideo(fileName = file.nameWithoutExtension, fileExtension = file.extension, successCallback = trackedSuccessCallback, failureCallback = trackedFailureCallback) }, failureCallback = trackedFailureCallback)
                        }
                        else -> {}
                    }
                    // Ends the coroutine so that the size-limit failure below runs only for files
                    // at or above the limit.
                    return@async
                }
                trackedFailureCallback(Throwable(message = "The size of the video is limited to 20MB."))
            }
        }
    }

    /**
     * Registers an uploaded file with the server and turns the reply into a FikiUserMedia for the
     * caller.
     */
    private fun addVideo(fileName: String, fileExtension: String, successCallback: (FikiUserMedia) -> Unit, failureCallback: (Throwable) -> Unit){
        val callback = object : Callback<FikiVideo> {

            override fun onResponse(call: Call<FikiVideo>, response: Response<FikiVideo>) {
                // A successful response with an empty body still reports success, with identifier,
                // user, URL and extension left null.
                if (response.isSuccessful) {
                    val addedVideoResponse = response.body()
                    val fikiUserMedia = FikiUserMedia()
                    fikiUserMedia.userMediaId = addedVideoResponse?.identifier
                    fikiUserMedia.userId = addedVideoResponse?.userId
                    fikiUserMedia.mediaId = ConfMediaType.Video.value
                    // mediaSourceId 1 matches the value passed by every upload path in
                    // uploadAndAdd.
                    fikiUserMedia.mediaSourceId = 1
                    fikiUserMedia.mediaUrl = addedVideoResponse?.file
                    fikiUserMedia.fileExtension = addedVideoResponse?.fileExtension
                    successCallback(fikiUserMedia)
                } else {
                    // The error body is parsed as a JSON object; without "error_description" the
                    // status message is reported.
                    val jObjError = try { JSONObject(response.errorBody()?.string()) } catch (e: Exception) { JSONObject() }
                    failureCallback(Throwable(jObjError.optString("error_description", response.message())))
                }
            }

            // Transport errors, such as no network or a parse failure, are passed to the caller
            // unchanged.
            override fun onFailure(call: Call<FikiVideo>, t: Throwable) {
                failureCallback(t)
            }
        }
        // The request starts here, and the callback above runs when it completes.
        fikiAdapter.addVideo(fileName = fileName, fileExtension = fileExtension, callback = callback)
    }

    fun deleteVideo(fikiUserMedia: FikiUserMedia, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        // When userMediaId is null nothing is sent and neither callback runs.
        fikiUserMedia.userMediaId?.let{
            // Deletion uses the video media id; once the token callback runs, the local store is cleared.
            fikiAdapter.deleteUpload(mediaId = ConfMediaType.Video.value, userMediaId = it, callback = getAccessTokenRevokedResponseCallback(postResponse = {
                fikiDataStore.videoUserMedia = null
                fikiDataStore.userProfile?.userMedia?.remove(fikiUserMedia)
            }, successCallback = successCallback, failureCallback = failureCallback))
        }
    }

    /**
     * Passing null clears the profile media but leaves the userMedia list untouched. The upload
     * callbacks may already have added the media to that list.
     */
    fun setVideoUserMedia(fikiUserMedia: FikiUserMedia?) {
        fikiDataStore.userProfile?.profileMedia = fikiUserMedia
        fikiDataStore.videoUserMedia = fikiUserMedia
        // contains uses equals, so an equal media object is not added twice; when the profile or
        // its list is null, nothing is added.
        if (fikiUserMedia != null && fikiDataStore.userProfile?.userMedia?.contains(fikiUserMedia) != true) {
            fikiDataStore.userProfile?.userMedia?.add(fikiUserMedia)
        }
    }
}
