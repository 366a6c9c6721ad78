/*
 * Moves user photos between the device, Facebook, Instagram and the app's backend, and keeps the
 * stored profile's media list in step with uploads and deletions. Every image goes through
 * uploadData, which turns a bitmap into JPEG bytes and checks their size. It then either streams
 * the bytes in chunks or sends them as a base64 data URI, depending on the adapter's upload method
 * type and legacy flag. Upload callbacks turn the server reply into a FikiUserMedia and append it
 * to fikiDataStore.userProfile.userMedia. Facebook browsing keeps the last page in apiResponse, so
 * a search starts with startSearch = true and later calls page forward from that cursor.
 */
package com.talvanix.fiki.interaction

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import com.talvanix.fiki.R
import com.talvanix.fiki.adapter.FacebookAdapter
import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.InstagramAdapter
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.api.FikiApiConfig
import com.talvanix.fiki.api.model.FikiPhoto
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.common.Base64Util
import com.talvanix.fiki.common.ConfMediaType
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.common.FikiMediaUploadAnalysis
import com.talvanix.fiki.common.IBase64
import com.talvanix.fiki.common.MediaCompression
import com.talvanix.fiki.common.PathFinder
import com.talvanix.fiki.entities.FacebookImagesApiResponse
import com.talvanix.fiki.entities.FacebookPhotosDataInfo
import com.talvanix.fiki.extensions.toInt
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhotosModelInteractor(compressor: MediaCompression,
                            internal val analytics: FikiMediaUploadAnalysis,
                            fikiAdapter: FikiAdaptation,
                            private val facebookAdapter: FacebookAdapter,
                            private val instagramAdapter: InstagramAdapter,
                            logAdapter: LogAdaptation,
                            gson: Gson,
                            private val coroutineScope: CoroutineScope,
                            fikiDataStore: FikiDataStore,
                            pathFinder: PathFinder,
                            base64Util: IBase64 = Base64Util())
    : FikiUploadInteractor(compressor, fikiAdapter, logAdapter, pathFinder, fikiDataStore, gson, base64Util, coroutineScope) {

    /**
     * Both flags read the adapter's state on each access, so they reflect a login that finishes
     * after this interactor was built.
     */
    val isAuthenticatedViaFacebook get() = facebookAdapter.isAuthenticated
    val isAuthenticatedViaInstagram get() = instagramAdapter.isAuthenticated
    /**
     * Set once from the data store when the interactor is built; nothing in this class assigns it
     * again.
     */
    var list = fikiDataStore.userMedia
    // Page size for user media requests
    private val total = 25L
    /**
     * Last Facebook page received; its paging cursor is where the next request starts, and a page
     * with no photos stops further requests.
     */
    private var apiResponse: FacebookImagesApiResponse? = null

    /**
     * Takes the result of a camera or gallery intent, gets a bitmap from it and uploads it with
     * media source 1 and no source address.
     */
    fun uploadAndAdd(cr: ContentResolver,
                     data: Intent?,
                     progressCallback: (percent: Int) -> Unit,
                     successCallback: (item: FikiUserMedia?) -> Unit,
                     failureCallback: (error: Throwable) -> Unit) {
        // If neither a "data" extra bitmap nor a content URI is present, picture stays null and no
        // callback is ever invoked.
        var picture: Bitmap? = null
        data?.extras?.let {
            picture = it.get("data") as? Bitmap
        }

        // This runs after the extras check, so when an intent carries both, the bitmap loaded from
        // the URI replaces the thumbnail.
        data?.data?.let {
            picture = MediaStore.Images.Media.getBitmap(cr, it)
        }

        picture?.let {
            uploadData(it,
                    1,
                    null,
                    progressCallback = progressCallback,
                    successCallback = { successCallback(it) },
                    failureCallback = failureCallback)
        }
    }

    /**
     * Only the Instagram adapter receives activity results here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        instagramAdapter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The adapter gets three handlers: success, a failure that is passed through, and a third that
     * is reported as a failure with the localized login error text.
     */
    fun loginViaFacebook(activity: Activity, loginSuccessfulCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        facebookAdapter.login(activity,
                { loginSuccessfulCallback() },
                failureCallback,
                { failureCallback(Throwable(activity.getString(R.string.error_login))) })
    }

    fun loginViaInstagram(activity: Activity, successCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        instagramAdapter.login(activity, successCallback, failureCallback)
    }

    /**
     * Appends each fetched page to facebookImages without clearing it, so the caller owns the list
     * and must empty it when it starts a new search.
     */
    fun retrieveImagesFromFacebook(startSearch: Boolean = false,
                                   onlineImages: List<FikiUserMedia>,
                                   facebookImages: MutableList<FacebookPhotosDataInfo>,
                                   successCallback: () -> Unit,
                                   failureCallback: (error: String) -> Unit) {
        // Dropping the stored page makes the cursor below null, so the adapter is asked for the
        // first page again.
        if (startSearch) apiResponse = null
        // Stop paging once the previous page came back empty
        if (apiResponse != null && apiResponse?.photos?.data?.size!! <= 0) return
        val after = apiResponse?.photos?.paging?.cursors?.after
        facebookAdapter.retrieveImages(
                after,
                { response ->
                    apiResponse = response
                    // Selection is recomputed for every incoming photo, so a photo shows as
                    // selected exactly when it has already been uploaded.
                    response.photos?.data?.forEach { photo ->
                        setSelectedIfNeeded(onlineImages, photo)
                        facebookImages.add(photo)
                    }

                    successCallback()
                },
                failureCallback)
    }

    /**
     * A photo counts as uploaded when some online media item's source equals the photo's picture
     * address; addPhotoFromFacebook stores that same address as the source.
     */
    private fun setSelectedIfNeeded(onlineImages: List<FikiUserMedia>, photo: FacebookPhotosDataInfo) {
        photo.selected = false

        for (p in onlineImages) {
            if (!p.source.equals(photo.picture)) continue
            photo.selected = true
            break
        }
    }

    fun retrieveImagesFromInstagram(successCallback: () -> Unit, failureCallback: (error: String) -> Unit) {
        instagramAdapter.retrieveImages(successCallback, failureCallback)
    }

    fun retrieveImagesFromFiki(userId: Long?,
                               userMedia: MutableList<FikiUserMedia>,
                               first: Int?,
                               successCallback: (items: List<FikiUserMedia>) -> Unit,
                               failureCallback: (error: Throwable) -> Unit) {
        // Asks for a page of at most 25 items (total) starting at first.
        fikiAdapter.getUserMedia(userId, first, total, getUserMediaCallback(first, userMedia, successCallback, failureCallback))
    }

    /**
     * Adapts the Retrofit callback to the lambda callbacks; successful and error HTTP replies both
     * go to postGetUserMedia.
     */
    private fun getUserMediaCallback(first: Int? = null,
                                     userMedia: MutableList<FikiUserMedia>,
                                     successCallback: (items: List<FikiUserMedia>) -> Unit,
                                     failureCallback: (error: Throwable) -> Unit): Callback<JsonElement> = object : Callback<JsonElement> {
        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            postGetUserMedia(first, userMedia, response, successCallback, failureCallback)
        }

        override fun onFailure(call: Call<JsonElement>, t: Throwable) {
            t.printStackTrace()
            t.message?.let {
                logAdapter.w(it)
            }
            // The caller gets a generic "no results" message; the original error text only reaches
            // the warning log.
            failureCallback(Throwable("There were no results returned."))
        }
    }


    /**
     * Merges one page of user media into the caller's list and reports the whole accumulated list.
     */
    private fun postGetUserMedia(first: Int?,
                                 userMedia: MutableList<FikiUserMedia>,
                                 response: Response<JsonElement>,
                                 successCallback: (items: List<FikiUserMedia>) -> Unit,
                                 failureCallback: (error: Throwable) -> Unit) {
        // A request from offset 0 replaces the list. This happens before the reply is checked, so
        // a failed first page still leaves it empty. A null first neither clears nor replaces.
        if (first == 0) userMedia.clear()

        when {
            response.isSuccessful -> {
                response.body()?.let {
                    try {
                        // The body is read first as a JSON array. If that throws, it is read as a
                        // single object, and if that fails too, nothing is added.
                        val listType = object : TypeToken<List<FikiUserMedia>>() {}.type
                        val data: List<FikiUserMedia> = gson.fromJson(it, listType)
                        userMedia.addAll(data)
                    } catch (e: Exception) {
                        // The response may hold a single item instead of a list
                        try {
                            val media: FikiUserMedia = gson.fromJson(it, FikiUserMedia::class.java)
                            userMedia.add(media)
                        } catch (e: Exception) {
                        }
                    }
                }
                // Success depends on the accumulated list, not on this page. For example, with 25
                // items already held from first = 0, an empty page at first = 25 still reports
                // success with those 25.
                if (userMedia.isNotEmpty()) {
                    // The caller receives the same mutable list it passed in, not a copy.
                    successCallback(userMedia)
                } else {
                    failureCallback(Throwable("There were no results returned."))
                }
            }
            else -> {
                logAdapter.w("failed: Code: ${response.code()} Message: ${response.message()}")
                // Non-2xx replies report the HTTP status message as the error.
                failureCallback(Throwable(response.message()))
            }
        }
    }

    /**
     * Downloads a Facebook photo and uploads it with the picture address as its source, so later
     * listings mark it as selected.
     */
    fun addPhotoFromFacebook(model: FacebookPhotosDataInfo,
                             progressCallback: (percent: Int) -> Unit,
                             successCallback: (item: FikiUserMedia?) -> Unit,
                             failureCallback: (error: Throwable) -> Unit) {
        // The extension is taken only from a ".jpg?" or ".png?" marker, so it needs a query string
        // after it. For example, "a.png?x=1" gives png, while "a.png" falls back to jpg.
        val extension = when {
            model.picture?.contains(".jpg?") == true -> "jpg"
            model.picture?.contains(".png?") == true -> "png"
            else -> "jpg"
        }

        // The bitmap is re-encoded as JPEG inside uploadData whatever extension was detected. The
        // model is marked selected only after the upload succeeds.
        fikiAdapter.downloadImage(model.picture,
                { bitmap ->
                    uploadData(bitmap,
                            1,
                            model.picture,
                            extension,
                            progressCallback = progressCallback,
                            successCallback = {
                                model.selected = true
                                successCallback(it)
                            },
                            failureCallback = failureCallback)
                },
                failureCallback)
    }

    /**
     * Handles the newer upload reply. A non-null media item is appended to the stored profile's
     * media list, which is created first if it was null.
     */
    private fun getUploadCallback(successCallback: (item: FikiUserMedia?) -> Unit,
                                  failureCallback: (error: Throwable) -> Unit) = object : Callback<FikiUserMedia> {
        override fun onResponse(call: Call<FikiUserMedia>, response: Response<FikiUserMedia>) {
            parseResponse(response, { media ->
                media?.let {
                    // When userProfile itself is null, nothing is stored, but successCallback
                    // still runs with the media.
                    if (fikiDataStore.userProfile?.userMedia == null) {
                        fikiDataStore.userProfile?.userMedia = arrayListOf()
                    }

                    fikiDataStore.userProfile?.userMedia?.add(it)
                }

                // Runs even when parseResponse supplies a null media item, so callers must accept
                // null on success.
                successCallback(media)
            }, failureCallback = failureCallback)
        }

        override fun onFailure(call: Call<FikiUserMedia>, t: Throwable) {
            t.printStackTrace()

            failureCallback(t)
        }
    }

    /**
     * Handles the legacy upload reply, whose FikiPhoto is turned into a FikiUserMedia before it is
     * stored and reported.
     */
    private fun getUploadCallbackForLegacy(successCallback: (item: FikiUserMedia?) -> Unit,
                                           failureCallback: (error: Throwable) -> Unit) = object : Callback<FikiPhoto> {
        override fun onResponse(call: Call<FikiPhoto>, response: Response<FikiPhoto>) {
            parseResponse(response, { photo ->
                photo?.let {
                    FikiUserMedia().apply {
                        userMediaId = it.identifier
                        userId = it.userId
                        // The legacy photoId becomes the source, and the media source is fixed at
                        // 1 whatever was sent.
                        source = it.photoId
                        mediaId = ConfMediaType.Image.value
                        mediaSourceId = 1
                        mediaUrl = it.file
                        fileExtension = it.fileExtension
                    }.let { media ->
                        if (fikiDataStore.userProfile?.userMedia == null) {
                            fikiDataStore.userProfile?.userMedia = arrayListOf()
                        }

                        fikiDataStore.userProfile?.userMedia?.add(media)
                        successCallback(media)
                    }
                } ?: failureCallback(Throwable("No media was returned."))
            }, failureCallback = failureCallback)
        }

        override fun onFailure(call: Call<FikiPhoto>, t: Throwable) {
            t.printStackTrace()

            failureCallback(t)
        }
    }

    /**
     * Removes the backend copy of a Facebook photo if one was uploaded, then clears the photo's
     * selection.
     */
    fun deleteFacebookImage(onlineImages: MutableList<FikiUserMedia>,
                            model: FacebookPhotosDataInfo,
                            successCallback: () -> Unit,
                            failureCallback: (error: Throwable) -> Unit) {
        loop@ for (item in onlineImages) {
            // Matching uses the same source-equals-picture rule as setSelectedIfNeeded.
            if (!item.source.equals(model.picture)) continue@loop
            // Only the first matching item is deleted, and the return stops the loop. The model is
            // unselected only inside the success lambda, so a failed delete leaves it selected.
            deleteOnlineImage(onlineImages,
                    item,
                    {
                        model.selected = false
                        successCallback()
                    },
                    failureCallback)
            return
        }
        // With no uploaded copy there is nothing to delete remotely, so the photo is unselected
        // and success is reported at once.
        model.selected = false
        successCallback()
    }

    /**
     * Downloads the image at the given address and reports success with null; the downloaded
     * bitmap is not passed on.
     */
    fun addInstagramImage(model: String,
                          successCallback: (userMedia: FikiUserMedia?) -> Unit,
                          failureCallback: (error: Throwable) -> Unit) {
        fikiAdapter.downloadImage(model,
                { successCallback(null) },
                failureCallback)
    }

    fun deleteInstagramImage(onlineImages: List<String>,
                             model: String,
                             successCallback: () -> Unit,
                             failureCallback: (error: Throwable) -> Unit) {

    }

    /**
     * When the item has no userMediaId, no request is made and neither callback runs.
     */
    fun deleteOnlineImage(onlineImages: MutableList<FikiUserMedia>,
                          model: FikiUserMedia,
                          successCallback: () -> Unit,
                          failureCallback: (error: Throwable) -> Unit) {
        model.userMediaId?.let {
            // The removal of the item from onlineImages is passed as the shared response helper's
            // first argument, alongside the success and failure callbacks.
            fikiAdapter.deleteUpload(ConfMediaType.Image.value, it, getAccessTokenRevokedResponseCallback({ onlineImages.remove(model) }, successCallback, failureCallback))
        }
    }

    /**
     * Deletes by explicit ids with an empty first action, so no local list is changed here.
     */
    fun deleteUserMedia(userMediaId: Long,
                        mediaId: Int,
                        successCallback: () -> Unit,
                        failureCallback: (error: Throwable) -> Unit) {
        fikiAdapter.deleteUpload(mediaId, userMediaId, getAccessTokenRevokedResponseCallback({ }, successCallback, failureCallback))
    }

    /**
     * Runs inside coroutineScope, so every callback fires from that coroutine on whatever
     * dispatcher the injected scope uses. The returned Deferred is not kept.
     */
    internal fun uploadData(picture: Bitmap,
                            mediaSourceId: Int,
                            source: String?,
                            fileExtension: String = "jpg",
                            progressCallback: (percent: Int) -> Unit,
                            successCallback: (item: FikiUserMedia?) -> Unit,
                            failureCallback: (error: Throwable) -> Unit) {
        coroutineScope.async {
            val bytes = ByteArrayOutputStream()
            // Encodes at full quality as JPEG every time. fileExtension is forwarded only to the
            // chunked upload, while the data-URI uploads send jpg.
            picture.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            val imageBytes = bytes.toByteArray()

            // Wrapping the callbacks means each outcome is recorded in analytics before the caller
            // hears of it. The size figure is bytes / 1024 / 1000, so 512,000 bytes is recorded as
            // 0.5.
            val trackedSuccessCallback = { media: FikiUserMedia? ->
                analytics.trackImageUploadSuccessful("JPEG", imageBytes.size / 1024.0 / 1000.0)
                successCallback(media)
            }

            val trackedFailureCallback = { t: Throwable ->
                analytics.trackImageUploadFailure("JPEG", imageBytes.size / 1024.0 / 1000.0)
                failureCallback(t)
            }

            analytics.trackImageUploadDetails("JPEG", imageBytes.size / 1024.0 / 1000.0)
            // Integer division truncates at each step. 20,479,999 bytes gives 19999 and then 19,
            // which is accepted, while 20,480,000 bytes gives 20000 and then 20, which is
            // rejected.
            if (imageBytes.size / 1024 / 1000 < 20) {
                when (fikiAdapter.uploadMethodType) {
                    FikiApiConfig.UploadMethodType.PostHttpInChunks -> {
                        // Chunked uploads always use media source 1 and no source address,
                        // whatever the caller passed in.
                        sendFileInChunks(ByteArrayInputStream(imageBytes),
                                ConfMediaType.Image.value,
                                1,
                                null,
                                fileExtension,
                                progressCallback,
                                { trackedSuccessCallback(it) },
                                trackedFailureCallback)
                    }
                    // Both of these method types send the same base64 data-URI string.
                    FikiApiConfig.UploadMethodType.PostHttpAsData,
                    FikiApiConfig.UploadMethodType.PostHttpInMultiPartFile -> {
                        val encodeImage = "data:image/jpg;base64," + base64Util.encode(imageBytes)

                        // A useLegacy value of exactly 1 selects the FikiPhoto endpoint, whose
                        // reply is converted by getUploadCallbackForLegacy; any other value uses
                        // uploadv2.
                        if (fikiAdapter.useLegacy == 1) {
                            addPhoto({ trackedSuccessCallback(it) },
                                    { trackedFailureCallback(it) },
                                    mediaSourceId,
                                    source,
                                    encodeImage)
                        } else {
                            addPhotoToUserMedia({ trackedSuccessCallback(it) },
                                    { trackedFailureCallback(it) },
                                    mediaSourceId,
                                    source,
                                    encodeImage)
                        }
                    }
                    else -> {}
                }
            } else {
                trackedFailureCallback(Throwable("The size of images is limited to 20MB."))
            }
        }
    }

    private fun addPhoto(successCallback: (item: FikiUserMedia?) -> Unit,
                         failureCallback: (error: Throwable) -> Unit,
                         mediaSourceId: Int,
                         source: String?,
                         encodeImage: String) {
        // The file name is the current time in milliseconds and the extension is always jpg.
        fikiAdapter.uploadPhoto(mediaSourceId,
                source,
                System.currentTimeMillis().toString(),
                "jpg",
                encodeImage,
                getUploadCallbackForLegacy(successCallback, failureCallback))
    }

    internal fun addPhotoToUserMedia(successCallback: (item: FikiUserMedia?) -> Unit,
                                     failureCallback: (error: Throwable) -> Unit,
                                     mediaSourceId: Int,
                                     source: String?,
                                     encodeImage: String?) {
        // Sends the image as a data URI through uploadv2; the reply is handled by
        // getUploadCallback, which stores the new media in the profile.
        fikiAdapter.uploadv2(ConfMediaType.Image.value,
                mediaSourceId,
                source,
                null,
                null,
                null,
                null,
                null,
                encodeImage,
                getUploadCallback(successCallback, failureCallback))
    }

    /**
     * The first argument to the response helper updates the stored profile's media.
     */
    fun setDefaultProfileMedia(userMediaId: Long, successCallback: () -> Unit, failureCallback: (error: Throwable) -> Unit) {
        fikiAdapter
                .setDefaultProfileMedia(userMediaId,
                        getAccessTokenRevokedResponseCallback(
                                {
                                    // Each stored item's isProfileImage is set from whether its id
                                    // equals userMediaId, converted by toInt, so the match is
                                    // flagged and every other item is reset.
                                    fikiDataStore.userProfile?.userMedia?.forEach { media ->
                                        media.isProfileImage = (media.userMediaId == userMediaId).toInt()
                                    }
                                },
                                successCallback,
                                failureCallback))
    }

    /**
     * Registers a photo by file name and extension. Unlike the upload callbacks, it builds the
     * FikiUserMedia itself and does not add it to the data store.
     */
    private fun addPhoto(mediaSourceId: Int, fileName: String, fileExtension: String, success: (item: FikiUserMedia) -> Unit, failure: (error: Throwable) -> Unit) {
        val callback = object : Callback<FikiPhoto> {
            override fun onFailure(call: Call<FikiPhoto>, t: Throwable) {
                failure(t)
            }

            override fun onResponse(call: Call<FikiPhoto>, response: Response<FikiPhoto>) {
                when {
                    response.isSuccessful -> {
                        // A successful reply with an empty body still reaches success, with every
                        // copied field null.
                        val photo = response.body()

                        FikiUserMedia().apply {
                            userMediaId = photo?.identifier
                            userId = photo?.userId
                            mediaId = ConfMediaType.Image.value
                            // The media source echoes the caller's argument, unlike the legacy
                            // callback, which fixes it at 1.
                            this.mediaSourceId = mediaSourceId
                            mediaUrl = photo?.file
                            this.fileExtension = photo?.fileExtension
                        }.also { success(it) }
                    }
                    else -> {
                        // A failed response's error body is parsed as JSON, and its
                        // "error_description" field, or else the status message, becomes the
                        // failure message.
                        val errorJson = try { JSONObject(response.errorBody()?.string()) } catch (e: Exception) { JSONObject() }
                        // optString falls back to the status message when the key is absent. An
                        // unreadable body leaves an empty JSONObject, which takes the same
                        // fallback.
                        val error = Throwable(errorJson.optString("error_description", response.message()))
                        failure(error)
                    }
                }
            }
        }

        // The Retrofit callback built above decides between success and failure.
        fikiAdapter.addPhoto(mediaSourceId,
                null,
                fileName,
                fileExtension,
                null,
                callback)
    }
}
