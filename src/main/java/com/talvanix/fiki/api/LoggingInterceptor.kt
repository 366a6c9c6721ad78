package com.talvanix.fiki.api

import com.talvanix.fiki.adapter.LogAdaptation
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request and the status of its response, leaving the response body unread.
 */
class LoggingInterceptor(private val logAdapter: LogAdaptation) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        logAdapter.d("--> ${request.method()} ${request.url()}")
        val response = chain.proceed(request)
        logAdapter.d("<-- ${response.code()} ${response.message()} ${request.url()}")
        return response
    }
}
