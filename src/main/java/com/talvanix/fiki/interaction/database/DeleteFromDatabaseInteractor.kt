/*
 * Deletes rows of the ApiResponses table that match a where clause, where a null clause removes
 * every row, and returns how many rows were affected.
 */
package com.talvanix.fiki.interaction.database

import android.content.Context

import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.interaction.database.DatabaseInteractor.DatabaseContract.DatabaseColumns

class DeleteFromDatabaseInteractor(context: Context, logAdapter: LogAdaptation) : WriteDatabaseInteractor(context, logAdapter) {

    fun execute(whereClause: String?, whereArgs: Array<String>?): Int? {
        var rowsAffected: Int? = null
        try {

            // The count stays null unless open() has set db first, and a thrown error also gives
            // null.
            rowsAffected = db?.delete(DatabaseColumns.tableName, whereClause, whereArgs)

            this@DeleteFromDatabaseInteractor.logAdapter.v("total rows affected=$rowsAffected")
        } catch (e: Exception) {
            e.printStackTrace()
            rowsAffected = null
        }

        /** return affected count */
        return rowsAffected
    }
}
