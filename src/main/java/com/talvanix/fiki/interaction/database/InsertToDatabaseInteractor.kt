package com.talvanix.fiki.interaction.database

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils

import com.talvanix.fiki.adapter.LogAdaptation
import com.talvanix.fiki.interaction.database.DatabaseInteractor.DatabaseContract.DatabaseColumns

class InsertToDatabaseInteractor(context: Context, logAdapter: LogAdaptation) : WriteDatabaseInteractor(context, logAdapter) {

    /**
     * Each declared field of model becomes a column named after the field, and one row is
     * inserted. Returns true for a null model, and false on an exception or a failed insert.
     */
    fun execute(model: Any?): Boolean {
        //  A null model is reported as success
        var result = true

        if (model != null) {
            result = false
            try {
                //region Collect model fields
                val fields = model.javaClass.declaredFields
                //endregion

                //region Convert model into content values
                val values = ContentValues()
                // Fields whose type matches none of the branches below are left out of the row.
                for (field in fields) {
                    //  Set field to accessible so we can access its private member variable
                    field.isAccessible = true

                    //  Get value of field
                    var any = field.get(model)
                    // Null fields are not put into values, so their columns are stored as NULL.
                    if (any != null) {
                        val type = field.genericType

                        //region Convert String
                        if (type == String::class.java) {
                            // Strings are stored wrapped in single quotes with inner quotes doubled,
                            // e.g. it's becomes 'it''s'; select undoes both when reading back.
                            any = DatabaseUtils.sqlEscapeString(any.toString())
                            values.put(field.name, any)
                        }
                        //endregion

                        //region Convert Boolean
                        else if (type == Boolean::class.javaPrimitiveType) {
                            val anyBoolean = java.lang.Boolean.parseBoolean(any.toString())
                            // Booleans are stored as the text 1 or 0.
                            values.put(field.name, when(anyBoolean) { true -> "1" else -> "0" })
                        }
                        //endregion

                        //region Convert Double
                        else if (type == Double::class.javaPrimitiveType) {
                            val anyDouble = java.lang.Double.parseDouble(any.toString())
                            values.put(field.name, anyDouble)
                        }
                        //endregion

                        //region Convert Long
                        else if (type == Long::class.javaPrimitiveType) {
                            val anyLong = java.lang.Long.parseLong(any.toString())
                            values.put(field.name, anyLong)
                        }
                        //endregion

                        //region Convert Integer
                        else if (type == Integer::class.java || type == Int::class.javaPrimitiveType) {
                            val anyInt = Integer.parseInt(any.toString())
                            values.put(field.name, anyInt)
                        }
                        //endregion

                        //region Convert Float
                        else if (type == Float::class.javaPrimitiveType) {
                            val anyFloat = java.lang.Float.parseFloat(any.toString())
                            values.put(field.name, anyFloat)
                        }
                        //endregion
                    }

                    //  Set field to NOT accessible within other classes
                    field.isAccessible = false
                }
                //endregion

                val row: Long? = db?.insert(DatabaseColumns.tableName, null, values)
                this@InsertToDatabaseInteractor.logAdapter.v("row added=$row")
                // insert returns -1 on failure and a null db also yields -1, so only a positive
                // row id counts as success.
                result = (row ?: -1) > 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /** return result */
        return result
    }
}
