package com.braravia.zhapfan.viewmodels.model

/**
 * Dialog message from the server. An empty or null message means there is no dialog to show.
 */
class Message(
    var message: String? = null
)
