/*
 * Implements MediaCompression by handing each call to SiliCompressor, obtained from the stored
 * context on every call, and returning the library's result unchanged.
 */
package com.talvanix.fiki.common

import android.content.Context
import android.graphics.Bitmap

import com.iceteck.silicompressorr.SiliCompressor

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

class MediaCompressor(private val context: Context) : MediaCompression {
    @Throws(URISyntaxException::class)
    override fun compressVideo(videoPath: String, destinationDirectory: String): String {
        // Returns the path string SiliCompressor gives for the compressed video; a
        // URISyntaxException from the library passes through.
        return SiliCompressor.with(context).compressVideo(videoPath, destinationDirectory)
    }

    override fun compressImage(imagePath: String, destinationFile: File): String {
        return SiliCompressor.with(context).compress(imagePath, destinationFile, true)
    }

    @Throws(IOException::class)
    override fun compressBitmap(imagePath: String): Bitmap {
        return SiliCompressor.with(context).getCompressBitmap(imagePath, true)
    }
}
