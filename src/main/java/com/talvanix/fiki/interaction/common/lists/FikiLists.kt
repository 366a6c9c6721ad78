/*
 * Declares a nested, concrete ArrayList type holding ApiResponseModel entries.
 */
package com.talvanix.fiki.interaction.common.lists

import com.talvanix.fiki.interaction.database.ApiResponseModel

class FikiLists {
    class ApiResponseList : ArrayList<ApiResponseModel>()
}
