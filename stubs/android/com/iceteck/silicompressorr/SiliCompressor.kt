/*
 * Videos are copied byte for byte, not re-encoded smaller as SiliCompressor does, so an uploaded
 * video keeps its full size. Images are decoded, downsampled by powers of two and scaled so the
 * longer side is at most MAX_SIDE, then written as JPEG at JPEG_QUALITY.
 */
package com.iceteck.silicompressorr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException

/**
 * Stand-in for SiliCompressor (not served), which shrinks photos and videos before upload. Images
 * are really recompressed with android.graphics: decoded, scaled down so that the longer side is at
 * most [MAX_SIDE] pixels when asked to, and written as JPEG. Video is copied to the destination, as
 * no transcoder exists here. Paths may be plain paths, file: URIs or content: URIs.
 */
class SiliCompressor private constructor(private val context: Context) {

    /** Copies the video at [videoPath] into [destinationDirectory]; returns the new file's path. */
    @Throws(URISyntaxException::class)
    fun compressVideo(videoPath: String, destinationDirectory: String): String {
        val source = fileOf(videoPath)
        val name = source?.name ?: (Uri.parse(videoPath).lastPathSegment ?: "video") + ".mp4"
        val target = File(destinationDirectory, name)
        if (source != null && source.canonicalFile == target.canonicalFile) return target.absolutePath
        target.parentFile?.mkdirs()
        open(videoPath).use { input -> target.outputStream().use { input.copyTo(it) } }
        return target.absolutePath
    }

    /**
     * Writes the image at [imagePath] as JPEG to [destination] (into it, under the image's name, when
     * it is a directory); returns the written file's path.
     */
    fun compress(imagePath: String, destination: File, scaleDown: Boolean): String {
        val target = if (destination.isDirectory)
            File(destination, (fileOf(imagePath)?.nameWithoutExtension ?: "image") + ".jpg") else destination
        val bitmap = getCompressBitmap(imagePath, scaleDown)
        target.parentFile?.mkdirs()
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return target.absolutePath
    }

    /** Decodes the image at [imagePath], scaled down when asked to. */
    @Throws(IOException::class)
    fun getCompressBitmap(imagePath: String, scaleDown: Boolean): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(imagePath).use { BitmapFactory.decodeStream(it, null, bounds) }
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        while (scaleDown && longer / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = open(imagePath).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Not an image: $imagePath")
        val side = maxOf(decoded.width, decoded.height)
        if (!scaleDown || side <= MAX_SIDE) return decoded
        val scale = MAX_SIDE.toFloat() / side
        return Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1), true)
    }

    private fun fileOf(path: String): File? = when {
        path.startsWith("content:") -> null
        path.startsWith("file:") -> File(URI(path))
        else -> File(path)
    }

    private fun open(path: String): InputStream =
        fileOf(path)?.let { FileInputStream(it) }
            ?: context.contentResolver.openInputStream(Uri.parse(path))
            ?: throw IOException("Cannot open $path")

    companion object {
        const val MAX_SIDE = 1280
        const val JPEG_QUALITY = 80

        @JvmStatic
        fun with(context: Context) = SiliCompressor(context)
    }
}
