/*
 * Reads ApiResponses rows into instances of a caller-given class and appends them to a
 * caller-given list. open() must run first to obtain a readable database. select then queries it,
 * creates one object per row through the class's no-argument constructor, copies each column into
 * the declared field of the same name, and adds the object through the list's add method, found by
 * reflection. Errors are logged and swallowed, so the list keeps whatever rows were added before
 * the failure.
 */
package com.talvanix.fiki.interaction.database

import android.content.Context
import android.database.Cursor

import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.interaction.database.DatabaseInteractor.DatabaseContract.DatabaseColumns

import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.Method

class QueryDatabaseInteractor(context: Context, logAdapter: LogAdaptation) : DatabaseInteractor(context, logAdapter) {

    //region Implemented interfaces
    override fun open(): Boolean {
        return try {
            // Getting readableDatabase may run the base class's onCreate or onUpgrade on first
            // access, which creates or rebuilds the table.
            db = readableDatabase

            true
        } catch (e: IOException) {
            e.message?.let { this@QueryDatabaseInteractor.logAdapter.e(it) }
            e.printStackTrace()

            false
        }
    }
    //endregion

    fun select(distinct: Boolean?, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, limit: String?, c: Class<*>, list: Any) {
        var cursor: Cursor? = null

        try {
            // Looked up once with an Object parameter, so list must expose add(Object), as any
            // java.util.List does; otherwise NoSuchMethodException ends the call before querying.
            val add: Method = list.javaClass.getMethod("add", Any::class.java)

            // distinct must be non-null, or the !! throws and nothing is read; without open(), db
            // is null and no query runs.
            db?.let { database ->
                cursor = database.query(distinct!!, DatabaseColumns.tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
            }

            cursor?.let { cursor ->
                logAdapter.v("total rows retrieved=${cursor.count}")

                // moveToFirst is only tried on a non-empty cursor; the do-while then visits every
                // row, including the first, once.
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    do {
                        //  Save total columns
                        val totalColumn = cursor.columnCount

                        //  Construct object
                        val t: Any = c.newInstance()

                        //  Iterate thru each column
                        for (i in 0 until totalColumn) {
                            //  Get column type
                            val type = cursor.getType(i)

                            //  Get declared field
                            val field: Field
                            try {
                                val columnName = cursor.getColumnName(i)
                                // Columns map to fields by exact name, so a projected column with
                                // no matching field, such as PK on ApiResponseModel, is logged and
                                // skipped.
                                field = t.javaClass.getDeclaredField(columnName)
                            } catch (e: NoSuchFieldException) {
                                logAdapter.w(e.localizedMessage)
                                continue
                            }
                            // Null columns match no branch of the when below, so the field keeps
                            // the value the constructor gave it.
                            val fieldType = field.type

                            //  Set accessible to set private variable
                            field.isAccessible = true

                            //  If we've got a value...
                            when (type) {
                                //  Store cursor value into appropriate field type
                                Cursor.FIELD_TYPE_BLOB -> field.set(t, cursor.getBlob(i))
                                // Only primitive double and float fields are filled; a field of
                                // any other type keeps its default.
                                Cursor.FIELD_TYPE_FLOAT -> {
                                    if (fieldType == Double::class.javaPrimitiveType) field.set(t, cursor.getDouble(i))
                                    else if (fieldType == Float::class.javaPrimitiveType) field.set(t, cursor.getFloat(i))
                                }
                                Cursor.FIELD_TYPE_INTEGER -> {
                                    // Any non-zero integer reads as true, e.g. 2 sets true and 0
                                    // sets false.
                                    if (fieldType == Boolean::class.javaPrimitiveType) field.set(t, cursor.getInt(i) != 0)
                                    else if (fieldType == Long::class.javaPrimitiveType) field.set(t, cursor.getLong(i))
                                    else if (fieldType == Int::class.javaPrimitiveType) field.set(t, cursor.getInt(i))
                                    else if (fieldType == Double::class.javaPrimitiveType) field.set(t, cursor.getDouble(i))
                                    else if (fieldType == Float::class.javaPrimitiveType) field.set(t, cursor.getFloat(i))
                                }
                                Cursor.FIELD_TYPE_STRING -> {
                                    //  Strip the quotes added by the escaping on insert
                                    var value: String? = cursor.getString(i)
                                    // Undoes the quoting added on insert, e.g. 'it''s' becomes it's.
                                    // Empty strings and values not both starting and ending with a
                                    // quote are kept as read.
                                    if (value != null && value.isNotEmpty() && value[0] == '\'' && value[value.length - 1] == '\'') value = value.substring(1, value.length - 1).replace("''", "'")
                                    field.set(t, value)
                                }
                            }

                            //  Reverse accessibility to prevent outside editing
                            field.isAccessible = false
                        }

                        //  Add model to list
                        add.invoke(list, t)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            // A missing no-argument constructor or a failed field assignment also lands here and
            // ends the walk; rows already added stay in list.
            e.printStackTrace()
            logAdapter.e(e.localizedMessage)
        } finally {
            //  Close cursor
            cursor?.close()
        }
    }
}
