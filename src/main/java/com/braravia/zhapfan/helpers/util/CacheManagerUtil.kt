/*
 * Keeps app state in Android SharedPreferences. Primitives are stored directly, while model
 * objects and lists are stored as Gson JSON strings and parsed again on every read, with no copy
 * kept in memory between calls. Entries are spread over several preference files named by
 * ConstantData: most order data sits in one file, user data in another, and the menus, token,
 * location and welcome flag each have their own. When nothing is stored, object getters return a
 * fresh default object, null or an empty string. clearOrderHistory and logout reset groups of
 * entries by calling the single-value setters in turn.
 */
package com.braravia.zhapfan.helpers.util

import android.content.Context

import com.braravia.zhapfan.viewmodels.model.AppleUser
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.viewmodels.model.Menu
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.model.Template
import com.braravia.zhapfan.viewmodels.model.User
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

object CacheManagerUtil {

    // Lazily points to this singleton on first access
    @JvmStatic
    var instance: CacheManagerUtil? = null
        get() {
            // The first read assigns the object before returning, so despite the nullable type the
            // getter never yields null.
            if (field == null) {
                field = CacheManagerUtil
            }
            return field
        }
        private set

    @JvmStatic
    fun clearOrderHistory(context: Context) {
        // Resets the current order. The shared and created flags become false and the count
        // becomes 0. History, order numbers and the cater menu are stored as JSON null, which
        // their getters read back as an empty OrderHistory, null and an empty Menu. The purchased
        // flag, delivery fee, template list and purchased-history entry keep their stored values.
        saveOrderShared(context, false)
        saveOrderCount(context, 0)
        saveOrderHistory(context, null)
        saveOrderNO(context, null)
        saveOrderCreatedBoolean(context, false)
        saveOrderMenu(context, null)
    }

    /**
     * Only clearOrderHistory writes this key; getOrderCount works out its figure from the stored
     * history.
     */
    private fun saveOrderCount(context: Context, count: Int) {
        // Mode 0 is Context.MODE_PRIVATE, and every preferences file in this object is opened with
        // it.
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val editor = sp.edit()
        editor.putInt(ConstantData.EXTRA_CACHE_MANAGER_ORDER_COUNT, count)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        editor.apply()
    }

    /**
     * Counts items in the stored order history. Each plate whose is_delete is exactly false adds
     * one, and each daily special whose is_delete is false adds the size of its plateCodes. A null
     * is_delete is not false, so such entries are skipped. Example: plates marked false, true,
     * false plus specials with three codes (false) and two codes (true) give 2 + 3 = 5.
     */
    @JvmStatic
    fun getOrderCount(context: Context): Int {
        var count = 0
        val orderHistory = getOrderHistory(context)
        // getOrderHistory never returns null, so this block always runs, and an empty history
        // yields 0.
        orderHistory?.run {
            val platesSize = plates?.size ?: 0
            val dailySpecialsSize = daily_specials?.size ?: 0

            for (index in 0 until platesSize) {
                if (plates?.get(index)?.is_delete == false) {
                    count++
                }
            }

            for (index in 0 until dailySpecialsSize) {
                // A special with an empty or null plateCodes list adds nothing.
                if (daily_specials?.get(index)?.plateCodes?.size == 0) {
                    continue
                } else {
                    if (daily_specials?.get(index)?.is_delete == false) {
                        count += daily_specials!![index].plateCodes?.size ?: 0
                    }
                }
            }
        }
        return count
    }

    /**
     * Kept under its own key, separate from the current order history, so the two are written and
     * read independently.
     */
    @JvmStatic
    fun saveOrderPurchasedHistory(context: Context, orderHistory: OrderHistory?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val editor = sp.edit()
        editor.putString(
            ConstantData.EXTRA_CACHE_MANAGER_ORDER_PURCHASED_NUMBER,
            Gson().toJson(orderHistory)
        )
        editor.apply()
    }

    @JvmStatic
    fun getOrderPurchasedHistory(context: Context): OrderHistory {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        // An absent key gives an empty string, which Gson parses to null, as it does a stored JSON
        // null; both cases return the fresh OrderHistory below.
        val history = Gson().fromJson(
            sp.getString(ConstantData.EXTRA_CACHE_MANAGER_ORDER_PURCHASED_NUMBER, ""),
            OrderHistory::class.java
        )
        history?.let {
            return history
        }
        return OrderHistory()
    }

    @JvmStatic
    fun saveOrderShared(context: Context, isShared: Boolean) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val editor = sp.edit()
        editor.putBoolean(ConstantData.EXTRA_CACHE_MANAGER_ORDER_SHARED, isShared)
        editor.apply()
    }

    @JvmStatic
    fun getOrderShared(context: Context): Boolean {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        return sp.getBoolean(ConstantData.EXTRA_CACHE_MANAGER_ORDER_SHARED, false)
    }

    @JvmStatic
    fun saveOrderPurchased(context: Context, isPurchased: Boolean) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val editor = sp.edit()
        editor.putBoolean(ConstantData.EXTRA_CACHE_MANAGER_ORDER_PURCHASED, isPurchased)
        editor.apply()
    }

    @JvmStatic
    fun getOrderPurchased(context: Context): Boolean {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        return sp.getBoolean(ConstantData.EXTRA_CACHE_MANAGER_ORDER_PURCHASED, false)
    }

    @JvmStatic
    fun saveOrderHistory(context: Context, orderHistory: OrderHistory?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val editor = sp.edit()

        // setDishesID() runs on the caller's own plate objects before serializing, so whatever it
        // sets is part of the stored JSON. A null history or plate list skips it, and a null
        // history is stored as JSON null.
        orderHistory?.plates?.run {
            for (i in this.indices) {
                this[i].setDishesID()
            }
        }

        editor.putString(
            ConstantData.EXTRA_CACHE_MANAGER_ORDER_HISTORY,
            Gson().toJson(orderHistory)
        )
        editor.apply()
    }

    @JvmStatic
    fun getOrderHistory(context: Context): OrderHistory {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val history =
            Gson().fromJson(
                sp.getString(ConstantData.EXTRA_CACHE_MANAGER_ORDER_HISTORY, ""),
                OrderHistory::class.java
            )
        history?.let {
            return history
        }
        return OrderHistory()
    }

    /**
     * Unlike getOrderHistory, returns null when nothing is stored or after a clear, so callers can
     * tell a missing order from an empty one.
     */
    @JvmStatic
    fun getOrderHistoryWithNull(context: Context): OrderHistory? {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val history =
            Gson().fromJson(
                sp.getString(ConstantData.EXTRA_CACHE_MANAGER_ORDER_HISTORY, ""),
                OrderHistory::class.java
            )
        return history
    }

    /**
     * isCreated must not be null: the !! throws NullPointerException before anything is written.
     */
    @JvmStatic
    fun saveOrderCreatedBoolean(context: Context, isCreated: Boolean?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val editor = sp.edit()
        editor.putBoolean(
            ConstantData.EXTRA_CACHE_MANAGER_ORDER_CREATED_BOOLEAN,
            isCreated!!
        )
        editor.apply()
    }

    @JvmStatic
    fun getOrderCreatedBoolean(context: Context): Boolean {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        return sp.getBoolean(ConstantData.EXTRA_CACHE_MANAGER_ORDER_CREATED_BOOLEAN, false)
    }

    @JvmStatic
    fun saveMenu(context: Context, menu: Menu?) {
        // MENU names both the file and the key inside it, and neither clearOrderHistory nor logout
        // touches it.
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_MENU, 0)
        val editor = sp.edit()
        editor.putString(ConstantData.EXTRA_CACHE_MANAGER_MENU, Gson().toJson(menu))
        editor.apply()
    }

    @JvmStatic
    fun getMenu(context: Context): Menu {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_MENU, 0)
        val menu = Gson().fromJson(
            sp.getString(ConstantData.EXTRA_CACHE_MANAGER_MENU, ""),
            Menu::class.java
        )
        menu?.let {
            return menu
        }
        return Menu()
    }

    /**
     * Stored in the CATER_MENU file, which clearOrderHistory resets to JSON null.
     */
    @JvmStatic
    fun saveOrderMenu(context: Context, menu: Menu?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_CATER_MENU, 0)
        val editor = sp.edit()
        editor.putString(ConstantData.EXTRA_CACHE_MANAGER_CATER_MENU, Gson().toJson(menu))
        editor.apply()
    }

    @JvmStatic
    fun getOrderMenu(context: Context): Menu {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_CATER_MENU, 0)
        val menu =
            Gson().fromJson(
                sp.getString(ConstantData.EXTRA_CACHE_MANAGER_CATER_MENU, ""),
                Menu::class.java
            )
        menu?.let {
            return menu
        }
        return Menu()
    }

    /**
     * Same non-null precondition as saveOrderCreatedBoolean. The getter returns 0f when no fee has
     * been stored.
     */
    @JvmStatic
    fun saveOrderDelivery(context: Context, deliveryFees: Float?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val editor = sp.edit()
        editor.putFloat(ConstantData.EXTRA_CACHE_MANAGER_ORDER_DELIVERY, deliveryFees!!)
        editor.apply()
    }

    @JvmStatic
    fun getOrderDelivery(context: Context): Float {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        return sp.getFloat(ConstantData.EXTRA_CACHE_MANAGER_ORDER_DELIVERY, 0f)
    }

    /**
     * A null list is stored as JSON null, which getOrderTemplate returns as null.
     */
    @JvmStatic
    fun saveOrderTemplate(context: Context, templateList: List<Template>?) {
        val settings = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val gson = Gson()
        val json = gson.toJson(templateList)
        settings.edit().putString(ConstantData.EXTRA_CACHE_MANAGER_ORDER_TEMPLATE, json).apply()
    }

    @JvmStatic
    fun getOrderTemplate(context: Context): List<Template>? {
        val settings = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val gson = Gson()
        var templateList: List<Template>? = null
        val json =
            settings.getString(ConstantData.EXTRA_CACHE_MANAGER_ORDER_TEMPLATE, "")
        // The TypeToken keeps the element type, so Gson builds Template objects; with a raw List
        // class the elements would come back as generic maps.
        if (!StringUtil.isNullOrEmpty(json)) {
            val type = object : TypeToken<List<Template>>() {}.type
            templateList = gson.fromJson(json, type)
        }
        return templateList
    }

    @JvmStatic
    fun saveOrderNO(context: Context, orderNoList: List<String>?) {
        val settings = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val gson = Gson()
        val json = gson.toJson(orderNoList)
        settings.edit().putString(ConstantData.EXTRA_CACHE_MANAGER_ORDER_NO, json).apply()
    }

    /**
     * Returns null when the key is absent or holds JSON null, as after clearOrderHistory. For a
     * List type Gson builds an ArrayList, which is what lets the result be used as a MutableList.
     */
    @JvmStatic
    fun getOrderNo(context: Context): MutableList<String>? {
        val settings = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ORDER, 0)
        val gson = Gson()
        var orderNoList: MutableList<String>? = null
        val json =
            settings.getString(ConstantData.EXTRA_CACHE_MANAGER_ORDER_NO, "")
        if (!StringUtil.isNullOrEmpty(json)) {
            val type = object : TypeToken<List<String>>() {}.type
            orderNoList = gson.fromJson(json, type)
        }
        return orderNoList
    }

    /**
     * Putting a null string is the same as removing the key in SharedPreferences, so getToken then
     * returns its null default.
     */
    @JvmStatic
    fun saveToken(context: Context, token: String?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_TOKEN, 0)
        val editor = sp.edit()
        editor.putString(ConstantData.EXTRA_CACHE_MANAGER_SAVE_TOKEN, token)
        editor.apply()
    }

    @JvmStatic
    fun getToken(context: Context): String? {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_TOKEN, 0)
        return sp.getString(ConstantData.EXTRA_CACHE_MANAGER_SAVE_TOKEN, null)
    }

    /**
     * Returns an empty string, not null, when the entry is absent. ONE_SIGNAL names both the file
     * and the key.
     */
    @JvmStatic
    fun getOneSignalToken(context: Context): String? {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_ONE_SIGNAL, 0)
        return sp.getString(ConstantData.EXTRA_CACHE_MANAGER_ONE_SIGNAL, "")
    }

    /**
     * The general and vote locations share the LOCATION file under separate keys, so each can be
     * replaced without touching the other, and logout leaves both in place.
     */
    @JvmStatic
    fun saveLocation(context: Context, locationName: LocationName?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_LOCATION, 0)
        val editor = sp.edit()
        editor.putString(
            ConstantData.EXTRA_CACHE_MANAGER_SAVE_LOCATION,
            Gson().toJson(locationName)
        )
        editor.apply()
    }

    @JvmStatic
    fun getSavedLocation(context: Context): LocationName? {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_LOCATION, 0)
        return Gson().fromJson(
            sp.getString(ConstantData.EXTRA_CACHE_MANAGER_SAVE_LOCATION, ""),
            LocationName::class.java
        )

    }

    @JvmStatic
    fun saveVoteLocation(context: Context, locationName: LocationName?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_LOCATION, 0)
        val editor = sp.edit()
        editor.putString(
            ConstantData.EXTRA_CACHE_MANAGER_SAVE_VOTE_LOCATION,
            Gson().toJson(locationName)
        )
        editor.apply()
    }

    @JvmStatic
    fun getSavedVoteLocation(context: Context): LocationName? {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_LOCATION, 0)
        // Gson yields null for a missing or cleared entry.
        return Gson().fromJson(
            sp.getString(ConstantData.EXTRA_CACHE_MANAGER_SAVE_VOTE_LOCATION, ""),
            LocationName::class.java
        )

    }

    /**
     * The USER file also holds the saved user and the rating flag. Logout resets this flag to
     * false but leaves the rating flag as it is.
     */
    @JvmStatic
    fun saveIsExistEmail(context: Context, isExist: Boolean) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_USER, 0)
        val editor = sp.edit()
        editor.putBoolean(
            ConstantData.EXTRA_CACHE_MANAGER_SAVE_USER_IS_EXIST,
            isExist
        )
        editor.apply()
    }

    @JvmStatic
    fun getExistEmail(context: Context): Boolean {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_USER, 0)
        return sp.getBoolean(ConstantData.EXTRA_CACHE_MANAGER_SAVE_USER_IS_EXIST, false)
    }

    @JvmStatic
    fun saveIsWelcomeMessageShown(context: Context, isShown: Boolean) {
        // WELCOME names both the file and the key, and neither clearOrderHistory nor logout resets
        // it.
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_WELCOME, 0)
        val editor = sp.edit()
        editor.putBoolean(
            ConstantData.EXTRA_CACHE_MANAGER_WELCOME,
            isShown
        )
        editor.apply()
    }

    @JvmStatic
    fun getIsWelcomeMessageShown(context: Context): Boolean {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_WELCOME, 0)
        return sp.getBoolean(ConstantData.EXTRA_CACHE_MANAGER_WELCOME, false)
    }

    @JvmStatic
    fun saveUser(context: Context, user: User?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_USER, 0)
        val editor = sp.edit()
        editor.putString(ConstantData.EXTRA_CACHE_MANAGER_SAVE_USER, Gson().toJson(user))
        editor.apply()
    }

    /**
     * Writes to the same key as saveUser, replacing any stored User. getUser reads that JSON back
     * as a User, and Gson fills only the fields whose names match.
     */
    @JvmStatic
    fun saveUserApple(context: Context, user: AppleUser?) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_USER, 0)
        val editor = sp.edit()
        editor.putString(ConstantData.EXTRA_CACHE_MANAGER_SAVE_USER, Gson().toJson(user))
        editor.apply()
    }

    @JvmStatic
    fun getUser(context: Context): User? {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_USER, 0)
        // This is the only getter here that catches a parse failure, so malformed JSON yields
        // null. An absent entry, or the JSON null left by logout, also gives null.
        return try {
            Gson().fromJson(
                sp.getString(ConstantData.EXTRA_CACHE_MANAGER_SAVE_USER, ""),
                User::class.java
            )
        } catch (ignore: JsonParseException) {
            null
        }
    }

    @JvmStatic
    fun saveIsRatingShown(context: Context, isShown: Boolean) {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_USER, 0)
        val editor = sp.edit()
        editor.putBoolean(
            ConstantData.EXTRA_CACHE_MANAGER_IS_SHOWN_RATING,
            isShown
        )
        editor.apply()
    }

    @JvmStatic
    fun getIsRatingShown(context: Context): Boolean {
        val sp = context.getSharedPreferences(ConstantData.EXTRA_CACHE_MANAGER_USER, 0)
        return sp.getBoolean(ConstantData.EXTRA_CACHE_MANAGER_IS_SHOWN_RATING, false)
    }

    /**
     * Ends the session in this order: stores a JSON null user, removes the token, resets the
     * exist-email and purchased flags, runs clearOrderHistory, then calls
     * SingletonUtil.clearUserCreditBalance(). Order history and the created flag are reset both
     * here and inside clearOrderHistory. The welcome and rating flags, locations, menu, templates,
     * delivery fee and purchased history stay stored.
     */
    @JvmStatic
    fun logout(context: Context) {
        saveUser(context, null)
        saveToken(context, null)
        saveIsExistEmail(context, false)
        saveOrderHistory(context, null)
        saveOrderPurchased(context, false)
        clearOrderHistory(context)
        saveOrderCreatedBoolean(context, false)
        SingletonUtil.clearUserCreditBalance()
    }
}
