/*
 * Holds compile-time constants used across the app: preference file names and keys for
 * CacheManagerUtil, tab indices, payment method strings, parameter and receiver tag names, list
 * view types, and sliding-tab drawing values. Some cache names, such as MENU, CATER_MENU,
 * ONE_SIGNAL and WELCOME, serve as both a file name and the key inside that file. Renaming any
 * cache string leaves data saved under the old name unreachable.
 */
package com.braravia.zhapfan.helpers.util

object ConstantData {
    const val EXTRA_CACHE_MANAGER_TOKEN = "TOKEN"
    const val EXTRA_CACHE_MANAGER_SAVE_TOKEN = "SAVE_TOKEN"
    const val EXTRA_CACHE_MANAGER_ONE_SIGNAL = "ONE_SIGNAL"

    const val EXTRA_CACHE_MANAGER_LOCATION = "LOCATION"
    const val EXTRA_CACHE_MANAGER_SAVE_LOCATION = "SAVE_LOCATION"
    const val EXTRA_CACHE_MANAGER_SAVE_VOTE_LOCATION = "SAVE_VOTE_LOCATION"

    const val EXTRA_CACHE_MANAGER_USER = "USER"
    const val EXTRA_CACHE_MANAGER_SAVE_USER = "SAVE_USER"
    const val EXTRA_CACHE_MANAGER_SAVE_USER_IS_EXIST = "SAVE_USER_IS_EXIST"
    const val EXTRA_CACHE_MANAGER_IS_SHOWN_RATING = "IS_SHOWN_RATING"

    /**
     * The nine keys below all live in the ORDER preferences file.
     */
    const val EXTRA_CACHE_MANAGER_ORDER = "ORDER"
    const val EXTRA_CACHE_MANAGER_ORDER_COUNT = "ORDER_COUNT"
    const val EXTRA_CACHE_MANAGER_ORDER_DELIVERY = "ORDER_DELIVERY"
    const val EXTRA_CACHE_MANAGER_ORDER_SHARED = "ORDER_SHARED"
    const val EXTRA_CACHE_MANAGER_ORDER_NO = "ORDER_NO"
    const val EXTRA_CACHE_MANAGER_ORDER_HISTORY = "ORDER_HISTORY"
    const val EXTRA_CACHE_MANAGER_ORDER_PURCHASED = "ORDER_PURCHASED"
    const val EXTRA_CACHE_MANAGER_ORDER_PURCHASED_NUMBER = "ORDER_PURCHASED_NUMBER"
    const val EXTRA_CACHE_MANAGER_ORDER_TEMPLATE = "ORDER_TEMPLATE"
    const val EXTRA_CACHE_MANAGER_ORDER_CREATED_BOOLEAN = "ORDER_CREATED_BOOLEAN"

    const val EXTRA_CACHE_MANAGER_MENU = "MENU"
    const val EXTRA_CACHE_MANAGER_CATER_MENU = "CATER_MENU"

    const val EXTRA_CACHE_MANAGER_WELCOME = "WELCOME"

    const val EXTRA_SPLASH_DISPLAY_LENGTH = 2000
    const val EXTRA_TAB_HOME = 0
    const val EXTRA_TAB_ORDER = 1
    const val EXTRA_TAB_SETTING = 2

    const val EXTRA_CIRCLE_PAGE_INVALID_POINTER = -1

    const val EXTRA_CREDIT_PAYMENT_METHOD = "credit"
    const val EXTRA_OB_PAYMENT_METHOD = "online_banking"

    const val PAYMENT_LIST_RECEIVER_TAG = "payment_list_receiver_tag"
    const val ORDER_OBJ_PARAMS = "order_obj"
    const val IS_ACTIVE_PARAMS = "is_active"
    const val FROM_PARAMS = "from"

    const val MOBILE = "MOBILE"
    const val EMAIL = "EMAIL"
    const val PASSWORD = "PASSWORD"

    const val EXTRA_TYPE_HEADER: Int = 0
    const val EXTRA_TYPE_ITEM: Int = 1

    const val VOTE = "VOTE"
    const val CUSTOM_ADDRESS_REQUEST_CODE = 100

    /**
     * toByte() makes this a Byte constant, since the bare literal would be an Int.
     */
    const val EXTRA_DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 38.toByte()
    const val EXTRA_SELECTED_INDICATOR_THICKNESS_DIPS = 2
    const val EXTRA_DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0
    /**
     * The hex literal is beyond Int's range, so Kotlin types it as Long; toInt() keeps its low 32
     * bits, giving a negative Int with the same bit pattern.
     */
    const val EXTRA_DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5.toInt()
    const val EXTRA_SLIDING_TAB_TAB_VIEW_PADDING_DIPS = 16
    const val EXTRA_SLIDING_TAB_TITLE_OFFSET_DIPS = 24
    const val EXTRA_SLIDING_TAB_TAB_VIEW_TEXT_SIZE_SP = 12

    const val PROGRESS_1 = 80
    const val PROGRESS_2 = 90
}
