/*
 * Caches bitmaps as files in outputDir. buildLocalPath maps a remote URL to a file under outputDir
 * named after the URL's last path segment, and doesFileExist checks whether that file is there.
 * getImage decodes the cached file, while createImage decodes a stream and writes it out as JPEG.
 * Errors in path building, existence checks and writing are logged or swallowed rather than
 * thrown.
 */
package com.talvanix.fiki.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI

class LocalCacheAdapter (
    private val outputDir: File,
    private val logAdapter: LogAdaptation

) {

    /**
     * Returns null when the file is missing or cannot be decoded; ARGB_8888 uses 4 bytes per
     * pixel.
     */
    fun getImage(localPath: String) : Bitmap? {
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap = BitmapFactory.decodeFile(localPath, options)
        return bitmap
    }

    /**
     * For a URI path of /a/b/photo.jpg, lastIndexOf gives 4 and substring(5) gives photo.jpg; the
     * query is dropped, so URLs that share a file name share one cache file.
     */
    fun buildLocalPath(path: String?) : String {
        var file = ""
        try {
            val uri = URI(path)
            val pathBase = uri.path
            val i = uri.path.lastIndexOf('/')
            val filename = pathBase.substring(i + 1)

            file = outputDir.getAbsolutePath() + File.separator + filename
        } catch (e: Exception) {
            // A malformed or null path, or an opaque URI without a path, gets the fallback.
            logAdapter.w("Failed to build local path from " + path)
            e.printStackTrace()
        }

        return file
    }

    fun doesFileExist(localPath: String) : Boolean {
        var exists = false
        try {
            val localFile = File(localPath)
            // Any exception raised by the check leaves the result false.
            exists = (localFile != null && localFile.exists())
        } catch (e: Exception) {}
        return exists
    }

    @Throws(IOException::class)
    fun createImage(inputStream: InputStream?, localPath: String) : Bitmap? {
        // A null or undecodable stream yields null; the stream is not closed here.
        val bitmap = BitmapFactory.decodeStream(inputStream)

        if (bitmap != null) {
            // Cache locally
            createImage(bitmap, localPath)
        }

        return bitmap
    }

    @Throws(IOException::class)
    private fun createImage(bmp: Bitmap, absolutePath: String) {
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(absolutePath)
            // The output is JPEG at maximum quality, with no alpha channel, whatever extension
            // localPath has.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
        } catch (e: Exception) {
            logAdapter.w("Failed to create image: " + e.localizedMessage)
            e.printStackTrace()
        } finally {
            // out stays null when the FileOutputStream constructor threw, for example when the
            // directory is missing.
            if (out != null) {
                try {
                    out.close()
                } catch (e: IOException) {
                    Log.e(javaClass.canonicalName, "Failed to close image: " + e.localizedMessage)
                    e.printStackTrace()
                }
            }
        }

    }
}
