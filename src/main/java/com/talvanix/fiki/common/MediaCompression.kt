/*
 * Declares video, image and bitmap compression; the video call may throw URISyntaxException and
 * the bitmap call IOException.
 */
package com.talvanix.fiki.common

import android.graphics.Bitmap

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

interface MediaCompression {
    @Throws(URISyntaxException::class)
    fun compressVideo(videoPath: String, destinationDirectory: String): String

    fun compressImage(imagePath: String, destinationFile: File): String

    @Throws(IOException::class)
    fun compressBitmap(imagePath: String): Bitmap

}
