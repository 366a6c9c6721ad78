package com.talvanix.fiki.interaction.database

import android.content.Context
import android.os.Environment

import com.talvanix.fiki.R

import java.io.File

class RemoveDatabaseInteractor(private val context: Context?) {

    /**
     * Deletes the database, and a file named after it from app files, the external storage root and
     * the download cache. A null context or a missing file is silently ignored.
     */
    fun execute() {
        context?.let { context ->
            context.resources.getString(R.string.db_name).let { dbName ->
                context.deleteDatabase(dbName)

                //region Local drive file
                context.filesDir.let { filesDir ->
                    File(filesDir, dbName).let { dbFile ->
                        dbFile.delete()
                    }
                }
                //endregion

                //region External drive file
                Environment.getExternalStorageDirectory().absolutePath.let { path ->
                    File(path, dbName).let { dbFile ->
                        dbFile.delete()
                    }
                }
                //endregion

                //region Download cache file
                Environment.getDownloadCacheDirectory().absolutePath.let { path ->
                    File(path, dbName).let { dbFile ->
                        dbFile.delete()
                    }
                }
                //endregion
            }
        }
    }
}
