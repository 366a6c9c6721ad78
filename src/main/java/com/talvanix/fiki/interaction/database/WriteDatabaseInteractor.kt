/*
 * Opens the database for writing and stores it in db, the handle that the insert and delete
 * subclasses use; returns false when opening throws an IOException.
 */
package com.talvanix.fiki.interaction.database

import android.content.Context

import com.talvanix.fiki.adapter.LogAdaptation

import java.io.IOException

open class WriteDatabaseInteractor : DatabaseInteractor {

    constructor(context: Context, logAdapter: LogAdaptation) : super(context, logAdapter)

    //region Implemented interfaces
    override fun open(): Boolean {
        return try {
            db = writableDatabase

            true
        } catch (ioException: IOException) {
            ioException.message?.let { logAdapter.e(it) }
            ioException.printStackTrace()

            false
        }
    }
    //endregion
}
