package com.talvanix.fiki.common

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

/**
 * Routes every write through CountingSink to report progress. The percentage uses fileSize, not
 * contentLength, as its denominator.
 */
class CountingRequestBody (private val delegate: RequestBody,
                           private val fileSize: Long,
                           private val listener: Listener) : RequestBody() {

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    /**
     * Returns -1, OkHttp's value for an unknown length, when the delegate throws IOException.
     */
    override fun contentLength(): Long {
        try {
            return delegate.contentLength()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return -1
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val countingSink = CountingSink(sink)
        val bufferedSink = Okio.buffer(countingSink)
        delegate.writeTo(bufferedSink)
        // Pushes bytes still held in bufferedSink through the counting sink before returning.
        bufferedSink.flush()
    }

    interface Listener {
        fun onRequestProgress(bytesWritten: Int, contentLength: Long)
    }

    /**
     * Counts the bytes written through it and reports the upload
     * progress, as a percentage of the given file size, to the listener.
     */
    inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {

        // Here the size of upload goes.
        private var bytesWritten: Long = 0

        /**
         * Counts only after the delegate write returns, so a write that throws is not counted.
         * Example: fileSize 2000 with 500 bytes written gives 25. fileSize 0 gives infinity, which
         * toInt turns into Int.MAX_VALUE.
         */
        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)

            // Increment the bytes during upload.
            bytesWritten += byteCount
            // Calculate the percentage done
            val amount = (bytesWritten.toDouble() / fileSize.toDouble() * 100.0).toInt()
            // pass the amount to the listener
            listener.onRequestProgress(amount, contentLength())
        }
    }
}
