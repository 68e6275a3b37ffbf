/*
 * Provides string checks and formatting helpers, and returnSelectMoreDishes also resets the shared
 * dish list held by SingletonUtil.
 */
package com.braravia.zhapfan.helpers.util

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import com.braravia.zhapfan.R
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

object StringUtil {

    /**
     * The fixed English locale keeps a dot as the decimal separator in returnPrice, so 3.5f
     * becomes "3.50" on any device.
     */
    private var locale: Locale = Locale("en")

    @JvmStatic
    fun isValidEmail(target: CharSequence?): Boolean{
        return  !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    @JvmStatic
    fun isNullOrEmpty(str: String?): Boolean{
        // Only null and "" count as empty, so a string of spaces does not.
        return str == null || str == ""
    }

    @JvmStatic
    fun isValidPasswordLength(str: String?): Boolean{
        // 8 to 20 characters of any kind. A null str throws.
        val pattern = Pattern.compile("(.{8,20})")
        // The dot does not match line terminators, so a password containing a newline fails.
        return pattern.matcher(str).matches()
    }

    @JvmStatic
    fun returnPrice(price: Float): String{
        return String.format(locale,"%.2f", price)
    }

    @JvmStatic
    fun returnSelectMoreDishes(context: Context, count: Int): String {
        // A count of 0, or any value other than 1 or 2 (negatives included), replaces the shared
        // dish list with an empty one and returns the select_more_3 text.
        return when(count){
            0 -> {
                SingletonUtil.getInstance()?.dishesList = ArrayList()
                context.getString(R.string.select_more_3)
            }
            1 -> {
                "2 More to Go"
            }
            2 -> {
                "Just 1 More to Go"
            }
            else -> {
                SingletonUtil.getInstance()?.dishesList = ArrayList()
                context.getString(R.string.select_more_3)
            }
        }
    }

    /**
     * Orders by char code, so uppercase comes first: "bA" gives "Ab".
     */
    fun sortString(inputString: String): String {
        // Converting input string to character array
        val characters = inputString.toCharArray()
        // Sorting the characters
        characters.sort()
        // Returning new sorted string
        return String(characters)
    }

    @JvmStatic
    fun getCorrectMobileNumber(mobileNumber: String): String{
        var newMobileNumber = mobileNumber
        // Empty input throws because index 0 is read. Only one leading zero is dropped, so "0123"
        // gives "60123" and "00123" gives "600123".
        if (newMobileNumber[0] == '0'){
            newMobileNumber = newMobileNumber.substring(1)
        }
        return "60$newMobileNumber"
    }
}
