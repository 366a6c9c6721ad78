/*
 * Checks that PathFinder turns a content URI with no _data column into a copy in the app's cache
 * dir, named after the provider's display name, and leaves a file URI's path as it is. A small
 * ContentProvider answers only the name query. Robolectric's content resolver shadow supplies the
 * bytes, so the copy can only come from opening the stream.
 */
package com.talvanix.fiki.common

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns

import java.io.ByteArrayInputStream
import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The upload interactors read a picked photo or video through the path PathFinder gives.
 */
@RunWith(RobolectricTestRunner::class)
class PathFinderTest {
    private val context = RuntimeEnvironment.getApplication()

    // A gallery provider that names the file (OpenableColumns) but gives no _data path; the file's
    // bytes are registered with the content resolver
    class GalleryProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("clip.mp4")) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    }

    @Test
    fun contentWithoutDataColumnIsCopiedIntoTheCacheKeepingItsName() {
        // These are 10000 bytes cycling from 0 to 250, so a dropped or shifted chunk changes the
        // content; byte 251 is 0 again.
        val bytes = ByteArray(10000) { (it % 251).toByte() }
        val uri = Uri.parse("content://gallery/video/7")
        // The authority "gallery" matches the URI's, so the name query reaches GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))

        val path = PathFinder().getPath(context, uri)!!

        // The cache file takes the DISPLAY_NAME "clip.mp4".
        assertEquals(File(context.cacheDir, "clip.mp4").absolutePath, path)
        assertArrayEquals(bytes, File(path).readBytes())
        // A file URI comes back as its plain path.
        assertEquals("/sdcard/DCIM/a.jpg", PathFinder().getPath(context, Uri.parse("file:///sdcard/DCIM/a.jpg")))
    }
}
