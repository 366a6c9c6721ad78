/*
 * Turns each FikiAdaptation call into an asynchronous HTTP request made through a Retrofit FikiAPI
 * proxy. Each public method reads the httpClient getter, which builds a new OkHttpClient, passes
 * it to createFikiAPI to get a Retrofit proxy rooted at "<domainProtocol>://<domain>/services/",
 * calls the matching FikiAPI method, then enqueues the call so the result reaches the caller's
 * Callback later. The adapter's shared settings logLevel and useLocalHost, and on some calls
 * useLegacy, are added to the caller's arguments and read fresh on each request. Paged reads fold
 * a start index and a count into one "first,total" string, and multipart uploads wrap each scalar
 * in a text/plain part. Image downloads skip Retrofit and run through DownloadImageCommand with
 * the local cache and the log adapter.
 */
package com.talvanix.fiki.adapter

import android.graphics.Bitmap
import com.talvanix.fiki.api.FikiAPI
import com.talvanix.fiki.api.FikiApiConfig
import com.talvanix.fiki.api.LoggingInterceptor
import com.talvanix.fiki.api.model.AccessTokenRevokeResponse
import com.talvanix.fiki.api.model.FikiAccessToken
import com.talvanix.fiki.api.model.FikiAvailablePort
import com.talvanix.fiki.api.model.FikiMatch
import com.talvanix.fiki.api.model.FikiMediaConfig
import com.talvanix.fiki.api.model.FikiMessage
import com.talvanix.fiki.api.model.FikiNotification
import com.talvanix.fiki.api.model.FikiPhoto
import com.talvanix.fiki.api.model.FikiPreferences
import com.talvanix.fiki.api.model.FikiUser
import com.talvanix.fiki.api.model.FikiUserMedia
import com.talvanix.fiki.api.model.FikiUserProfile
import com.talvanix.fiki.api.model.FikiVideo
import com.talvanix.fiki.command.DownloadImageCommand
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * logLevel, useLocalHost, useLegacy, domainProtocol and environmentType are read when each request
 * is built, so assigning them changes only later requests. logLevel and useLocalHost go with every
 * FikiAPI call here except getAvailablePort, while useLegacy goes only with the profile,
 * dashboard, people, media and upload calls. logAdapter and localCache are used only by
 * downloadImage.
 */
class FikiAdapter(
    override var logLevel: Int = 0,
    private var useLocalHost: Int = 0,
    override var domainProtocol: String,
    override var environmentType: FikiApiConfig.EnvironmentType,
    override val uploadMethodType: FikiApiConfig.UploadMethodType = FikiApiConfig.UploadMethodType.PostHttpInMultiPartFile,
    override var useLegacy: Int? = null,
    private val interceptor: LoggingInterceptor? = null,
    private val logAdapter: LogAdaptation,
    private val localCache: LocalCacheAdapter
) : FikiAdaptation {

    /**
     * Copied once at construction. fromRelativeToAbsolutePath and createFikiAPI read
     * environmentType.domain directly, so assigning this property does not change where requests
     * go.
     */
    override var domain: String = environmentType.domain
    /**
     * The three FTP properties are taken from environmentType.ftpAccount at construction and are
     * not refreshed if environmentType is reassigned later.
     */
    override val ftpHostName: String = environmentType.ftpAccount.hostName
    override val ftpUserName: String = environmentType.ftpAccount.userName
    override val ftpPassword: String = environmentType.ftpAccount.password

    /**
     * Builds the public upload URL from the current protocol and environment domain. For example,
     * "photos/1.jpg" becomes "<domainProtocol>://<domain>/upload/upload/photos/1.jpg". A null path
     * gives null, an empty path gives the bare prefix, and the path is appended as given, with no
     * trimming of slashes.
     */
    override fun fromRelativeToAbsolutePath(relativePath: String?): String? {
        val prefix = "$domainProtocol://${environmentType.domain}/upload/upload/"
        return if (relativePath != null) prefix + relativePath else null
    }

    override fun register(firstName: String, lastName: String, userName: String, birthday: String, email: String, password: String, latitude: Float?, longitude: Float?, callback: Callback<FikiAccessToken>) {
        val httpClient = httpClient
        // Each request gets its own client and Retrofit proxy. The safe calls below skip enqueue
        // when the proxy is null, and in that case the callback is never invoked.
        val api = createFikiAPI(httpClient)
        val call = api?.register(firstName = firstName, lastName = lastName, userName = userName, birthday = birthday, email = email, password = password, latitude = latitude, longitude = longitude, logLevel = logLevel, useLocalHost = useLocalHost)
        // enqueue returns at once. Retrofit then calls onResponse for any HTTP reply, error
        // statuses included, and onFailure for network or conversion errors.
        call?.enqueue(callback)
    }

    override fun login(userName: String, password: String, callback: Callback<FikiAccessToken>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.login(userName = userName, password = password, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun loginViaFacebook(fbid: String, facebookUserId: String?, firstName: String, lastName: String, username: String?, email: String, latitude: Float?, longitude: Float?, callback: Callback<FikiAccessToken>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // fbid and facebookUserId go to separate API parameters, and the email argument is sent as
        // the API's emailAddress parameter.
        val call = api?.loginViaFacebook(facebookUserId = facebookUserId, fbid = fbid, firstName = firstName, lastName = lastName, username = username, emailAddress = email, latitude = latitude, longitude = longitude, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun logout(callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.logout(logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun getUserProfile(userId: Long?, callback: Callback<FikiUserProfile>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // userId may be null and is passed through unchanged. This profile read is one of the
        // calls that also forwards useLegacy.
        val call = api?.getUserProfile(userId = userId, useLegacy = useLegacy, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateUserProfile(userId: Long, firstName: String?, lastName: String?, oldPassword: String?, newPassword: String?, oldEmail: String?, newEmail: String?, callback: Callback<FikiAccessToken>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Arguments are positional here, so their order must match FikiAPI.updateUserProfile
        // exactly. Swapping two String arguments would still compile but would send the values
        // under the wrong fields.
        val call = api?.updateUserProfile(userId, firstName, lastName, oldPassword, newPassword, oldEmail, newEmail, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateUserEmail(userId: Long, oldEmail: String, newEmail: String, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.updateUserEmail(userId, oldEmail, newEmail, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateUserName(firstName: String, lastName: String, callback: Callback<FikiUser>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.updateUserName(firstName, lastName, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateUserPassword(userId: Long, oldPassword: String, newPassword: String, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.updateUserPassword(userId, oldPassword, newPassword, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun getChatDiscussion(userId: Long, personId: Long, firstRecord: Long?, total: Long?, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // A range is built only when both bounds are present, so firstRecord 20 and total 10 give
        // "20,10". If either bound is null the limit is null, and no partial range is ever sent.
        val range = if (firstRecord != null && total != null) {
            String.format("%d,%d", firstRecord, total)
        } else {
            null
        }
        val call = api?.getChatDiscussion(userId = userId, personId = personId, limit = range, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun archiveChatDiscussion(userId: Long, personId: Long, isRead: Int?, isArchived: Int?, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // isRead and isArchived are nullable Int flags and are passed through as given, nulls
        // included.
        val call = api?.archiveChatDiscussion(userId, personId, isRead, isArchived, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun getConfiguredMedia(callback: Callback<List<FikiMediaConfig>>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.getConfiguredMedia(logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun getMatches(userId: Long, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.getMatches(userId = userId, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun addMatch(userId: Long, senderId: Long, recipientId: Long, answer: Int?, callback: Callback<FikiMatch>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // senderId and recipientId are positional after userId, so their order matters. answer may
        // be null.
        val call = api?.addMatch(userId, senderId, recipientId, answer, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateMatch(userId: Long, matchId: Long, answer: Int?, callback: Callback<FikiMatch>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.updateMatch(userId, matchId, answer, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun deleteMatch(userId: Long, matchId: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.deleteMatch(userId, matchId, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun like(userId: Long, callback: Callback<FikiMatch>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.like(userId, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun dislike(userId: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.dislike(userId, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun deleteMatchByPair(userId: Long, pid1: Long, pid2: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // pid1 and pid2 identify the pair and are passed in the order received.
        val call = api?.deleteMatchByPair(userId, pid1, pid2, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun getDashboardMessages(firstRecord: Long?, total: Long?, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Uses the same both-or-nothing "first,total" rule as getChatDiscussion. Unlike that
        // method, this dashboard read takes no userId and sends useLegacy.
        val range = if (firstRecord != null && total != null) {
            String.format("%d,%d", firstRecord, total)
        } else {
            null
        }
        val call = api?.getDashboardMessages(limit = range, useLegacy = useLegacy, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateDashboardMessages(userId: Long, personId: Long, acknowledge: Int, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // acknowledge is a non-null Int here, while updateMessage takes it as nullable.
        val call = api?.updateDashboardMessages(userId, personId, acknowledge, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun deleteDashboardMessages(userId: Long, personId: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.deleteDashboardMessages(userId, personId, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun getMessages(userId: Long, firstRecord: Long?, total: Long?, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // With firstRecord 0 and total 50 the limit is "0,50". With firstRecord null the limit is
        // null, whatever total is.
        val range = if (firstRecord != null && total != null) {
            String.format("%d,%d", firstRecord, total)
        } else {
            null
        }
        val call = api?.getMessages(userId = userId, limit = range, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun addMessage(userId: Long, senderId: Long, recipientId: Long, message: String, type: Int, acknowledge: Int, callback: Callback<FikiMessage>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Six caller arguments are passed positionally before the shared settings. message is the
        // only String among them, so misordering the Long or Int ones would not be caught by the
        // compiler.
        val call = api?.addMessage(userId, senderId, recipientId, message, type, acknowledge, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateMessage(userId: Long, messageId: Long, acknowledge: Int?, isRead: Int?, isArchived: Int?, callback: Callback<FikiMessage>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // acknowledge, isRead and isArchived are each optional and are forwarded as null when
        // absent.
        val call = api?.updateMessage(userId, messageId, acknowledge, isRead, isArchived, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun deleteMessage(userId: Long, messageId: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.deleteMessage(userId, messageId, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun getDashboardNotifications(firstRecord: Long?, total: Long?, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Dashboard notifications use the same range rule and also forward useLegacy.
        val range = if (firstRecord != null && total != null) {
            String.format("%d,%d", firstRecord, total)
        } else {
            null
        }
        val call = api?.getDashboardNotifications(limit = range, useLegacy = useLegacy, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun getNotifications(userId: Long, personId: Long?, firstRecord: Long?, total: Long?, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val range = if (firstRecord != null && total != null) {
            String.format("%d,%d", firstRecord, total)
        } else {
            null
        }
        // personId is optional and is sent even when null, next to the range string built above.
        val call = api?.getNotifications(userId = userId, personId = personId, limit = range, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateNotification(userId: Long, notificationId: Long, acknowledge: Int, callback: Callback<FikiNotification>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.updateNotification(userId, notificationId, acknowledge, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun addNotification(userId: Long, notificationId: Long, acknowledge: Int, callback: Callback<FikiNotification>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.updateNotification(userId, notificationId, acknowledge, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun deleteNotification(userId: Long, notificationId: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.deleteNotification(userId, notificationId, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun setDefaultProfileMedia(userMediaId: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Sends useLegacy along with the media id whose default flag is being set.
        val call = api?.setDefaultProfileMedia(userMediaId, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    /**
     * Unlike the other paged reads, first and total go to the API as two separate nullable Ints
     * rather than one "first,total" string.
     */
    override fun retrievePeople(radius: Int, latitude: Float?, longitude: Float?, first: Int?, total: Int?, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.retrievePeople(radius = radius, latitude = latitude, longitude = longitude, first = first, total = total, useLegacy = useLegacy, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun getPreferences(userId: Long, callback: Callback<FikiPreferences>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.getPreferences(userId = userId, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    /**
     * Fifteen caller arguments are passed positionally, most of them nullable Int flags of the
     * same type, so their order must match FikiAPI.updatePreferences parameter for parameter.
     */
    override fun updatePreferences(identifier: Long, userId: Long, discoverable: Int?, minimumAge: Int?, maximumAge: Int?, radius: Int?, men: Int?, women: Int?, friendship: Int?, dating: Int?, casual: Int?, newMessages: Int?, newMatches: Int?, newAdmirers: Int?, deviceToken: String?, callback: Callback<FikiPreferences>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.updatePreferences(identifier, userId, discoverable, minimumAge, maximumAge, radius, men, women, friendship, dating, casual, newMessages, newMatches, newAdmirers, deviceToken, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun getUserMedia(userId: Long?, first: Int?, total: Long?, callback: Callback<JsonElement>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // useLegacy is read once into a local before the call is built.
        val legacy = useLegacy
        // first is an Int and total is a Long. "%d" formats both, so first 0 and total 30 give
        // "0,30".
        val range = if (first != null && total != null) {
            String.format("%d,%d", first, total)
        } else {
            null
        }
        val call = api?.getUserMedia(userId = userId, useLegacy = legacy, limit = range, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun getAvailablePort(callback: Callback<FikiAvailablePort>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // This is the only request here sent without logLevel, useLocalHost or useLegacy.
        val call = api?.getAvailablePort()
        call?.enqueue(callback)
    }

    /**
     * startUploadingVideo, startUploadingPhoto, startUploadingUserMedia, uploadv2 and uploadv1 all
     * forward the same nine fields in the same order plus the shared settings. They differ only in
     * which FikiAPI method they call and which response type reaches the callback.
     */
    override fun startUploadingVideo(mediaId: Int, mediaSourceId: Int, source: String?, fileUrl: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, fileData: String?, callback: Callback<FikiVideo>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.startUploadingVideo(mediaId, mediaSourceId, source, fileUrl, isSocketRequested, portId, fileName, fileExtension, fileData, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun startUploadingPhoto(mediaId: Int, mediaSourceId: Int, source: String?, fileUrl: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, fileData: String?, callback: Callback<FikiPhoto>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.startUploadingPhoto(mediaId, mediaSourceId, source, fileUrl, isSocketRequested, portId, fileName, fileExtension, fileData, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun startUploadingUserMedia(mediaId: Int, mediaSourceId: Int, source: String?, fileUrl: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, fileData: String?, callback: Callback<FikiUserMedia>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.startUploadingUserMedia(mediaId, mediaSourceId, source, fileUrl, isSocketRequested, portId, fileName, fileExtension, fileData, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    /**
     * Sends fileData for an existing userMediaId and mediaId. fileData may be null and is
     * forwarded as null.
     */
    override fun uploadDataParts(userMediaId: Long, mediaId: Int, fileData: String?, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.uploadDataParts(userMediaId, mediaId, fileData, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun uploadv2(mediaId: Int, mediaSourceId: Int, source: String?, fileUrl: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, fileData: String?, callback: Callback<FikiUserMedia>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.uploadv2(mediaId, mediaSourceId, source, fileUrl, isSocketRequested, portId, fileName, fileExtension, fileData, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun uploadv1(mediaId: Int, mediaSourceId: Int, source: String?, fileUrl: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, fileData: String?, callback: Callback<FikiPhoto>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.uploadv1(mediaId, mediaSourceId, source, fileUrl, isSocketRequested, portId, fileName, fileExtension, fileData, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    /**
     * This overload has no fileUrl and needs fileData to be non-null. Kotlin tells it apart from
     * the overload below by its parameter list.
     */
    override fun uploadVideo(mediaId: Int, mediaSourceId: Int, source: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, fileData: String, callback: Callback<FikiVideo>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.uploadVideo(mediaId, mediaSourceId, source, isSocketRequested, portId, fileName, fileExtension, fileData, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun uploadPhoto(mediaSourceId: Int, source: String?, fileName: String?, fileExtension: String?, fileData: String, callback: Callback<FikiPhoto>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // mediaId is fixed at 1 rather than taken from the caller. isSocketRequested and portId
        // are left out of this named-argument call.
        val call = api?.uploadPhoto(mediaId = 1, mediaSourceId = mediaSourceId, source = source, fileName = fileName, fileExtension = fileExtension, fileData = fileData, useLegacy = useLegacy, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun uploadVideo(mediaSourceId: Int, source: String?, fileName: String?, fileExtension: String?, fileData: String, callback: Callback<FikiVideo>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // As in uploadPhoto, mediaId is fixed at 1 and no socket or port values are passed.
        val call = api?.uploadVideo(mediaId = 1, mediaSourceId = mediaSourceId, source = source, fileName = fileName, fileExtension = fileExtension, fileData = fileData, useLegacy = useLegacy, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    /**
     * Sends the file as a multipart request. Each scalar becomes its own text/plain part, and the
     * ready-made video part is passed through untouched.
     */
    override fun uploadFile(mediaId: Int, mediaSourceId: Int, source: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, video: MultipartBody.Part, callback: Callback<FikiUserMedia>) {
        val httpClient = this.httpClient
        val fikiAPI = createFikiAPI(httpClient)
        val mediaIdRB = RequestBody.create(MediaType.parse("text/plain"), mediaId.toString())
        val mediaSourceIdRB = RequestBody.create(MediaType.parse("text/plain"), mediaSourceId.toString())
        // toString on a nullable value gives the text "null", so a null isSocketRequested, portId,
        // fileName, fileExtension or source is sent as that four-letter string, not left out. A
        // portId of 5 is sent as "5".
        val isSocketRequestedRB = RequestBody.create(MediaType.parse("text/plain"), isSocketRequested.toString())
        val portIdRB = RequestBody.create(MediaType.parse("text/plain"), portId.toString())
        val fileNameRB = RequestBody.create(MediaType.parse("text/plain"), fileName.toString())
        val fileExtensionRB = RequestBody.create(MediaType.parse("text/plain"), fileExtension.toString())
        val sourceRB = RequestBody.create(MediaType.parse("text/plain"), source.toString())
        // logLevel and useLocalHost are wrapped as parts here, but useLegacy on the next line is
        // passed to the API unwrapped.
        val logLevelRB = RequestBody.create(MediaType.parse("text/plain"), logLevel.toString())
        val useLocalHostRB = RequestBody.create(MediaType.parse("text/plain"), useLocalHost.toString())
        // Calls the FikiAPI uploadVideo overload that takes RequestBody parts, not the form-field
        // uploadVideo used by the String-based methods above.
        val call = fikiAPI?.uploadVideo(mediaIdRB, mediaSourceIdRB, sourceRB, isSocketRequestedRB, portIdRB, fileNameRB, fileExtensionRB, video, useLegacy, logLevelRB, useLocalHostRB)
        call?.enqueue(callback)
    }

    /**
     * A smaller multipart form than uploadFile, carrying only mediaId, mediaSourceId, source and
     * fileExtension plus the shared settings. The reply is delivered as a raw JsonElement.
     */
    override fun uploadMedia(mediaId: Int, mediaSourceId: Int, source: String?, fileExtension: String?, media: MultipartBody.Part, callback: Callback<JsonElement>) {
        val httpClient = this.httpClient
        val fikiAPI = createFikiAPI(httpClient)
        val mediaIdRB = RequestBody.create(MediaType.parse("text/plain"), mediaId.toString())
        val mediaSourceIdRB = RequestBody.create(MediaType.parse("text/plain"), mediaSourceId.toString())
        // A null fileExtension or source is sent as the text "null", because toString is called on
        // the nullable value.
        val fileExtensionRB = RequestBody.create(MediaType.parse("text/plain"), fileExtension.toString())
        val sourceRB = RequestBody.create(MediaType.parse("text/plain"), source.toString())
        val logLevelRB = RequestBody.create(MediaType.parse("text/plain"), logLevel.toString())
        val useLocalHostRB = RequestBody.create(MediaType.parse("text/plain"), useLocalHost.toString())
        val call = fikiAPI?.uploadMedia(mediaIdRB, mediaSourceIdRB, sourceRB, fileExtensionRB, media, useLegacy, logLevelRB, useLocalHostRB)
        call?.enqueue(callback)
    }

    override fun deleteUpload(mediaId: Int, userMediaId: Long, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Removes an upload identified by both mediaId and userMediaId, forwarding useLegacy.
        val call = api?.deleteUpload(mediaId, userMediaId, useLegacy, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun addPhoto(mediaSourceId: Int, photoId: String?, fileName: String, fileExtension: String, isProfileImage: Int?, callback: Callback<FikiPhoto>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // photoId and isProfileImage may be null. fileName and fileExtension are required here.
        val call = api?.addPhoto(mediaSourceId, photoId, fileName, fileExtension, isProfileImage, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun addVideo(fileName: String, fileExtension: String, callback: Callback<FikiVideo>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.addVideo(fileName, fileExtension, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun getUser(userId: Long, callback: Callback<FikiUser>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.getUser(userId = userId, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateCoordinates(latitude: Float?, longitude: Float?, callback: Callback<FikiUser>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Either coordinate may be null and is forwarded as given.
        val call = api?.updateCoordinates(latitude = latitude, longitude = longitude, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun updateUser(userId: Long, facebookId: String?, instagramId: String?, userName: String?, age: Int?, birthday: String?, gender: String?, bio: String?, picture: String?, latitude: Float?, longitude: Float?, preference: Int?, activated: Int?, callback: Callback<FikiUser>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Thirteen caller arguments are passed positionally, with several nullable Strings side by
        // side, so their order must match FikiAPI.updateUser exactly.
        val call = api?.updateUser(userId, facebookId, instagramId, userName, age, birthday, gender, bio, picture, latitude, longitude, preference, activated, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun changePassword(userId: Long, oldPassword: String, newPassword: String, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // Uses FikiAPI.updatePassword, a different endpoint method from the updateUserPassword
        // call in updateUserPassword.
        val call = api?.updatePassword(userId, oldPassword, newPassword, logLevel, useLocalHost)
        call?.enqueue(callback)
    }

    override fun resetPassword(newPassword: String, callback: Callback<AccessTokenRevokeResponse>, authorizationCode: String?) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        // authorizationCode is last in this method's parameters but is passed by name, so its
        // position in the FikiAPI method does not matter.
        val call = api?.resetPassword(authorizationCode = authorizationCode, newPassword = newPassword, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    override fun sendPasswordLink(email: String, callback: Callback<AccessTokenRevokeResponse>) {
        val httpClient = httpClient
        val api = createFikiAPI(httpClient)
        val call = api?.sendPasswordLink(email = email, logLevel = logLevel, useLocalHost = useLocalHost)
        call?.enqueue(callback)
    }

    /**
     * Bypasses Retrofit entirely. The path (nullable), local cache, log adapter and both lambdas
     * are handed to DownloadImageCommand, and the command decides when either lambda runs.
     */
    override fun downloadImage(path: String?, successCallback: (bitMap: Bitmap) -> Unit, failureCallback: (error: Throwable) -> Unit) {
        val downloadImage = DownloadImageCommand(
            path, localCache, logAdapter,
            successCallback = successCallback,
            failureCallback = failureCallback
        )
        downloadImage.execute()
    }

    /**
     * Builds a Retrofit proxy for one request, using the protocol and environment domain read at
     * call time. The returned value is never cached, so a changed domainProtocol or
     * environmentType affects the next request.
     */
    private fun createFikiAPI(httpClient: OkHttpClient): FikiAPI? {
        // Date fields are parsed with a year-month-day 'T' hour:minute:second pattern followed by
        // a numeric zone offset such as -0800. Lenient mode lets Gson accept JSON that strict
        // parsing would reject.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .setLenient()
            .create()

        val builder = Retrofit.Builder()
            .baseUrl("$domainProtocol://${environmentType.domain}/services/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactory(ScalarsConverterFactory.create())

        val retrofit = builder.build()
        // create returns a proxy implementing FikiAPI. The nullable return type is why every
        // caller reaches the API through safe calls.
        return retrofit.create(FikiAPI::class.java)
    }

    /**
     * Computed on every read, not stored, so each request method gets a new OkHttpClient. Connect,
     * read and write timeouts are all 60 seconds. The logging interceptor is added only when one
     * was passed to the constructor; otherwise the same timeouts are used without it.
     */
    private val httpClient: OkHttpClient
        get() = interceptor?.let {
            OkHttpClient.Builder().addInterceptor(it)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        } ?: OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
}
