/*
 * Turns dish and order data into display resources, prices and text for an ordering screen. The
 * colour, icon and timer helpers map type codes or seconds to drawable resources.
 * calculatePriceWithRice prices one plate by matching its dishes' template types against
 * templates, and calculateSubTotal and calculateTotal build on it for a whole order. sortOrderList
 * groups an order's plates and daily specials for display. getOrderNO reads and writes the used
 * plate codes through CacheManagerUtil, so successive calls hand out different codes until the
 * defaults run out.
 */
package com.braravia.zhapfan.helpers.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.model.OrderList
import com.braravia.zhapfan.viewmodels.model.Plates
import com.braravia.zhapfan.viewmodels.model.Template

object DishesUtil {

    @JvmStatic
    fun switchDishPlateSelected(dishes: Dishes, backgroundIv: ImageView) {
        // INVISIBLE rather than GONE keeps the background's layout space, so the plate does not
        // shift when selection toggles.
        backgroundIv.visibility = if (dishes.isSelect) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    @JvmStatic
    fun switchDishPlateColor(context: Context, item: String?, isSelect: Boolean) : Drawable? {
        // "special", "fish" and a null type share the blue set, "1" is red and "2" is yellow, each
        // with a selected variant; any other type is grey whether selected or not.
        return ContextCompat.getDrawable(context, when (item) {
            "special",
            "fish",
            null -> {
                if (!isSelect) {
                    R.drawable.blue_circle
                } else {
                    R.drawable.blue_selected_circle
                }
            }
            "1" -> {
                if (!isSelect) {
                    R.drawable.red_circle
                } else {
                    R.drawable.red_selected_circle
                }
            }
            "2" -> {
                if (!isSelect) {
                    R.drawable.yellow_circle
                } else {
                    R.drawable.yellow_selected_circle
                }
            }
            else -> {
                R.drawable.grey_circle
            }
        })
    }

    @JvmStatic
    fun switchDishPlateIcon(item: String?): Int {
        // Any code outside 1001–1005, null included, gets the chicken icon.
        return when (item) {
            "1001" -> R.mipmap.img_icon_meat
            "1002" -> R.mipmap.img_icon_fish
            "1003" -> R.mipmap.img_icon_fried
            "1004" -> R.mipmap.img_icon_vege
            "1005" -> R.mipmap.img_icon_egg
            else -> R.mipmap.img_icon_chicken
        }
    }

    /**
     * Prices one plate by concatenating the dishes' template types and comparing the result,
     * through StringUtil.sortString, with each template's pattern; the first match returns its
     * price plus the rice surcharge, and no match returns the surcharge alone. Example: dishes of
     * types "1", "1", "2" at rice size 4 match a template {"1" x2, "2" x1} priced 5.0, giving 5.5.
     */
    @JvmStatic
    fun calculatePriceWithRice(dishesList: List<Dishes>?, templateList: List<Template?>?, riceAmountSize: Int) : Float {
        // Generate selected patter
        if (dishesList.isNullOrEmpty()) return 0F
        var selectedPattern : StringBuilder? = null
        // Rice size 4 and up adds 0.5; smaller sizes add nothing.
        val isSpecialRice = riceAmountSize >= 4
        val riceSurcharge: Float
        riceSurcharge = if (isSpecialRice) {
            // 1 Rice 50 per
            0.5f
        } else {
            0f
        }
        for (dishIndex in dishesList.indices) {
            when {
                selectedPattern == null -> {
                    // A null type on the first dish leaves the builder null, so the next dish's
                    // type starts it instead.
                    selectedPattern = dishesList[dishIndex].template_type?.let { StringBuilder(it) }
                }
                else -> selectedPattern.append(dishesList[dishIndex].template_type)
            }
        }
        // Generate Price pattern
        for (templateIndex in templateList!!.indices) {
            var templatePattern : StringBuilder? = null
            // Each entry adds its type id once per unit of quantity, so quantity 0 adds nothing.
            templateList[templateIndex]?.template?.indices!!.forEach { it ->
                for(x in 0 until templateList[templateIndex]?.template?.get(it)?.quantity!!) {
                    when{
                        templatePattern == null -> {
                            templatePattern = templateList[templateIndex]?.template?.get(it)?.template_type_id?.let { StringBuilder(it) }
                        }
                        else -> templatePattern!!.append(templateList[templateIndex]?.template?.get(it)?.template_type_id)
                    }
                }
            }
            if (templatePattern == null) {
                return 0F
            }
            // Templates are tried in list order, so when several match, the earliest one sets the
            // price.
            if (StringUtil.sortString(selectedPattern.toString()) == StringUtil.sortString(templatePattern!!.toString())) {
                return riceSurcharge + templateList[templateIndex]?.price!!
            }
        }
        return riceSurcharge
    }

    /**
     * Groups an order for display: non-deleted plates with equal keys share one OrderList, in
     * first-seen order, and daily specials grouped by price follow them.
     */
    @JvmStatic
    fun sortOrderList(orderHistory: OrderHistory) : List<OrderList>{
        val orderList = ArrayList<OrderList>()
        if (orderHistory.plates != null && !orderHistory.plates.isNullOrEmpty()) {
            orderHistory.plates?.indices?.forEach { it ->
                if (!orderHistory.plates!![it].is_delete) {
                    // Each dish adds its template type, then "true" or "false" for rice size 4, so
                    // the same dishes at another rice size form another group. Example: types 1
                    // and 2 at size 4 give "1true2true".
                    val templateType = StringBuilder()
                    orderHistory.plates!![it].dishes!!.indices.forEach { dishIndex ->
                        templateType.append(orderHistory.plates!![it].dishes!![dishIndex].template_type)
                        // Append Rice amount
                        templateType.append(orderHistory.plates!![it].rice_size == 4)
                    }

                    if (orderList.size == 0) {
                        val order = OrderList()
                        val orderPlatesList = ArrayList<Plates?>()
                        orderPlatesList.add(orderHistory.plates!![it])
                        order.plates = orderPlatesList
                        order.template_type = templateType.toString()
                        orderList.add(order)
                    } else {
                        var isExist = false
                        // A new group is made only when no key matches, so keys stay unique and at
                        // most one group takes the plate.
                        orderList.indices.forEach { index ->
                            if (templateType.toString() == orderList[index].template_type) {
                                orderList[index].addPlates(orderHistory.plates!![it])
                                isExist = true
                            }
                        }
                        if (!isExist) {
                            val order = OrderList()
                            val orderPlatesList = ArrayList<Plates?>()
                            orderPlatesList.add(orderHistory.plates!![it])
                            order.plates = orderPlatesList
                            order.template_type = templateType.toString()
                            orderList.add(order)
                        }
                    }
                }
            }
        }
        // Append Daily Specials [Array list with same price will be pull into 1 plates]. ex : 1 plates (contain 2 daily specials)
        if (orderHistory.daily_specials != null && !orderHistory.daily_specials.isNullOrEmpty()){
            // Array list with same price will be pull into 1 plates. ex : 1 plates (contain 2 daily specials)
            val dailySpecialsOrderList = ArrayList<OrderList>()
            orderHistory.daily_specials!!.indices.forEach { it ->
                if (!orderHistory.daily_specials!![it].is_delete && orderHistory.daily_specials!![it].plateCodes?.size != 0) {
                    val platesList = ArrayList<Plates?>()
                    val platesOrder = OrderList()
                    var objectExist = false
                    dailySpecialsOrderList.indices.forEach { index ->
                        if (dailySpecialsOrderList[index].plates?.get(0)?.dishes?.get(0)?.price == orderHistory.daily_specials!![it].price) {
                            // Each special becomes its own single-dish plate carrying its
                            // plate_code, so a group holds one plate per special at that price.
                            val plates = Plates()
                            val dishesList = ArrayList<Dishes>()
                            dishesList.add(orderHistory.daily_specials!![it])
                            plates.dishes = dishesList
                            plates.plate_code = orderHistory.daily_specials!![it].plate_code
                            dailySpecialsOrderList[index].plates?.add(plates)
                            objectExist = true
                        }
                    }
                    if (!objectExist) {
                        val plates = Plates()
                        val dishesList = ArrayList<Dishes>()
                        dishesList.add(orderHistory.daily_specials!![it])
                        plates.dishes = dishesList
                        plates.plate_code = orderHistory.daily_specials!![it].plate_code
                        platesList.add(plates)
                        platesOrder.plates = platesList
                        // "special" also picks the blue set in switchDishPlateColor.
                        platesOrder.template_type = "special"
                        dailySpecialsOrderList.add(platesOrder)
                    }
                }
            }
            if (dailySpecialsOrderList.size > 0){
                orderList.addAll(dailySpecialsOrderList)
            }
        }
        return orderList
    }

    /**
     * Takes the default codes from the singleton's splash details, copied so removeAll leaves the
     * shared list alone, removes the cached ones, appends the first free code, saves and returns
     * it. Example: defaults [A, B, C] with cached [A] give B.
     */
    @JvmStatic
    fun getOrderNO(context: Context): String? {
        val unusedPlateCodeList = ArrayList(SingletonUtil.getInstance()?.splashDetails?.default_plate_codes!!)
        val plateCodeList = CacheManagerUtil.getOrderNo(context)
        if (plateCodeList != null) {
            unusedPlateCodeList.removeAll(plateCodeList)
            // With every default used, nothing is appended and the last cached code is saved and
            // returned again.
            if (unusedPlateCodeList.size != 0){
                plateCodeList.add(unusedPlateCodeList[0]) // Append the first unused plate code
            }
        } else {
            // With nothing cached, "A" starts the list without reading the defaults.
            val newPlateCodeList = ArrayList<String>()
            newPlateCodeList.add("A")
            CacheManagerUtil.saveOrderNO(context, newPlateCodeList)
            return "A"
        }

        CacheManagerUtil.saveOrderNO(context, plateCodeList)
        return plateCodeList[plateCodeList.size - 1]
    }

    /**
     * A non-deleted plate adds its price_total when positive, otherwise a price from its dishes
     * against the cached templates; fees are left to calculateTotal.
     */
    @JvmStatic
    fun calculateSubTotal(context: Context, orderHistory: OrderHistory): Float {
        var price = 0F
        if (orderHistory.plates != null && !orderHistory.plates.isNullOrEmpty()) {
            orderHistory.plates!!.indices.forEach {
                if (!orderHistory.plates!![it].is_delete) {
                    price += if (orderHistory.plates!![it].price_total > 0F ) {
                        orderHistory.plates!![it].price_total
                    } else {
                        calculatePriceWithRice(orderHistory.plates!![it].dishes, CacheManagerUtil.getOrderTemplate(context), orderHistory.plates!![it].rice_size)
                    }
                }

            }
        }
        if (orderHistory.daily_specials != null && !orderHistory.daily_specials.isNullOrEmpty()) {
            orderHistory.daily_specials!!.indices.forEach {
                if (!orderHistory.daily_specials!![it].is_delete) {
                    // A special is charged once per plate code: price 6.0 with two codes adds
                    // 12.0, and null plateCodes adds 0.
                    price += (orderHistory.daily_specials!![it].price?.times(orderHistory.daily_specials!![it].plateCodes?.size ?: 0))!!
                }
            }
        }

        return price
    }

    @JvmStatic
    fun calculateTotal(context: Context, orderHistory: OrderHistory): Float {
        return calculateSubTotal(context, orderHistory) + orderHistory.delivery_fee + orderHistory.processing_fee
    }

    /**
     * Returns red under 60 seconds (negatives included), yellow from 60 to 299 and green from 300
     * up; a null context returns null.
     */
    @JvmStatic
    fun countdownTimerColor(context: Context?, seconds: Int) : Drawable? {
        if (context == null) return null
        return ContextCompat.getDrawable(context, when {
            seconds in 60..299 -> {
                R.drawable.yellow_circle
            }
            seconds < 60 -> {
                R.drawable.red_circle
            }
            else -> {
                R.drawable.green_circle
            }
        })
    }

    /**
     * Gives a header with the cater date, one line per plate (code, guest name, price_total) and a
     * delivery line only when that fee is above zero. Every plate is listed, deleted or not; daily
     * specials and the processing fee do not appear.
     */
    @JvmStatic
    fun shareOrderDetails(context: Context, orderHistory: OrderHistory): String {
        var shareMessage = """Zhapfan 
 ${orderHistory.cater_date?.let { DateTimeUtil.convertDateYearToString(it) }}""".trimIndent()
        for (index in 0 until (orderHistory.plates?.size ?: 0)) {
            var platesDetails = orderHistory.plates!![index].plate_code + ". "
            when {
                // The plate's own guest name wins; the first dish's name is used only when the
                // plate has none, and with neither the line goes straight to the price.
                !StringUtil.isNullOrEmpty(orderHistory.plates!![index].guest_name) -> platesDetails = "$platesDetails${context.getString(R.string.guest_name,orderHistory.plates!![index].guest_name)} "
                !StringUtil.isNullOrEmpty(orderHistory.plates!![index].dishes?.get(0)?.guest_name) -> platesDetails = "$platesDetails${context.getString(R.string.guest_name,orderHistory.plates!![index].dishes?.get(0)?.guest_name)} "
            }
            platesDetails = "${platesDetails}RM ${StringUtil.returnPrice(orderHistory.plates!![index].price_total)}"
            // trimIndent finds no common indent, as the first line has none, so each plate line
            // keeps the space after the newline.
            shareMessage = "$shareMessage \n $platesDetails".trimIndent()
        }
        if (orderHistory.delivery_fee > 0){
            shareMessage += " \n Delivery Fees : RM ${StringUtil.returnPrice(orderHistory.delivery_fee)}"
        }
        return shareMessage
    }

}
