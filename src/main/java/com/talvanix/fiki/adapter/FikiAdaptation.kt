/*
 * Declares the contract a client uses to talk to the Fiki server: connection settings held as
 * properties, plus one call per server operation covering accounts, preferences, people discovery,
 * matches, messages, notifications and media uploads. All operations except downloadImage and
 * fromRelativeToAbsolutePath return Unit and deliver their outcome asynchronously through a
 * Retrofit Callback, typed either to a model class or to a raw JsonElement that the caller must
 * parse itself. Default argument values declared here are inherited by every implementation, which
 * may not redeclare them, and because callback follows defaulted parameters, a caller that relies
 * on those defaults must pass callback by name.
 */
package com.talvanix.fiki.adapter

import android.graphics.Bitmap

import com.talvanix.fiki.api.FikiApiConfig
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
import com.google.gson.JsonElement

import okhttp3.MultipartBody

import retrofit2.Callback

/**
 * FikiAdaptation
 *
 * Interface for implementing methods used for adapting support for Fiki Server Environment.
 */
interface FikiAdaptation
{
    // Declared var, so every implementation must let callers reassign the host, and the protocol
    // below, at runtime.
    var domain: String

    var domainProtocol: String

    var environmentType: FikiApiConfig.EnvironmentType

    var logLevel: Int

    // Nullable Int rather than Boolean, so besides its numeric values it can also be left unset as
    // null.
    var useLegacy: Int?

    val uploadMethodType: FikiApiConfig.UploadMethodType

    // These credentials are val here; an implementation may still back them with a var, but
    // through this interface they are read-only.
    val ftpHostName: String

    val ftpUserName: String

    val ftpPassword: String

    // Unlike the other operations this takes two Kotlin lambdas instead of a Retrofit Callback:
    // the success path receives a decoded Bitmap, the failure path a Throwable.
    fun downloadImage(path: String?, successCallback: (Bitmap) -> Unit, failureCallback: (Throwable) -> Unit)

    // Returns synchronously; both the argument and the result are nullable.
    fun fromRelativeToAbsolutePath(relativePath: String?): String?

    fun addMessage(userId: Long, senderId: Long, recipientId: Long, message: String, type: Int, acknowledge: Int = 0, callback: Callback<FikiMessage>)

    fun deleteDashboardMessages(userId: Long, personId: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun dislike(userId: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun getAvailablePort(callback: Callback<FikiAvailablePort>)

    // Unlike getMessages, the dashboard variants take no userId, and both paging values default to
    // null.
    fun getDashboardMessages(firstRecord: Long? = null, total: Long? = null, callback: Callback<JsonElement>)

    fun getDashboardNotifications(firstRecord: Long? = null, total: Long? = null, callback: Callback<JsonElement>)

    // firstRecord is nullable but has no default, so every call must pass it explicitly, even as
    // null, while total may be omitted.
    fun getChatDiscussion(userId: Long, personId: Long, firstRecord: Long?, total: Long? = null, callback: Callback<JsonElement>)

    fun getMatches(userId: Long, callback: Callback<JsonElement>)

    fun getMessages(userId: Long, firstRecord: Long? = null, total: Long? = null, callback: Callback<JsonElement>)

    fun getNotifications(userId: Long, personId: Long? = null, firstRecord: Long? = null, total: Long? = null, callback: Callback<JsonElement>)

    fun getPreferences(userId: Long, callback: Callback<FikiPreferences>)

    fun getConfiguredMedia(callback: Callback<List<FikiMediaConfig>>)

    fun getUser(userId: Long, callback: Callback<FikiUser>)

    fun getUserProfile(userId: Long? = null, callback: Callback<FikiUserProfile>)

    fun like(userId: Long, callback: Callback<FikiMatch>)

    // callback is not the last parameter here: authorizationCode follows it, is nullable and has
    // no default, so it must always be supplied.
    fun resetPassword(newPassword: String, callback: Callback<AccessTokenRevokeResponse>, authorizationCode: String?)

    // Only radius is required; the coordinates and the first/total paging values all default to
    // null and use Int paging rather than the Long used by the message queries.
    fun retrievePeople(radius: Int, latitude: Float? = null, longitude: Float? = null, first: Int? = null, total: Int? = null, callback: Callback<JsonElement>)

    fun sendPasswordLink(email: String, callback: Callback<AccessTokenRevokeResponse>)

    fun updateDashboardMessages(userId: Long, personId: Long, acknowledge: Int, callback: Callback<AccessTokenRevokeResponse>)

    fun updateMessage(userId: Long, messageId: Long, acknowledge: Int?, isRead: Int?, isArchived: Int?, callback: Callback<FikiMessage>)

    // None of these sixteen parameters has a default, so each call must list every one of them,
    // passing null for fields it does not set.
    fun updatePreferences(identifier: Long, userId: Long, discoverable: Int?, minimumAge: Int?, maximumAge: Int?,
                          radius: Int?, men: Int?, women: Int?, friendship: Int?, dating: Int?,
                          casual: Int?, newMessages: Int?, newMatches: Int?, newAdmirers: Int?,
                          deviceToken: String?, callback: Callback<FikiPreferences>)

    fun addMatch(userId: Long, senderId: Long, recipientId: Long, answer: Int?, callback: Callback<FikiMatch>)

    // Has exactly the same parameter list and result type as updateNotification.
    fun addNotification(userId: Long, notificationId: Long, acknowledge: Int, callback: Callback<FikiNotification>)

    fun updateCoordinates(latitude: Float?, longitude: Float?, callback: Callback<FikiUser>)

    // mediaSourceId defaults to 1, but because fileName and fileExtension after it are required,
    // omitting it forces named arguments, as in addPhoto(fileName = n, fileExtension = e, callback
    // = cb).
    fun addPhoto(mediaSourceId: Int = 1, photoId: String? = null, fileName: String, fileExtension: String, isProfileImage: Int? = null, callback: Callback<FikiPhoto>)

    fun addVideo(fileName: String, fileExtension: String, callback: Callback<FikiVideo>)

    // The three startUploading calls share one parameter list and differ only in the Callback
    // result type; uploadv1 matches this one with FikiPhoto, and uploadv2 matches
    // startUploadingUserMedia with FikiUserMedia.
    fun startUploadingPhoto(mediaId: Int, mediaSourceId: Int, source: String? = null, fileUrl: String? = null, isSocketRequested: Int? = null, portId: Int? = null, fileName: String? = null, fileExtension: String? = null, fileData: String? = null, callback: Callback<FikiPhoto>)

    fun startUploadingUserMedia(mediaId: Int, mediaSourceId: Int, source: String? = null, fileUrl: String? = null, isSocketRequested: Int? = null, portId: Int? = null, fileName: String? = null, fileExtension: String? = null, fileData: String? = null, callback: Callback<FikiUserMedia>)

    fun startUploadingVideo(mediaId: Int, mediaSourceId: Int, source: String? = null, fileUrl: String? = null, isSocketRequested: Int? = null, portId: Int? = null, fileName: String? = null, fileExtension: String? = null, fileData: String? = null, callback: Callback<FikiVideo>)

    // Sends the file as a multipart part rather than a String; despite the parameter name, the
    // result is FikiUserMedia, while uploadMedia below yields a raw JsonElement.
    fun uploadFile(mediaId: Int, mediaSourceId: Int, source: String?, isSocketRequested: Int?, portId: Int?, fileName: String?, fileExtension: String?, video: MultipartBody.Part, callback: Callback<FikiUserMedia>)

    fun uploadMedia(mediaId: Int, mediaSourceId: Int, source: String?, fileExtension: String?, media: MultipartBody.Part, callback: Callback<JsonElement>)

    fun uploadPhoto(mediaSourceId: Int, source: String?, fileName: String? = null, fileExtension: String? = null, fileData: String, callback: Callback<FikiPhoto>)

    fun uploadVideo(mediaSourceId: Int, source: String?, fileName: String? = null, fileExtension: String? = null, fileData: String, callback: Callback<FikiVideo>)

    // Overload resolution keys on the leading Int values: uploadVideo(3, "cam", fileData = d,
    // callback = cb) picks the overload above, while uploadVideo(7, 3, "cam", fileData = d,
    // callback = cb) picks this one.
    fun uploadVideo(mediaId: Int, mediaSourceId: Int, source: String?, isSocketRequested: Int? = null, portId: Int? = null, fileName: String? = null, fileExtension: String? = null, fileData: String, callback: Callback<FikiVideo>)

    fun uploadv1(mediaId: Int, mediaSourceId: Int, source: String? = null, fileUrl: String? = null, isSocketRequested: Int? = null, portId: Int? = null, fileName: String? = null, fileExtension: String? = null, fileData: String? = null, callback: Callback<FikiPhoto>)

    fun uploadv2(mediaId: Int, mediaSourceId: Int, source: String? = null, fileUrl: String? = null, isSocketRequested: Int? = null, portId: Int? = null, fileName: String? = null, fileExtension: String? = null, fileData: String? = null, callback: Callback<FikiUserMedia>)

    fun deleteMatchByPair(userId: Long, pid1: Long, pid2: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun deleteMatch(userId: Long, matchId: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun deleteMessage(userId: Long, messageId: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun deleteNotification(userId: Long, notificationId: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun setDefaultProfileMedia(userMediaId: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun archiveChatDiscussion(userId: Long, personId: Long, isRead: Int?, isArchived: Int?, callback: Callback<AccessTokenRevokeResponse>)

    // Same signature and result type as updateUserPassword.
    fun changePassword(userId: Long, oldPassword: String, newPassword: String, callback: Callback<AccessTokenRevokeResponse>)

    // Paging types are mixed here: first is Int while total is Long.
    fun getUserMedia(userId: Long?, first: Int? = null, total: Long? = null, callback: Callback<JsonElement>)

    // login, loginViaFacebook, register and updateUserProfile all resolve to a FikiAccessToken
    // rather than a user model.
    fun login(userName: String, password: String, callback: Callback<FikiAccessToken>)

    fun loginViaFacebook(fbid: String, facebookUserId: String?, firstName: String, lastName: String, username: String?, email: String, latitude: Float?, longitude: Float?, callback: Callback<FikiAccessToken>)

    fun logout(callback: Callback<AccessTokenRevokeResponse>)

    fun register(firstName: String, lastName: String, userName: String, birthday: String, email: String, password: String, latitude: Float?, longitude: Float?, callback: Callback<FikiAccessToken>)

    fun updateUserEmail(userId: Long, oldEmail: String, newEmail: String, callback: Callback<AccessTokenRevokeResponse>)

    fun updateUserName(firstName: String, lastName: String, callback: Callback<FikiUser>)

    fun updateUserPassword(userId: Long, oldPassword: String, newPassword: String, callback: Callback<AccessTokenRevokeResponse>)

    fun updateUserProfile(userId: Long, firstName: String?, lastName: String?, oldPassword: String?, newPassword: String?, oldEmail: String?, newEmail: String?, callback: Callback<FikiAccessToken>)

    // Takes userMediaId before mediaId, the reverse of deleteUpload's order, so the two calls
    // cannot share a positional argument list.
    fun uploadDataParts(userMediaId: Long, mediaId: Int, fileData: String? = null, callback: Callback<AccessTokenRevokeResponse>)

    fun updateMatch(userId: Long, matchId: Long, answer: Int?, callback: Callback<FikiMatch>)

    fun deleteUpload(mediaId: Int, userMediaId: Long, callback: Callback<AccessTokenRevokeResponse>)

    fun updateNotification(userId: Long, notificationId: Long, acknowledge: Int, callback: Callback<FikiNotification>)

    // Apart from userId and callback every field is nullable with no default, so callers pass all
    // thirteen values positionally or by name.
    fun updateUser(userId: Long, facebookId: String?, instagramId: String?, userName: String?, age: Int?, birthday: String?, gender: String?, bio: String?, picture: String?, latitude: Float?, longitude: Float?, preference: Int?, activated: Int?, callback: Callback<FikiUser>)
}
