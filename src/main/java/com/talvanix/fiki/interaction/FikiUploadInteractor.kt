/*
 * Uploads user media files to the server through four transports: multipart REST requests, a raw
 * socket stream paired with a REST call, FTP, and base64 chunks sent one request at a time. The
 * socket path first asks the server for a port, then starts the multipart upload and, 100 ms
 * later, streams the same file over a socket to that port. The chunked path first creates a media
 * record and then sends 4096-byte base64 parts one after another. Successful REST results are
 * appended to fikiDataStore.userProfile.userMedia before successCallback runs. The legacy flag on
 * fikiAdapter decides which endpoints are called and which response models are parsed.
 */
package com.talvanix.fiki.interaction

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import com.talvanix.fiki.adapter.FikiAdaptation
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.api.FikiApiConfig
import com.talvanix.fiki.api.model.FikiAvailablePort
import com.talvanix.fiki.api.model.FikiPhoto
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.api.model.FikiVideo
import com.talvanix.fiki.common.Base64Util
import com.talvanix.fiki.common.ConfMediaType
import com.talvanix.fiki.common.CountingRequestBody
import com.talvanix.fiki.common.FikiDataStore
import com.talvanix.fiki.common.IBase64
import com.talvanix.fiki.common.MediaCompression
import com.talvanix.fiki.common.PathFinder
import com.talvanix.fiki.extensions.toBoolean
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.URISyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The shared adapters, data store and Gson instance are used by every upload path.
 * isUploadProgressEnabled only changes the FTP path, and coroutineScope only runs FTP transfers.
 */
open class FikiUploadInteractor(private val compressor: MediaCompression,
                           internal val fikiAdapter: FikiAdaptation,
                           internal val logAdapter: LogAdaptation,
                           private val pathFinder: PathFinder,
                           internal val fikiDataStore: FikiDataStore,
                           internal val gson: Gson,
                           protected val base64Util: IBase64 = Base64Util(),
                           private val coroutineScope: CoroutineScope,
                           private val isUploadProgressEnabled: Boolean = true): FikiInteractor() {

    /**
     * Replaced on every sendFileViaSockets call, so it only refers to the most recently started
     * socket transfer.
     */
    private lateinit var thread: Thread

    /**
     * Returns null when uri is null or when pathFinder yields no path; otherwise it wraps the
     * resolved path in a File without checking that it exists.
     */
    @Throws(URISyntaxException::class)
    fun getFile(context: Context, uri: Uri?): File? {
        val path = uri?.let { pathFinder.getPath(context, it) }
        path?.let {
            return File(it)
        }

        return null
    }

    /**
     * True only when the adapter targets the DevelopLocal environment.
     */
    protected fun canSendVideoViaRestApiPost() : Boolean {
        return fikiAdapter.environmentType == FikiApiConfig.EnvironmentType.DevelopLocal
    }

    /**
     * Entry point of the port-plus-socket upload; no work starts until the port request answers,
     * and all callbacks are passed on unchanged to onAvailablePortReceived.
     */
    open fun uploadAndAddViaAvailablePortAndSocket(context: Context,
                                              uri: Uri,
                                              file: File,
                                              mediaId: Int,
                                              mediaSourceId: Int,
                                              source: String?,
                                              progressCallback: (Int) -> Unit,
                                              successCallback: (FikiUserMedia) -> Unit,
                                              failureCallback: (Throwable) -> Unit) {
        requestAvailablePort({ portId ->
            onAvailablePortReceived(context, uri, file, mediaId, mediaSourceId, source, portId, progressCallback, successCallback, failureCallback)
        }, failureCallback)
    }

    /**
     * Turns the port response into a plain port id: a parsed body without a portId becomes a
     * failure with a fixed message, and transport errors are printed and forwarded.
     */
    private fun requestAvailablePort(successCallback: (Int?) -> Unit, failureCallback: (Throwable) -> Unit) {
        fikiAdapter.getAvailablePort(object : Callback<FikiAvailablePort> {
            override fun onResponse(call: Call<FikiAvailablePort>, response: Response<FikiAvailablePort>) {
                parseResponse(response, { port ->
                    port?.portId?.let {
                        successCallback(it)
                    } ?: failureCallback(Throwable("No port available for upload request."))
                }, failureCallback)
            }

            override fun onFailure(call: Call<FikiAvailablePort>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        })
    }

    /**
     * Reached only with a non-null port from requestAvailablePort, which routes a missing port to
     * failureCallback; a null portId here starts nothing and invokes no callback.
     */
    private fun onAvailablePortReceived(context: Context,
                                                uri: Uri,
                                                file: File,
                                                mediaId: Int,
                                                mediaSourceId: Int,
                                                source: String?,
                                                portId: Int?,
                                                progressCallback: (Int) -> Unit,
                                                successCallback: (FikiUserMedia) -> Unit,
                                                failureCallback: (Throwable) -> Unit) {
        if (portId != null) {
            // The REST call carries the port id and the file's name and extension, so the server
            // can match it to the socket stream that follows.
            sendFileViaRestApi(context, uri, file, mediaId, mediaSourceId, source, portId, file.nameWithoutExtension, file.extension, progressCallback, successCallback, failureCallback)

            // A no-argument Handler posts to the calling thread's Looper, so this method must run
            // on a thread that has one. The socket transfer starts 100 ms after the REST request
            // is queued, and its outcome never reaches the callbacks, which fire only from the
            // REST response.
            Handler().postDelayed({
                sendFileViaSockets(file, portId, successCallback, failureCallback)
            }, 100)
        }
    }

    /**
     * Builds a multipart body whose progress is counted while OkHttp writes it, then hands it to
     * fikiAdapter.uploadFile. The result is delivered through getUploadCallback, which stores the
     * returned media on the profile.
     */
    protected fun sendFileViaRestApi(context: Context,
                                             currentUrl: Uri,
                                             file: File,
                                             mediaId: Int,
                                             mediaSourceId: Int,
                                             source: String?,
                                             portId: Int?,
                                             fileName: String?,
                                             fileExtension: String?,
                                             progressCallback: (Int) -> Unit,
                                             successCallback: (FikiUserMedia) -> Unit,
                                             failureCallback: (Throwable) -> Unit) {
        // A file Uri, as a recording read from where the camera saved it, has no type from the
        // resolver; its part is then sent without one.
        val requestBody = RequestBody.create(context.contentResolver.getType(currentUrl)?.let { MediaType.parse(it) }, file)
        // The part is named "file" and carries the file's full name; its body is wrapped so
        // progressCallback sees bytes as they are written.
        val filePart = MultipartBody.Part.createFormData("file", file.name, createCountingRequestBody(requestBody, file.length(), progressCallback))

        val uploadCallback = getUploadCallback(successCallback, failureCallback)

        fikiAdapter.uploadFile(mediaId, mediaSourceId, source, 1, portId, fileName, fileExtension, filePart, uploadCallback)
    }

    /**
     * The reported value is bytesWritten as given by CountingRequestBody, not a percentage, unlike
     * the FTP and chunked paths, which report 0–100.
     */
    private fun createCountingRequestBody(requestBody: RequestBody, fileSize: Long, progressCallback: (Int) -> Unit): RequestBody {
        return CountingRequestBody(requestBody, fileSize, object : CountingRequestBody.Listener {
            override fun onRequestProgress(bytesWritten: Int, contentLength: Long) {
                progressCallback(bytesWritten)
            }
        })
    }

    /**
     * Shared Retrofit callback for endpoints that return FikiUserMedia directly; an empty parsed
     * body becomes a "No media was returned." failure.
     */
    private fun getUploadCallback(successCallback: (FikiUserMedia) -> Unit,
                                  failureCallback: (Throwable) -> Unit): Callback<FikiUserMedia> {
        return object : Callback<FikiUserMedia>  {
            override fun onResponse(call: Call<FikiUserMedia>, response: Response<FikiUserMedia>) {
                parseResponse(response, { userMedia ->
                    userMedia?.let {
                        // Creates the list on first use so the add below is not skipped; if
                        // userProfile itself is null, nothing is stored but successCallback still
                        // runs.
                        if (fikiDataStore.userProfile?.userMedia == null)
                            fikiDataStore.userProfile?.userMedia = ArrayList()

                        fikiDataStore.userProfile?.userMedia?.add(userMedia)

                        successCallback(userMedia)
                    } ?: failureCallback(Throwable("No media was returned."))
                }, failureCallback)
            }

            override fun onFailure(call: Call<FikiUserMedia>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        }
    }

    /**
     * Legacy endpoints answer with a FikiVideo, so it is mapped field by field into a
     * FikiUserMedia before being stored and reported, keeping callers on one result type.
     */
    private fun getUploadCallbackForVideo(successCallback: (FikiUserMedia) -> Unit,
                                          failureCallback: (Throwable) -> Unit): Callback<FikiVideo> {
        return object : Callback<FikiVideo> {
            override fun onResponse(call: Call<FikiVideo>, response: Response<FikiVideo>) {
                parseResponse(response, { fikiVideo ->
                    if (fikiVideo != null) {
                        val userMedia = FikiUserMedia()
                        userMedia.userMediaId = fikiVideo.identifier
                        userMedia.userId = fikiVideo.userId
                        // The media type is always Video and the source id is the fixed value 1,
                        // whatever the request used.
                        userMedia.mediaId = ConfMediaType.Video.value
                        userMedia.mediaSourceId = 1
                        userMedia.mediaUrl = fikiVideo.file
                        userMedia.fileExtension = fikiVideo.fileExtension

                        if (fikiDataStore.userProfile?.userMedia == null)
                            fikiDataStore.userProfile?.userMedia = ArrayList()

                        fikiDataStore.userProfile?.userMedia?.add(userMedia)

                        successCallback(userMedia)
                    } else failureCallback(Throwable("No media was returned."))
                }, failureCallback)
            }

            override fun onFailure(call: Call<FikiVideo>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        }
    }

    /**
     * Streams the file on a new background thread. IOExceptions are only printed, and the socket
     * is closed in finally even when connecting or writing fails.
     */
    protected fun sendFileViaSockets(file: File, portId: Int, successCallback: (FikiUserMedia) -> Unit, failureCallback: (Throwable) -> Unit) {
        thread = Thread(Runnable {
            var socket: Socket? = null
            try {
                // Only the part of the configured domain before the first slash is used as the
                // host, so a domain of the form host/path connects to host.
                val host = fikiAdapter.domain.split("/")[0]
                socket = Socket(host, portId)

                val inputStream = DataInputStream(BufferedInputStream(socket.getInputStream()))
                // Closing this stream through use also closes the socket; the finally block then
                // closes it again, and any IOException from that is only printed.
                DataOutputStream(BufferedOutputStream(socket.getOutputStream())).use { outputStream ->
                    outputStream.writeUTF(System.currentTimeMillis().toString())
                    outputStream.writeUTF(file.extension)
                    outputStream.writeLong(file.length())
                    writeFile(file, inputStream, outputStream)
                    logAdapter.i("IP=[" + socket.getInetAddress() + "] port=[" + portId + "] fileName=[" + file.name + "] fileSize=[" + file.length() + "]")
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (socket != null) {
                    try {
                        socket.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        })
        // Starting the thread returns at once, so sendFileViaSockets never blocks the caller.
        thread.start()
    }

    /**
     * Copies the file to outStream in 4096-byte blocks, flushing each block, then blocks until the
     * server answers. Errors are logged and printed but never rethrown, and the file stream is
     * always closed.
     */
    private fun writeFile(file: File, inputStream: DataInputStream, outStream: OutputStream) {
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(file)

            val buf = ByteArray(4096)
            // read returns -1 at end of file; a zero-length file skips the loop and goes straight
            // to waiting for the reply.
            var n = fileInputStream.read(buf, 0, buf.size)
            while (n >= 0) {
                outStream.write(buf, 0, n)
                outStream.flush()
                n = fileInputStream.read(buf, 0, buf.size)
            }

            // The server answers with a single status value once the file has been received
            val response = inputStream.read() and 0xFFFFF
            // The reply value is logged as at least five uppercase hex digits and is otherwise not
            // acted on.
            logAdapter.i("response=[" + String.format("%05X", response) + "]")
        } catch (ex: IndexOutOfBoundsException) {
            ex.message?.let { logAdapter.i(it) }
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.message?.let { logAdapter.i(it) }
            ex.printStackTrace()
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    protected fun sendPhotoViaFTP(bitmap: Bitmap,
                                  progressCallback: (Int) -> Unit,
                                  successCallback: (FikiUserMedia) -> Unit,
                                  failureCallback: (Throwable) -> Unit) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream).apply {
            byteArrayOutputStream.toByteArray()
        }
    }

    /**
     * Runs the FTP transfer inside coroutineScope. Every exception, including a failed login, is
     * caught and reported through failureCallback as a new Throwable that keeps only the message.
     */
    protected fun sendFileViaFTP(file: File,
                                 progressCallback: (Int) -> Unit,
                                 successCallback: () -> Unit,
                                 failureCallback: (Throwable) -> Unit) {
        coroutineScope.async {
            try {
                val con = FTPClient()
                con.connect(fikiAdapter.ftpHostName)
                // Passive mode and binary type are set only after a successful login; a false
                // login result throws IllegalAccessException, which the catch below reports.
                if (con.login(fikiAdapter.ftpUserName, fikiAdapter.ftpPassword)) {
                    con.enterLocalPassiveMode()
                    con.setFileType(FTP.BINARY_FILE_TYPE)
                    // The remote name is the current time in milliseconds plus the local extension
                    // in the server root, for example "/<millis>.mp4", so the local file name is
                    // not sent.
                    val remoteFilePath = "/" + System.currentTimeMillis() + "." + file.extension
                    val input = FileInputStream(file)

                    // With progress enabled, success is reported once the server confirms the
                    // streamed transfer.
                    // Without it, the boolean result of storeFile decides between success and
                    // failure.
                    if (isUploadProgressEnabled) {
                        // Any exception from the streamed transfer, including a failed
                        // completePendingCommand, skips successCallback and reaches the catch
                        // below.
                        sendFileViaFTPWithProgress(con, remoteFilePath, file, input, progressCallback)
                        successCallback()
                    } else
                        sendFileViaFTPWithoutProgress(con, remoteFilePath, input, successCallback, failureCallback)

                    input.close()
                    con.logout()
                    con.disconnect()
                } else {
                    throw IllegalAccessException("Upload failed. Unable to log onto server.")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                failureCallback(Throwable(e.message))
            }
        }
    }

    /**
     * storeFile sends the whole stream in one call; its boolean result alone picks the callback,
     * and IOExceptions go up to sendFileViaFTP's catch.
     */
    @Throws(IOException::class)
    private fun sendFileViaFTPWithoutProgress(con: FTPClient,
                                              remoteFilePath: String,
                                              input: FileInputStream,
                                              successCallback: () -> Unit,
                                              failureCallback: (Throwable) -> Unit) {
        if (con.storeFile(remoteFilePath, input))
            successCallback()
        else
            failureCallback(Throwable("Failed to upload file to server"))
    }

    /**
     * Writes 1024-byte blocks to the data stream from storeFileStream and reports progress as a
     * percentage of file.length() after each block. Closing the stream and then
     * completePendingCommand makes the server confirm the transfer.
     */
    @Throws(IOException::class)
    private fun sendFileViaFTPWithProgress(con: FTPClient,
                                           remoteFilePath: String,
                                           file: File,
                                           input: FileInputStream,
                                           progressCallback: (Int) -> Unit) {
        val outputStream = con.storeFileStream(remoteFilePath)
        val totalBytes = file.length()
        val buffer = ByteArray(1024)
        var bytesRead = input.read(buffer)
        var totalBytesRead = 0
        while (bytesRead != -1) {
            outputStream.write(buffer, 0, bytesRead)
            outputStream.flush()
            totalBytesRead += bytesRead
            // Percent is computed in float and truncated: a 2500-byte file gives 40, then 81, then
            // 100 over three blocks.
            progressCallback((totalBytesRead.toFloat() / totalBytes * 100).toInt())
            bytesRead = input.read(buffer)
        }
        outputStream.close()
        // A false result means the server did not confirm the stored file, so it becomes an
        // IOException for the caller's catch.
        if (!con.completePendingCommand()) throw IOException("Failed to upload file to server")
    }

    /**
     * Creates a media record first, then streams the input in base64 parts against that record.
     * The legacy flag and media type select the start endpoint: legacy video, legacy photo, or the
     * user-media endpoint for everything else.
     */
    protected fun sendFileInChunks(inputStream: InputStream,
                                 mediaId: Int,
                                 mediaSourceId: Int,
                                 source: String?,
                                 fileExtension: String,
                                 progressCallback: (Int) -> Unit,
                                 successCallback: (FikiUserMedia) -> Unit,
                                 failureCallback: (Throwable) -> Unit) {
        // useLegacy is compared to 1 here, while uploadMedia converts it with toBoolean().
        if (fikiAdapter.useLegacy == 1 && mediaId == ConfMediaType.Video.value) {
            fikiAdapter.startUploadingVideo(mediaId, mediaSourceId, source, null, null, null, null, fileExtension, null, object :
                Callback<FikiVideo> {
                override fun onResponse(call: Call<FikiVideo>, response: Response<FikiVideo>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            val fikiUserMedia = FikiUserMedia()
                            fikiUserMedia.userMediaId = it.identifier
                            fikiUserMedia.userId = it.userId
                            fikiUserMedia.mediaId = ConfMediaType.Video.value
                            // The mapped record always gets source id 1, not the mediaSourceId
                            // argument.
                            fikiUserMedia.mediaSourceId = 1
                            fikiUserMedia.mediaUrl = it.file
                            fikiUserMedia.fileExtension = it.fileExtension

                            // inputStream.available() at this point is taken as the total size for
                            // progress; every chunk is read from the same stream afterwards.
                            startUploadingDataParts(fikiUserMedia, inputStream, inputStream.available(), 0, progressCallback, successCallback, failureCallback)
                            return
                        }
                    }
                    // Reached both for an unsuccessful status and for a successful response with
                    // no body.
                    failureCallback(Throwable("Unknown error occurred during upload."))
                }

                override fun onFailure(call: Call<FikiVideo>, t: Throwable) {
                    failureCallback(t)
                }
            })
        } else if (fikiAdapter.useLegacy == 1) {
            fikiAdapter.startUploadingPhoto(mediaId, mediaSourceId, source, null, null, null, null, fileExtension, null, object :
                Callback<FikiPhoto> {
                override fun onResponse(call: Call<FikiPhoto>, response: Response<FikiPhoto>) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            val fikiUserMedia = FikiUserMedia()
                            fikiUserMedia.userMediaId = it.identifier
                            fikiUserMedia.userId = it.userId
                            // Only the photo mapping fills source, using the photo id from the
                            // response.
                            fikiUserMedia.source = it.photoId
                            fikiUserMedia.mediaId = ConfMediaType.Image.value
                            fikiUserMedia.mediaSourceId = 1
                            fikiUserMedia.mediaUrl = it.file
                            fikiUserMedia.fileExtension = it.fileExtension

                            startUploadingDataParts(fikiUserMedia, inputStream, inputStream.available(), 0, progressCallback, successCallback, failureCallback)
                            return
                        }
                    }
                    failureCallback(Throwable("Unknown error occurred during upload."))
                }

                override fun onFailure(call: Call<FikiPhoto>, t: Throwable) {
                    failureCallback(t)
                }
            })
        } else {
            fikiAdapter.startUploadingUserMedia(mediaId, mediaSourceId, source, null, null, null, null, fileExtension, null, object :
                Callback<FikiUserMedia> {
                override fun onResponse(call: Call<FikiUserMedia>, response: Response<FikiUserMedia>) {
                    if (response.isSuccessful) {
                        // A successful response with an empty body is a failure, as in the legacy
                        // branches above.
                        response.body()?.let {
                            startUploadingDataParts(it, inputStream, inputStream.available(), 0, progressCallback, successCallback, failureCallback)
                        } ?: failureCallback(Throwable("Unknown error occurred during upload."))
                    } else {
                        failureCallback(Throwable("Unknown error occurred during upload."))
                    }
                }

                override fun onFailure(call: Call<FikiUserMedia>, t: Throwable) {
                    failureCallback(t)
                }
            })
        }
    }

    /**
     * Reads one 4096-byte block, reports cumulative progress, uploads it base64-encoded, and
     * recurses only when the upload callback invokes the continuation lambda. This keeps the parts
     * in stream order with one request in flight at a time. An empty stream calls successCallback
     * at once without uploading any part.
     */
    private fun startUploadingDataParts(fikiUserMedia: FikiUserMedia,
                                        inputStream: InputStream,
                                        byteSize: Int,
                                        totalBytesRead: Int,
                                        progressCallback: (Int) -> Unit,
                                        successCallback: (FikiUserMedia) -> Unit,
                                        failureCallback: (Throwable) -> Unit) {
        val buffer = ByteArray(4096)
        val bytesRead = inputStream.read(buffer)
        if (bytesRead != -1) {
            val totalBytesRead = totalBytesRead + bytesRead
            // With byteSize 10000, the three reads give totals of 4096, 8192 and 10000, reported
            // as 40, 81 and 100.
            progressCallback(((totalBytesRead/byteSize.toFloat()) * 100).toInt())

            // Trims the buffer to the bytes actually read, so a short final block does not send
            // stale bytes from an earlier read.
            val partialBuffer = buffer.copyOf(bytesRead)
            val encodedData = base64Util.encode(partialBuffer)
            // The first lambda does nothing; the chain continues only through the second, and
            // failures go to failureCallback.
            val callback = getAccessTokenRevokedResponseCallback({

            }, {
                startUploadingDataParts(fikiUserMedia, inputStream, byteSize, totalBytesRead, progressCallback, successCallback, failureCallback)
            }, failureCallback)
            // The !! operators throw NullPointerException if the record returned by the start call
            // lacks an id or media type.
            fikiAdapter.uploadDataParts(fikiUserMedia.userMediaId!!, fikiUserMedia.mediaId!!, encodedData, callback)
        } else {
            // We have no more data. Complete the upload.
            successCallback(fikiUserMedia)
        }
    }

    /**
     * Reads the whole stream into memory and sends it as one base64 data URI string. The legacy
     * flag chooses between the video endpoint and uploadv2, along with the matching response
     * callback.
     */
    @Throws(IOException::class)
    protected fun sendVideoViaRestApiPost(inputStream: InputStream,
                                          mediaId: Int,
                                          mediaSourceId: Int,
                                          source: String?,
                                          successCallback: (FikiUserMedia) -> Unit,
                                          failureCallback: (Throwable) -> Unit) {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length = inputStream.read(buffer)

        while (length != -1) {
            output.write(buffer, 0, length)
            length = inputStream.read(buffer)
        }

        // The prefix always declares video/mov, whatever format the stream actually holds.
        val base64File = "data:video/mov;base64," + base64Util.encode(output.toByteArray())
        if (fikiAdapter.useLegacy == 1) {
            val uploadCallback = getUploadCallbackForVideo(successCallback, failureCallback)
            fikiAdapter.uploadVideo(mediaId, mediaSourceId, source, null, null, null, null, base64File, uploadCallback)
        } else {
            val uploadCallback = getUploadCallback(successCallback, failureCallback)
            fikiAdapter.uploadv2(mediaId, mediaSourceId, source, null, null, null, null, null, base64File, uploadCallback)
        }
    }

    /**
     * Sends the file as a counted multipart part to uploadMedia and parses the raw JSON response
     * according to the legacy flag and media type. The parsed media is then stored on the profile
     * and reported.
     */
    protected fun uploadMedia(context: Context,
                              currentUrl: Uri,
                              file: File,
                              mediaId: Int,
                              mediaSourceId: Int,
                              source: String?,
                              fileExtension: String?,
                              progressCallback: (Int) -> Unit,
                              successCallback: (FikiUserMedia) -> Unit,
                              failureCallback: (Throwable) -> Unit) {
        // A file Uri, as a recording read from where the camera saved it, has no type from the
        // resolver; its part is then sent without one.
        val requestBody = RequestBody.create(context.contentResolver.getType(currentUrl)?.let { MediaType.parse(it) }, file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, createCountingRequestBody(requestBody, file.length(), progressCallback))

        val uploadCallback = object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                parseResponse(response, { responseBody ->
                    responseBody?.let { jBody ->
                        logAdapter.i(jBody.toString())

                        // In legacy mode, video and image responses are parsed as their own models
                        // and converted with toFikiUserMedia; other media types and all non-legacy
                        // responses are parsed directly as FikiUserMedia.
                        val userMedia = if (fikiAdapter.useLegacy.toBoolean()) {
                            if (mediaId == ConfMediaType.Video.value)
                                gson.fromJson(jBody, FikiVideo::class.java).toFikiUserMedia()
                            else if (mediaId == ConfMediaType.Image.value)
                                gson.fromJson(jBody, FikiPhoto::class.java).toFikiUserMedia()
                            else gson.fromJson(jBody, FikiUserMedia::class.java)
                        } else
                            gson.fromJson(responseBody, FikiUserMedia::class.java)

                        // The list is created before the parsed media is checked, so it may be
                        // created even when nothing is added.
                        if (fikiDataStore.userProfile?.userMedia == null)
                            fikiDataStore.userProfile?.userMedia = ArrayList()

                        userMedia?.let {
                            fikiDataStore.userProfile?.userMedia?.add(it)
                            successCallback(it)
                        }
                    } ?: failureCallback(Throwable("No media was returned."))
                }, failureCallback)
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                t.printStackTrace()
                failureCallback(t)
            }
        }

        fikiAdapter.uploadMedia(mediaId, mediaSourceId, source, fileExtension, filePart, uploadCallback)
    }
}
