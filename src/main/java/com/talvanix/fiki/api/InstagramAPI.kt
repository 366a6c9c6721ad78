package com.talvanix.fiki.api

import com.talvanix.fiki.adapter.InstagramAdapter
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * InstagramAPI
 *
 * Instagram's OAuth calls made by InstagramAdapter.
 */
interface InstagramAPI {

    @GET("oauth/authorize")
    fun authorize(): Call<InstagramAdapter.InstagramToken>

    @FormUrlEncoded
    @POST("oauth/access_token")
    fun getAccessToken(@Field("code") code: String): Call<InstagramAdapter.InstagramToken>
}
