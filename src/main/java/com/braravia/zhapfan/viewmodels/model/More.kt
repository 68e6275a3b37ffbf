package com.braravia.zhapfan.viewmodels.model

/**
 * One row of the settings list. image is a drawable resource id, null for rows without an icon.
 */
class More(
    var title: String? = null,
    var desc: String? = null,
    var image: Int? = null,
    var isShowArrow: Boolean = false
)
