package com.talvanix.fiki.interaction.database

/** Key value store for Web Api requests and their corresponding responses */
data class ApiResponseModel(var serviceNameKey: String = "", var queryStringKey: String? = null, var responseKey: String? = null)
