/*
 * Builds a Retrofit client for the Instagram API and sends an authorize request and an
 * access-token request, whose results arrive in Retrofit callbacks. login and retrieveImages
 * instead get a success posted to a Handler after a delay. createInstagramAPI has to run before
 * any request, and execute calls it each time before enqueueing. isAuthenticated is the state that
 * login and logOut share. The nested classes are Gson models for the JSON replies.
 */
package com.talvanix.fiki.adapter

import android.app.Activity
import android.content.Intent
import android.os.Handler
import com.talvanix.fiki.api.InstagramAPI
import com.talvanix.fiki.api.LoggingInterceptor
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class InstagramAdapter (
        private val logAdapter: LogAdaptation
) {

    /**
     * Set to true only inside the delayed login callback, and reset to false by logOut.
     */
    var isAuthenticated: Boolean = false

    /**
     * An HTTP error reply is logged with its status code and message; a transport error only
     * prints its stack trace.
     */
    var tokenCallback : Callback<InstagramToken> = object : Callback<InstagramToken> {
        override fun onResponse(call: Call<InstagramToken>, response: Response<InstagramToken>) {
            if (response.isSuccessful) {
                val token = response.body()
            } else {
                logAdapter.d("Code: " + response.code() + " Message: " + response.message())
            }
        }

        override fun onFailure(call: Call<InstagramToken>, t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * execute enqueues both of its requests with this same object, so onResponse runs once per
     * request.
     */
    private var instagramTokensCallback : Callback<InstagramToken> = object : Callback<InstagramToken> {
        override fun onResponse(call: Call<InstagramToken>, response: Response<InstagramToken>) {
            if (response.isSuccessful) {
                val token = response.body()
            } else {
                //TODO handle error code
                logAdapter.d("Code: " + response.code() + " Message: " + response.message())

            }
        }

        override fun onFailure(call: Call<InstagramToken>, t: Throwable) {
            t.printStackTrace()
            // This call does nothing once unbind has cleared failureCallback, or if it was never
            // set.
            failureCallback?.invoke(t)
        }
    }

    private var instagramAPI: InstagramAPI? = null
    private var clientId: String? = null
    private var clientSecret: String? = null
    private var callbackUrl: String? = null

    /**
     * Set by callers and cleared by unbind; login and retrieveImages take their own callback
     * parameters rather than reading these fields.
     */
    var successCallback: ((tokens: ArrayList<InstagramToken>) -> Unit)? = null
    var failureCallback: ((throwable: Throwable) -> Unit)? = null

    // Handler() binds to the Looper of the thread that builds the adapter, the main thread.
    private val handler = Handler()

    /**
     * The user is signed in and the success callback fires once, about 3000 ms after the call,
     * through mockSuccess.
     */
    fun login(activity: Activity, successCallback: () -> Unit, failureCallback: (throwable: Throwable) -> Unit) {
        mockSuccess {
            isAuthenticated = true
            successCallback()
        }
    }

    fun logOut() {
        isAuthenticated = false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {}

    fun retrieveImages(successCallback: () -> Unit, failureCallback: (message: String) -> Unit) {
        mockSuccess { successCallback() }
    }

    private fun mockSuccess(successCallback: () -> Unit) {
        // The callback runs on the handler's thread, the main thread, after 3000 ms.
        handler.postDelayed({
            successCallback()
        }, 3000)
    }

    /**
     * Clearing these, and the pending mock answers, means the adapter no longer holds references
     * to whoever set them.
     */
    fun unbind() {
        successCallback = null
        failureCallback = null
        handler.removeCallbacksAndMessages(null)
    }



    fun execute() {
        // The client is rebuilt on every call, so instagramAPI is non-null by the time the calls
        // below run.
        createInstagramAPI()

        // Both requests are enqueued back to back and run asynchronously, so their responses can
        // arrive in either order.
        instagramAPI?.authorize()?.enqueue(instagramTokensCallback)
        instagramAPI?.getAccessToken("923")?.enqueue(instagramTokensCallback)
    }

    private fun createInstagramAPI() {
        val logging = LoggingInterceptor(logAdapter)

        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(logging)

        val gsonBuilder = GsonBuilder()
        // JSON dates are parsed with a literal T between date and time and an RFC 822 offset such
        // as +0000 at the end.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        val gson = gsonBuilder.create()

        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.instagram.com/")
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        instagramAPI = retrofit.create(InstagramAPI::class.java)
    }

    inner class InstagramResponse {
        var data: Array<Data>? = null
    }

    inner class Data {
        var images: Images? = null
            private set
        inner class Images {
            /**
             * With no SerializedName, Gson matches JSON keys to field names as written, which is
             * why these fields use snake case.
             */
            var standard_resolution: Standard_resolution? = null
                private set
            inner class Standard_resolution {
                val url: String? = null
            }
        }
        var user: User? = null
            private set
        inner class User {
            val full_name: String? = null
            val profile_picture: String? = null
        }
    }

    /**
     * This is a different class from Data.User, and InstagramToken.user refers to this one;
     * SerializedName maps the snake-case JSON keys onto camel-case fields.
     */
    inner class User {
        @SerializedName("id")
        var identifier: String? = null

        @SerializedName("username")
        var userName: String? = null

        @SerializedName("full_name")
        var fullName: String? = null

        @SerializedName("profile_picture")
        var profilePicture: String? = null
    }

    inner class InstagramToken {
        @SerializedName("access_token")
        var accessToken: String? = null

        var user: User? = null
    }

}
