package com.braravia.zhapfan.viewmodels.model

/**
 * Error body of a failed request, parsed by Gson. Either field may be missing from the JSON and is
 * then null.
 */
class ErrorResponse(
    var message: String? = null,
    var error: String? = null
)
