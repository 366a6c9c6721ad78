/*
 * Loads an image off the main thread. It reads the image from the local cache when a file already
 * exists at the cache path for the remote path. Otherwise it downloads the image over HTTP and
 * passes the response stream and local path to the cache's createImage. doInBackground returns the
 * Bitmap, or null if nothing was loaded. onPostExecute then hands it to successCallback, or calls
 * failureCallback with an "Image not found" error when it is null.
 */
package com.talvanix.fiki.command

import android.graphics.Bitmap
import android.os.AsyncTask

import com.talvanix.fiki.adapter.LocalCacheAdapter
import com.talvanix.fiki.adapter.LogAdaptation

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class DownloadImageCommand(
    private val path: String?,
    private val localCache: LocalCacheAdapter,
    private val logAdapter: LogAdaptation,
    private val successCallback: (image: Bitmap) -> Unit,
    private val failureCallback: (error: Throwable) -> Unit
    ): AsyncTask<Bitmap, Void, Bitmap?>() {

    @Suppress("DEPRECATION")
    override fun doInBackground(vararg bitmaps: Bitmap): Bitmap? {
        var image: Bitmap? = null

        // Any exception here, such as a malformed URL or a network error, is caught and logged,
        // which leaves image null so the failure callback runs.
        try {
            val localPath = localCache.buildLocalPath(path)
            if (localCache.doesFileExist(localPath)){
                image = localCache.getImage(localPath)
            } else {
                // Open a new URL and get the InputStream to load data from it.
                val url = URL(path)

                val connection = url.openConnection() as HttpURLConnection
                connection.connect()
                val status = connection.responseCode
                logAdapter.i(String.format(Locale.getDefault(), "status=[%d] remotePath=[%s] localPath=[%s]", status, path, localPath))
                // Any status other than 200 leaves image null.
                if (status == HttpURLConnection.HTTP_OK) {
                    image = localCache.createImage(connection.inputStream, localPath)
                } else {
                    logAdapter.e(String.format(Locale.getDefault(), "Failed to download audio. status=[%d] path=[%s]", status, path))
                }
            }
        } catch (error: Exception) {
            error.printStackTrace()
            error.message?.let {
                logAdapter.w(it)
            }
        }

        return image
    }

    /**
     * Runs on the main thread after doInBackground, so one of the two callbacks fires with the
     * result.
     */
    override fun onPostExecute(result: Bitmap?) {
        result?.let {
            successCallback(it)
        } ?: failureCallback.invoke(Throwable("Image not found"))
    }

}
