package com.talvanix.fiki.common

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileOutputStream

/**
 * Gives the file path behind a picked photo or video. A content Uri whose provider names no file
 * (no _data column) is copied into the cache directory, keeping its extension.
 */
class PathFinder {

    fun getPath(context: Context, uri: Uri): String? {
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> queryColumn(context, uri, "_data") ?: copyToCache(context, uri)
            else -> null
        }
    }

    private fun queryColumn(context: Context, uri: Uri, column: String): String? {
        return try {
            val cursor = context.contentResolver.query(uri, arrayOf(column), null, null, null) ?: return null
            try {
                val index = cursor.getColumnIndex(column)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            } finally {
                cursor.close()
            }
        } catch (e: Exception) {
            // Providers may refuse a column they do not have
            null
        }
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
        val name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME)?.substringAfterLast('/')
            ?: ("upload_" + System.currentTimeMillis() + (extension?.let { ".$it" } ?: ""))
        val file = File(context.cacheDir, name)
        try {
            FileOutputStream(file).let { output ->
                try {
                    input.copyTo(output)
                } finally {
                    output.close()
                }
            }
        } finally {
            input.close()
        }
        return file.absolutePath
    }
}
