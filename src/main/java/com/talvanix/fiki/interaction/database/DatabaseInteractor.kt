package com.talvanix.fiki.interaction.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

import com.talvanix.fiki.R
import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.interaction.database.DatabaseInteractor.DatabaseContract.DatabaseColumns

/**
 * Database name and schema version come from resources; any change to db_version runs onUpgrade or
 * onDowngrade, and both drop every cached row.
 */
abstract class DatabaseInteractor
//region Properties
(context: Context, protected val logAdapter: LogAdaptation) : SQLiteOpenHelper(context, context.resources.getString(R.string.db_name), null, context.resources.getInteger(R.integer.db_version)) {

    //endregion

    //region Class variables
    object DatabaseContract {
        object DatabaseColumns : BaseColumns {
            const val tableName = "ApiResponses"
            const val primaryKey = "PK"
            // Column names are ApiResponseModel's field names: insert and select map fields to
            // columns by name.
            const val serviceNameKey = "serviceNameKey"
            const val queryStringKey = "queryStringKey"
            const val responseKey = "responseKey"
        }
    }
    //endregion

    //region Constants
    private val sqlCreateEntries = "CREATE TABLE " + DatabaseColumns.tableName + " (" +
            DatabaseColumns.primaryKey + " INTEGER PRIMARY KEY," +
            DatabaseColumns.serviceNameKey + " TEXT," +
            DatabaseColumns.queryStringKey + " TEXT," +
            DatabaseColumns.responseKey + " TEXT)"

    private val sqlDeleteEntries = "DROP TABLE IF EXISTS " + DatabaseColumns.tableName
    //endregion

    //region Abstract methods
    abstract fun open(): Boolean
    //endregion

    //region Super class overrides
    /** Close Database */
    override fun close() {
        // db holds the handle taken in open(); it is closed first, then the helper releases its
        // own reference.
        db?.close()

        super.close()
    }

    /** Create Database */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(sqlCreateEntries)

    /** Modify Database */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        //  Drop existing
        db.execSQL(sqlDeleteEntries)

        //  Create new with updates
        onCreate(db)
    }

    /** Revert prior modified Database */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A downgrade rebuilds the table the same way as an upgrade, losing its rows; without this
        // override SQLiteOpenHelper throws when the version goes down.
        onUpgrade(db, oldVersion, newVersion)
    }
    //endregion

    //region Protected properties
    protected var db: SQLiteDatabase? = null
    //endregion
}
