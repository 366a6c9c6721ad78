/*
 * Describes a REST backend as a Retrofit service in which each method binds one endpoint (verb,
 * path, form, query, multipart or header encoding) and returns an unexecuted Call that the caller
 * must execute or enqueue. Credentials come from the companion object, whose default argument
 * expressions are evaluated on every call. Writes send the token as a Bearer Authorization header,
 * and reads send it as an access_token query parameter. Login, registration, logout and
 * password-recovery calls add client id, secret, grant type and related values from private
 * constants. A token assigned to accessToken is therefore picked up by every later call that
 * leaves its credential argument at the default.
 */
package com.talvanix.fiki.api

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
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface FikiAPI {

    // Add Match
    @POST("notifications/matches")
    @FormUrlEncoded
    fun addMatch(@Field("user_id") userId: Long,
                 @Field("pid1") senderId: Long,
                 @Field("pid2") recipientId: Long,
                 @Field("answer") answer: Int?,
                 @Field("t") logLevel: Int? = null,
                 @Field("localHost") useLocalHost: Int? = null,
                 @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                 @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiMatch>

    // Add Message
    @POST("notifications/messages")
    @FormUrlEncoded
    fun addMessage(@Field("user_id") userId: Long,
                   @Field("pid1") senderId: Long,
                   @Field("pid2") recipientId: Long,
                   @Field("message") message: String,
                   @Field("type") type: Int,
                   @Field("acknowledge") acknowledge: Int = 0,
                   @Field("t") logLevel: Int? = null,
                   @Field("localHost") useLocalHost: Int? = null,
                   @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                   @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiMessage>

    // Add User Photo
    @POST("photos")
    @FormUrlEncoded
    fun addPhoto(@Field("type") type: Int = 1,
                 @Field("photoID") mediaSourceId: String? = null,
                 @Field("file") fileName: String,
                 @Field("fileExtension") fileExtension: String,
                 @Field("default_profile") isProfileImage: Int? = null,
                 @Field("t") logLevel: Int? = null,
                 @Field("localHost") useLocalHost: Int? = null,
                 @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                 @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiPhoto>

    // Add User Video
    @POST("videos")
    @FormUrlEncoded
    fun addVideo(@Field("file") fileName: String,
                 @Field("fileExtension") fileExtension: String,
                 @Field("t") logLevel: Int? = null,
                 @Field("localHost") useLocalHost: Int? = null,
                 @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                 @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiVideo>

    // Archive Chat Discussion
    @POST("chat")
    @FormUrlEncoded
    fun archiveChatDiscussion(@Field("user_id") userId: Long,
                              @Field("person_id") personId: Long,
                              @Field("isRead") isRead: Int? = null,
                              @Field("isArchived") isArchived: Int? = null,
                              @Field("t") logLevel: Int? = null,
                              @Field("localHost") useLocalHost: Int? = null,
                              @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                              @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>


    // Delete Dashboard Messages
    @PUT("dashboard/messages")
    fun deleteDashboardMessages(@Query("user_id") userId: Long,
                                @Query("person_id") personId: Long,
                                @Query("t") logLevel: Int? = null,
                                @Query("localHost") useLocalHost: Int? = null,
                                @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                                @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Delete Match
    @DELETE("matches")
    fun deleteMatch(@Query("user_id") userId: Long,
                    @Query("id") matchId: Long,
                    @Query("t") logLevel: Int? = null,
                    @Query("localHost") useLocalHost: Int? = null,
                    @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                    @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Delete Match by Pair
    @DELETE("notifications/matches")
    fun deleteMatchByPair(@Query("user_id") userId: Long,
                          @Query("pid1") pid1: Long,
                          @Query("pid2") pid2: Long,
                          @Query("t") logLevel: Int? = null,
                          @Query("localHost") useLocalHost: Int? = null,
                          @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                          @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Delete Message
    @DELETE("messages")
    fun deleteMessage(@Query("user_id") userId: Long,
                      @Query("id") messageId: Long,
                      @Query("t") logLevel: Int? = null,
                      @Query("localHost") useLocalHost: Int? = null,
                      @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                      @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Delete Notification
    @DELETE("notifications")
    fun deleteNotification(@Query("user_id") userId: Long,
                           @Query("id") notificationId: Long,
                           @Query("t") logLevel: Int? = null,
                           @Query("localHost") useLocalHost: Int? = null,
                           @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                           @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Delete Upload Reference
    @DELETE("upload")
    fun deleteUpload(@Query("mediaId") mediaId: Int,
                     @Query("userMediaId") userMediaId: Long,
                     @Query("useLegacy") useLegacy: Int? = null,
                     @Query("t") logLevel: Int? = null,
                     @Query("localHost") useLocalHost: Int? = null,
                     @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                     @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Dislike
    @DELETE("users/dislike")
    fun dislike(@Query("user_id") userId: Long,
                @Query("t") logLevel: Int? = null,
                @Query("localHost") useLocalHost: Int? = null,
                @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Get available Port
    @GET("upload/port")
    fun getAvailablePort(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                         @Query("t") logLevel: Int? = null,
                         @Query("localHost") useLocalHost: Int? = null,
                         @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiAvailablePort>

    // Get Chat Discussion
    @GET("chat")
    fun getChatDiscussion(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                          @Query("user_id") userId: Long,
                          @Query("person_id") personId: Long,
                          @Query("limit") limit: String? = null,
                          @Query("t") logLevel: Int? = null,
                          @Query("localHost") useLocalHost: Int? = null,
                          @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Get Configured Media
    @GET("config/media")
    fun getConfiguredMedia(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                           @Query("t") logLevel: Int? = null,
                           @Query("localHost") useLocalHost: Int? = null,
                           @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<List<FikiMediaConfig>>

    // Get Dashboard Messages
    @GET("dashboard/messages")
    fun getDashboardMessages(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                             @Query("limit") limit: String? = null,
                             @Query("useLegacy") useLegacy: Int? = null,
                             @Query("t") logLevel: Int? = null,
                             @Query("localHost") useLocalHost: Int? = null,
                             @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Get Dashboard Notifications
    @GET("dashboard/notifications")
    fun getDashboardNotifications(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                                  @Query("limit") limit: String? = null,
                                  @Query("useLegacy") useLegacy: Int? = null,
                                  @Query("t") logLevel: Int? = null,
                                  @Query("localHost") useLocalHost: Int? = null,
                                  @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Get Matches
    @GET("matches")
    fun getMatches(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                   @Query("pid1") userId: Long,
                   @Query("t") logLevel: Int? = null,
                   @Query("localHost") useLocalHost: Int? = null,
                   @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Get Messages
    @GET("messages")
    fun getMessages(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                    @Query("pid1") userId: Long,
                    @Query("limit") limit: String? = null,
                    @Query("t") logLevel: Int? = null,
                    @Query("localHost") useLocalHost: Int? = null,
                    @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Get Notifications
    @GET("notifications")
    fun getNotifications(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                         @Query("user_id") userId: Long,
                         @Query("context") personId: Long? = null,
                         @Query("limit") limit: String? = null,
                         @Query("t") logLevel: Int? = null,
                         @Query("localHost") useLocalHost: Int? = null,
                         @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Get Preferences
    @GET("preferences")
    fun getPreferences(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                       @Query("user_id") userId: Long,
                       @Query("t") logLevel: Int? = null,
                       @Query("localHost") useLocalHost: Int? = null,
                       @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiPreferences>

    // Get Specific User Details
    @GET("users")
    fun getUser(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                @Query("user_id") userId: Long,
                @Query("t") logLevel: Int? = null,
                @Query("localHost") useLocalHost: Int? = null,
                @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUser>

    // Get User Media
    @GET("profile/media")
    fun getUserMedia(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                     @Query("user_id") userId: Long?,
                     @Query("useLegacy") useLegacy: Int? = null,
                     @Query("limit") limit: String? = null,
                     @Query("t") logLevel: Int? = null,
                     @Query("localHost") useLocalHost: Int? = null,
                     @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Get User Profile
    @GET("account")
    fun getUserProfile(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                       @Query("user_id") userId: Long? = null,
                       @Query("useLegacy") useLegacy: Int? = null,
                       @Query("t") logLevel: Int? = null,
                       @Query("localHost") useLocalHost: Int? = null,
                       @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUserProfile>

    // Like
    @POST("users/like")
    @FormUrlEncoded
    fun like(@Field("user_id") userId: Long,
             @Field("t") logLevel: Int?  = null,
             @Field("localHost") useLocalHost: Int? = null,
             @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
             @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiMatch>

    // Login
    @POST("login")
    @FormUrlEncoded
    fun login(@Field("grant_type") grantType: String = FikiAPI.grantType,
              @Field("client_id") clientId: String = FikiAPI.clientId,
              @Field("client_secret") clientSecret: String = FikiAPI.clientSecret,
              @Field("username") userName: String,
              @Field("password") password: String,
              @Field("t") logLevel: Int? = null,
              @Field("localHost") useLocalHost: Int? = null,
              @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiAccessToken>

    // Login via Facebook
    @POST("facebook/login")
    @FormUrlEncoded
    fun loginViaFacebook(@Field("grant_type") grantType: String = FikiAPI.authorizationGrantType,
                         @Field("client_id") clientId: String = FikiAPI.authorizationClientId,
                         @Field("client_secret") clientSecret: String = FikiAPI.clientSecret,
                         @Field("response_type") responseType: String = FikiAPI.authorizationResponseType,
                         @Field("state") state: String = FikiAPI.authorizationState,
                         @Field("facebookUserId") facebookUserId: String? = null,
                         @Field("fbid") fbid: String,
                         @Field("user_id") userId: String? = null,
                         @Field("first_name") firstName: String,
                         @Field("last_name") lastName: String,
                         @Field("username") username: String? = null,
                         @Field("emailAddress") emailAddress: String,
                         @Field("latitude") latitude: Float? = null,
                         @Field("longitude") longitude: Float? = null,
                         @Field("t") logLevel: Int? = null,
                         @Field("localHost") useLocalHost: Int? = null,
                         @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiAccessToken>

    // Logout
    @POST("logout")
    @FormUrlEncoded
    fun logout(@Field("grant_type") grantType: String = FikiAPI.grantType,
               @Field("client_id") clientId: String = FikiAPI.clientId,
               @Field("client_secret") clientSecret: String = FikiAPI.clientSecret,
               @Field("t") logLevel: Int? = null,
               @Field("localHost") useLocalHost: Int? = null,
               @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
               @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Register
    @POST("register")
    @FormUrlEncoded
    fun register(@Field("grant_type") grantType: String = FikiAPI.grantType,
                 @Field("client_id") clientId: String = FikiAPI.clientId,
                 @Field("client_secret") clientSecret: String = FikiAPI.clientSecret,
                 @Field("first_name") firstName: String,
                 @Field("last_name") lastName: String,
                 @Field("username") userName: String,
                 @Field("birthday") birthday: String,
                 @Field("emailAddress") email: String,
                 @Field("password") password: String,
                 @Field("latitude") latitude: Float?,
                 @Field("longitude") longitude: Float?,
                 @Field("t") logLevel: Int? = null,
                 @Field("localHost") useLocalHost: Int? = null,
                 @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiAccessToken>

    // Reset Password
    @POST("account/password/reset")
    @FormUrlEncoded
    fun resetPassword(@Field("grant_type") grantType: String = FikiAPI.authorizationGrantType,
                      @Field("client_id") clientId: String = FikiAPI.passwordResetClientId,
                      @Field("client_secret") clientSecret: String = FikiAPI.clientSecret,
                      @Field("response_type") responseType: String = FikiAPI.authorizationResponseType,
                      @Field("code") authorizationCode: String? = null,
                      @Field("password") newPassword: String,
                      @Field("state") state: String = "reset",
                      @Field("t") logLevel: Int? = null,
                      @Field("localHost") useLocalHost: Int? = null,
                      @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                      @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Retrieve People
    @GET("people")
    fun retrievePeople(@Query("access_token") accessToken: String = FikiAPI.accessToken,
                       @Query("radius") radius: Int,
                       @Query("latitude") latitude: Float? = null,
                       @Query("longitude") longitude: Float? = null,
                       @Query("first") first: Int? = null,
                       @Query("total") total: Int? = null,
                       @Query("useLegacy") useLegacy: Int? = null,
                       @Query("t") logLevel: Int? = null,
                       @Query("localHost") useLocalHost: Int? = null,
                       @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Send Password Recovery Link
    @POST("account/password/recover")
    @FormUrlEncoded
    fun sendPasswordLink(@Field("grant_type") grantType: String = FikiAPI.authorizationGrantType,
                         @Field("client_id") clientId: String = FikiAPI.passwordResetClientId,
                         @Field("client_secret") clientSecret: String = FikiAPI.clientSecret,
                         @Field("response_type") responseType: String = FikiAPI.authorizationResponseType,
                         @Field("state") state: String = FikiAPI.authorizationState,
                         @Field("emailAddress") email: String,
                         @Field("t") logLevel: Int? = null,
                         @Field("localHost") useLocalHost: Int? = null,
                         @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                         @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Set Default Profile Media
    @POST("profile/media")
    @FormUrlEncoded
    fun setDefaultProfileMedia(@Field("userMediaId") userMediaId: Long,
                               @Field("useLegacy") useLegacy: Int? = null,
                               @Field("t") logLevel: Int? = null,
                               @Field("localHost") useLocalHost: Int? = null,
                               @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                               @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Start Uploading (photo)
    @POST("upload/start")
    @FormUrlEncoded
    fun startUploadingPhoto(@Field("mediaId") mediaId: Int,
                            @Field("mediaSourceId") mediaSourceId: Int? = 0,
                            @Field("source") source: String? = null,
                            @Field("file_url") fileUrl: String? = null,
                            @Field("socket_requested") isSocketRequested: Int? = null,
                            @Field("portId") portId: Int? = null,
                            @Field("fileName") fileName: String? = null,
                            @Field("fileExtension") fileExtension: String? = null,
                            @Field("file_data") fileData: String? = null,
                            @Field("useLegacy") useLegacy: Int? = null,
                            @Field("t") logLevel: Int? = null,
                            @Field("localHost") useLocalHost: Int? = null,
                            @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                            @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiPhoto>

    // Start Uploading (user media)
    @POST("upload/start")
    @FormUrlEncoded
    fun startUploadingUserMedia(@Field("mediaId") mediaId: Int,
                                @Field("mediaSourceId") mediaSourceId: Int? = 0,
                                @Field("source") source: String? = null,
                                @Field("file_url") fileUrl: String? = null,
                                @Field("socket_requested") isSocketRequested: Int? = null,
                                @Field("portId") portId: Int? = null,
                                @Field("fileName") fileName: String? = null,
                                @Field("fileExtension") fileExtension: String? = null,
                                @Field("file_data") fileData: String? = null,
                                @Field("useLegacy") useLegacy: Int? = null,
                                @Field("t") logLevel: Int? = null,
                                @Field("localHost") useLocalHost: Int? = null,
                                @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                                @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUserMedia>

    // Start Uploading (video)
    @POST("upload/start")
    @FormUrlEncoded
    fun startUploadingVideo(@Field("mediaId") mediaId: Int,
                            @Field("mediaSourceId") mediaSourceId: Int? = 0,
                            @Field("source") source: String? = null,
                            @Field("file_url") fileUrl: String? = null,
                            @Field("socket_requested") isSocketRequested: Int? = null,
                            @Field("portId") portId: Int? = null,
                            @Field("fileName") fileName: String? = null,
                            @Field("fileExtension") fileExtension: String? = null,
                            @Field("file_data") fileData: String? = null,
                            @Field("useLegacy") useLegacy: Int? = null,
                            @Field("t") logLevel: Int? = null,
                            @Field("localHost") useLocalHost: Int? = null,
                            @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                            @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiVideo>

    // Update Coordinates
    @POST("users/location")
    @FormUrlEncoded
    fun updateCoordinates(@Field("latitude") latitude: Float?,
                          @Field("longitude") longitude: Float?,
                          @Field("preference") preference: Int? = null,
                          @Field("t") logLevel: Int? = null,
                          @Field("localHost") useLocalHost: Int? = null,
                          @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                          @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUser>

    // Update Dashboard Messages
    @POST("notifications/messages")
    @FormUrlEncoded
    fun updateDashboardMessages(@Field("user_id") userId: Long,
                                @Field("person_id") personId: Long,
                                @Field("acknowledge") acknowledge: Int = 0,
                                @Field("t") logLevel: Int? = null,
                                @Field("localHost") useLocalHost: Int? = null,
                                @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                                @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Update Match
    @POST("matches")
    @FormUrlEncoded
    fun updateMatch(@Field("user_id") userId: Long,
                    @Field("id") matchId: Long,
                    @Field("answer") answer: Int?,
                    @Field("t") logLevel: Int? = null,
                    @Field("localHost") useLocalHost: Int? = null,
                    @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                    @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiMatch>

    // Update Message
    @POST("messages")
    @FormUrlEncoded
    fun updateMessage(@Field("user_id") userId: Long,
                      @Field("id") messageId: Long,
                      @Field("acknowledge") acknowledge: Int?,
                      @Field("read_for_pid1") isRead: Int?,
                      @Field("archive_for_pid1") isArchived: Int?,
                      @Field("t") logLevel: Int? = null,
                      @Field("localHost") useLocalHost: Int? = null,
                      @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                      @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiMessage>

    // Update Notification
    @POST("notifications")
    @FormUrlEncoded
    fun updateNotification(@Field("user_id") userId: Long,
                           @Field("id") notificationId: Long,
                           @Field("isAcknowledged") acknowledge: Int?,
                           @Field("t") logLevel: Int? = null,
                           @Field("localHost") useLocalHost: Int? = null,
                           @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                           @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiNotification>

    // Update Password
    @POST("account/password")
    @FormUrlEncoded
    fun updatePassword(@Field("user_id") userId: Long,
                       @Field("oldPassword") oldPassword: String,
                       @Field("newPassword") newPassword: String,
                       @Field("t") logLevel: Int? = null,
                       @Field("localHost") useLocalHost: Int? = null,
                       @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                       @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Update Preferences
    @POST("preferences")
    @FormUrlEncoded
    fun updatePreferences(@Field("id") identifier: Long,
                          @Field("user_id") userId: Long,
                          @Field("discoverable") discoverable: Int?,
                          @Field("age_minimum") minimumAge: Int?,
                          @Field("age_maximum") maximumAge: Int?,
                          @Field("distance_maximum") radius: Int?,
                          @Field("men") men: Int?,
                          @Field("women") women: Int?,
                          @Field("friendship") friendship: Int?,
                          @Field("dating") dating: Int?,
                          @Field("casual") casual: Int?,
                          @Field("newMessages") newMessages: Int?,
                          @Field("newMatches") newMatches: Int?,
                          @Field("newAdmirers") newAdmirers: Int?,
                          @Field("deviceToken") deviceToken: String?,
                          @Field("t") logLevel: Int? = null,
                          @Field("localHost") useLocalHost: Int? = null,
                          @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                          @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiPreferences>

    // Update User
    @POST("users")
    @FormUrlEncoded
    fun updateUser(@Field("user_id") userId: Long,
                   @Field("fbid") facebookId: String?,
                   @Field("insta_id") instagramId: String?,
                   @Field("userName") userName: String?,
                   @Field("age") age: Int?,
                   @Field("birthday") birthday: String?,
                   @Field("sex") gender: String?,
                   @Field("bio") bio: String?,
                   @Field("picture") picture: String?,
                   @Field("latitude") latitude: Float?,
                   @Field("longitude") longitude: Float?,
                   @Field("preference") preference: Int?,
                   @Field("activated") activated: Int?,
                   @Field("t") logLevel: Int? = null,
                   @Field("localHost") useLocalHost: Int? = null,
                   @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                   @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUser>

    // Update User Email
    @POST("account/email")
    @FormUrlEncoded
    fun updateUserEmail(@Field("user_id") userId: Long,
                        @Field("oldEmail") oldEmail: String,
                        @Field("newEmail") newEmail: String,
                        @Field("t") logLevel: Int? = null,
                        @Field("localHost") useLocalHost: Int? = null,
                        @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                        @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Update User Name
    @POST("account/name")
    @FormUrlEncoded
    fun updateUserName(@Field("first_name") firstName: String,
                       @Field("last_name") lastName: String,
                       @Field("t") logLevel: Int? = null,
                       @Field("localHost") useLocalHost: Int? = null,
                       @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                       @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUser>

    // Update User Password
    @POST("account/password")
    @FormUrlEncoded
    fun updateUserPassword(@Field("user_id") userId: Long,
                           @Field("oldPassword") oldPassword: String,
                           @Field("newPassword") newPassword: String,
                           @Field("t") logLevel: Int? = null,
                           @Field("localHost") useLocalHost: Int? = null,
                           @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                           @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Update User Profile
    @POST("account")
    @FormUrlEncoded
    fun updateUserProfile(@Field("user_id") userId: Long,
                          @Field("first_name") firstName: String?,
                          @Field("last_name") lastName: String?,
                          @Field("oldPassword") oldPassword: String?,
                          @Field("newPassword") newPassword: String?,
                          @Field("oldEmail") oldEmail: String?,
                          @Field("newEmail") newEmail: String?,
                          @Field("t") logLevel: Int? = null,
                          @Field("localHost") useLocalHost: Int? = null,
                          @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                          @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiAccessToken>

    // Upload Data Parts
    @POST("upload/start")
    @FormUrlEncoded
    fun uploadDataParts(@Field("userMediaId") userMediaId: Long,
                        @Field("mediaId") mediaId: Int,
                        @Field("file_data") fileData: String? = null,
                        @Field("useLegacy") useLegacy: Int? = null,
                        @Field("t") logLevel: Int? = null,
                        @Field("localHost") useLocalHost: Int? = null,
                        @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                        @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<AccessTokenRevokeResponse>

    // Upload Media
    @POST("upload")
    @Multipart
    fun uploadMedia(@Part("mediaId") mediaId: RequestBody,
                    @Part("mediaSourceId") mediaSourceId: RequestBody? = null,
                    @Part("source") source: RequestBody? = null,
                    @Part("fileExtension") fileExtension: RequestBody? = null,
                    @Part media: MultipartBody.Part,
                    @Part("useLegacy") useLegacy: Int? = null,
                    @Part("t") logLevel: RequestBody? = null,
                    @Part("localHost") useLocalHost: RequestBody? = null,
                    @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                    @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<JsonElement>

    // Upload Photo
    @POST("upload")
    @FormUrlEncoded
    fun uploadPhoto(@Field("mediaId") mediaId: Int? = 1,
                    @Field("type") mediaSourceId: Int? = 1,
                    @Field("photoId") source: String? = null,
                    @Field("file") fileName: String? = null,
                    @Field("fileExtension") fileExtension: String? = null,
                    @Field("file_data") fileData: String,
                    @Field("useLegacy") useLegacy: Int? = null,
                    @Field("t") logLevel: Int? = null,
                    @Field("localHost") useLocalHost: Int? = null,
                    @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                    @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiPhoto>

    // Upload Video (form)
    @POST("upload")
    @FormUrlEncoded
    fun uploadVideo(@Field("mediaId") mediaId: Int,
                    @Field("mediaSourceId") mediaSourceId: Int? = 0,
                    @Field("source") source: String? = null,
                    @Field("socket_requested") isSocketRequested: Int? = null,
                    @Field("portId") portId: Int? = null,
                    @Field("fileName") fileName: String? = null,
                    @Field("fileExtension") fileExtension: String? = null,
                    @Field("file_data") fileData: String,
                    @Field("useLegacy") useLegacy: Int? = null,
                    @Field("t") logLevel: Int? = null,
                    @Field("localHost") useLocalHost: Int? = null,
                    @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                    @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiVideo>

    // Upload Video (multipart)
    @POST("upload")
    @Multipart
    fun uploadVideo(@Part("mediaId") mediaId: RequestBody,
                    @Part("mediaSourceId") mediaSourceId: RequestBody? = null,
                    @Part("source") source: RequestBody? = null,
                    @Part("socket_requested") isSocketRequested: RequestBody? = null,
                    @Part("portId") portId: RequestBody? = null,
                    @Part("fileName") fileName: RequestBody? = null,
                    @Part("fileExtension") fileExtension: RequestBody? = null,
                    @Part video: MultipartBody.Part,
                    @Part("useLegacy") useLegacy: Int? = null,
                    @Part("t") logLevel: RequestBody? = null,
                    @Part("localHost") useLocalHost: RequestBody? = null,
                    @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                    @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUserMedia>

    // Upload Photo (v1)
    @POST("upload")
    @FormUrlEncoded
    fun uploadv1(@Field("mediaId") mediaId: Int,
                 @Field("mediaSourceId") mediaSourceId: Int? = 0,
                 @Field("source") source: String? = null,
                 @Field("file_url") fileUrl: String? = null,
                 @Field("socket_requested") isSocketRequested: Int? = null,
                 @Field("portId") portId: Int? = null,
                 @Field("fileName") fileName: String? = null,
                 @Field("fileExtension") fileExtension: String? = null,
                 @Field("file_data") fileData: String? = null,
                 @Field("useLegacy") useLegacy: Int? = null,
                 @Field("t") logLevel: Int? = null,
                 @Field("localHost") useLocalHost: Int? = null,
                 @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                 @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiPhoto>

    // Upload User Media (v2)
    @POST("upload")
    @FormUrlEncoded
    fun uploadv2(@Field("mediaId") mediaId: Int,
                 @Field("mediaSourceId") mediaSourceId: Int? = 0,
                 @Field("source") source: String? = null,
                 @Field("file_url") fileUrl: String? = null,
                 @Field("socket_requested") isSocketRequested: Int? = null,
                 @Field("portId") portId: Int? = null,
                 @Field("fileName") fileName: String? = null,
                 @Field("fileExtension") fileExtension: String? = null,
                 @Field("file_data") fileData: String? = null,
                 @Field("useLegacy") useLegacy: Int? = null,
                 @Field("t") logLevel: Int? = null,
                 @Field("localHost") useLocalHost: Int? = null,
                 @Header("Authorization") accessToken: String = "Bearer ${FikiAPI.accessToken}",
                 @Header("User-Agent") userAgent: String = "Fiki-Android"): Call<FikiUserMedia>

    /**
     * Holds the state shared by all the interface's default arguments. That state is one mutable
     * token plus fixed OAuth-style parameters. Because the defaults read these members at call
     * time rather than when the service is built, reassigning accessToken affects all later
     * requests with no need to recreate the Retrofit instance. The private constants cannot be
     * referenced from outside this interface, but any caller can still override them by passing an
     * explicit argument. For example, login(userName = "a", password = "b", clientId = "other")
     * sends the supplied client_id in place of clientId.
     */
    companion object {

        // Token used for the default Authorization header and access_token query
        var accessToken: String = ""
        // Sent as client_id only by loginViaFacebook. The password-based login, logout and
        // register calls use clientId instead, and resetPassword and sendPasswordLink use
        // passwordResetClientId. Changing this value affects only the social login request.
        private const val authorizationClientId = "fiki_facebook_client"
        // Default grant_type for loginViaFacebook, resetPassword and sendPasswordLink. All three
        // are paired with authorizationResponseType in the response_type field. The login, logout
        // and register calls send grantType instead, so the two grant constants must not be
        // swapped when adding a new credential endpoint.
        private const val authorizationGrantType = "authorization_code"
        // Default response_type for the same three methods that use authorizationGrantType:
        // loginViaFacebook, resetPassword and sendPasswordLink. No other method sends a
        // response_type field.
        private const val authorizationResponseType = "code"
        // Default state field for loginViaFacebook and sendPasswordLink. resetPassword does not
        // use this constant, because its state parameter defaults to the literal "reset".
        private const val authorizationState = "1234567890"
        // Default client_id for login, logout and register, the three methods that send grantType
        // as grant_type. Each of them also sends clientSecret.
        private const val clientId = "fiki_client"
        // Default client_secret for every credential-bearing call: login, loginViaFacebook,
        // logout, register, resetPassword and sendPasswordLink. The same value is paired with each
        // of the three client ids defined here. Changing it therefore affects all six requests at
        // once.
        private const val clientSecret = "YOUR_CLIENT_SECRET"
        // Default grant_type for login, logout and register. These calls pair it with clientId and
        // clientSecret in the form body alongside their own fields, such as username and password
        // for login.
        private const val grantType = "password"
        // Default client_id for resetPassword and sendPasswordLink. Both calls also carry the
        // Bearer Authorization header from accessToken in addition to these form fields.
        private const val passwordResetClientId = "fiki_password_client"
    }
}
