/*
 * Exercises the API response cache through its database interactors. insert and query each open
 * and close their own interactor. Selections by service name pass the value through
 * sqlEscapeString, to match how insert stored it. One test deletes by service name and checks that
 * only the other row remains. The other removes the whole database and checks that a later query
 * finds nothing.
 */
package com.talvanix.fiki.interaction.database

import android.database.DatabaseUtils

import com.talvanix.fiki.adapter.LogAdapter
import com.talvanix.fiki.interaction.common.lists.FikiLists
import com.talvanix.fiki.interaction.database.DatabaseInteractor.DatabaseContract.DatabaseColumns

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * J32: the API response cache keeps what is inserted until it is deleted or the database is removed.
 * Strings are stored quoted (as insert escapes them), so a selection by value quotes it the same way.
 */
@RunWith(RobolectricTestRunner::class)
class ApiResponseCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logAdapter = LogAdapter()
    /**
     * The stored string is quoted by escaping, and its apostrophe is doubled inside the quotes.
     */
    private val people = ApiResponseModel("people", "first=0&total=25", "[{\"name\":\"it's me\"}]")

    private fun insert(model: ApiResponseModel): Boolean {
        val interactor = InsertToDatabaseInteractor(context, logAdapter)
        interactor.open()
        val result = interactor.execute(model)
        interactor.close()
        return result
    }

    private fun query(serviceName: String? = null): FikiLists.ApiResponseList {
        val list = FikiLists.ApiResponseList()
        val interactor = QueryDatabaseInteractor(context, logAdapter)
        interactor.open()
        // A null service name leaves both selection and arguments null, so every row comes back.
        // Otherwise "people" is matched as 'people', quotes included.
        interactor.select(false, null, serviceName?.let { DatabaseColumns.serviceNameKey + " = ?" }, serviceName?.let { arrayOf(DatabaseUtils.sqlEscapeString(it)) },
            null, null, null, null, ApiResponseModel::class.java, list)
        interactor.close()
        return list
    }

    @Test
    fun insertedResponseComesBackUntilDeleted() {
        assertTrue(insert(people))
        assertTrue(insert(ApiResponseModel("chat", null, "[]")))

        assertEquals(listOf(people), query("people"))

        val delete = DeleteFromDatabaseInteractor(context, logAdapter)
        delete.open()
        // Delete returns the number of rows removed: one, the people row. The chat row, with its
        // null second field, must survive.
        assertEquals(1, delete.execute(DatabaseColumns.serviceNameKey + " = ?", arrayOf(DatabaseUtils.sqlEscapeString("people"))))
        delete.close()
        assertEquals(listOf(ApiResponseModel("chat", null, "[]")), query())
    }

    @Test
    fun removeDropsTheCache() {
        assertTrue(insert(people))

        RemoveDatabaseInteractor(context).execute()

        assertEquals(emptyList<ApiResponseModel>(), query())
    }
}
