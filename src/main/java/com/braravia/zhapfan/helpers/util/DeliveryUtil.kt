/*
 * Fills an order-tracking screen from one OrderHistory. It builds the pickup location text and
 * uses the status to set the three step indicators, the two connecting lines and the cooking or
 * delivery icon. It then writes the status message, the order code, the delivery window and the
 * courier contact. The messages for later steps embed the pickup location, and the window's date
 * goes through DateTimeUtil.convertDateYearToString. With a null Context it returns before
 * touching any view, and each nullable TextView is skipped when null.
 */
package com.braravia.zhapfan.helpers.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.viewmodels.model.OrderDelivery
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import java.util.regex.Matcher
import java.util.regex.Pattern

object DeliveryUtil {
    @JvmStatic
    fun switchDeliveryStatus(
        mContext: Context?,
        mIndicator1View: View,
        mIndicator2View: View,
        mIndicator3View: View,
        mDeliveryIV: ImageView,
        mCookingIV: ImageView,
        mStep1View: View,
        mStep2View: View,
        mOrderNumberTV: TextView?,
        mOrderCodeTV: TextView?,
        mDeliveryTimeTV: TextView,
        mPickupLocationTV: TextView,
        mCourierTV: TextView?,
        orderHistory: OrderHistory
    ) {
        // Every resource lookup below needs the Context, so without one no view changes.
        if (mContext == null) {
            return
        }

        val building = orderHistory.building
        // Falls back to the building name alone when the second part is missing
        val pickUpLocation: String? = if (StringUtil.isNullOrEmpty(orderHistory.unit_no)) {
            if (orderHistory.address == null) {
                building?.name
            } else "${building?.name}, ${orderHistory.address}"
        } else {
            if (orderHistory.unit_no == null) {
                building?.name
            } else "${building?.name}, ${orderHistory.unit_no}"
        }

        val statusMessage: String
        // Each branch sets the indicators, icons, lines and message together; statuses other than
        // 2001, 2002 and 2003 get exactly the same look as 2001.
        when (orderHistory.status) {
            // First step only: indicator 1 is red, indicators 2 and 3 are grey, the cooking icon
            // is shown and both lines are grey.
            2001 -> {
                mIndicator1View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.dark_red_circle)
                mIndicator2View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.grey_circle_bordered_white_square)
                mIndicator3View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.grey_circle_bordered_white_square)
                mDeliveryIV.visibility = View.INVISIBLE
                mCookingIV.visibility = View.VISIBLE
                mStep1View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_border_grey
                    )
                )
                mStep2View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_border_grey
                    )
                )
                statusMessage = mContext.getString(R.string.order_coming_received)
            }
            // Two steps reached: indicators 1 and 2 are red, the delivery icon replaces the
            // cooking icon and the first line turns red. The message takes the pickup location as
            // its format argument.
            2002 -> {
                mIndicator1View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.dark_red_circle)
                mIndicator2View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.dark_red_circle)
                mIndicator3View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.grey_circle_bordered_white_square)
                mDeliveryIV.visibility = View.VISIBLE
                mCookingIV.visibility = View.INVISIBLE
                mStep1View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorZhapfanRed
                    )
                )
                mStep2View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_border_grey
                    )
                )
                statusMessage =
                    mContext.getString(R.string.order_coming_on_the_way, pickUpLocation)
            }
            // All three indicators and both lines are red and the delivery icon is shown; the
            // message again carries the pickup location.
            2003 -> {
                mIndicator1View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.dark_red_circle)
                mIndicator2View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.dark_red_circle)
                mIndicator3View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.dark_red_circle)
                mDeliveryIV.visibility = View.VISIBLE
                mCookingIV.visibility = View.INVISIBLE
                mStep1View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorZhapfanRed
                    )
                )
                mStep2View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.colorZhapfanRed
                    )
                )
                statusMessage =
                    mContext.getString(R.string.order_coming_arrived, pickUpLocation)
            }
            else -> {
                mIndicator1View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.dark_red_circle)
                mIndicator2View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.grey_circle_bordered_white_square)
                mIndicator3View.background =
                    ContextCompat.getDrawable(mContext, R.drawable.grey_circle_bordered_white_square)
                mDeliveryIV.visibility = View.INVISIBLE
                mCookingIV.visibility = View.VISIBLE
                mStep1View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_border_grey
                    )
                )
                mStep2View.setBackgroundColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_border_grey
                    )
                )
                statusMessage = mContext.getString(R.string.order_coming_received)
            }
        }

        // The status message is nested as the format argument of the order_coming string.
        mOrderNumberTV?.text = mContext.getString(
            R.string.order_coming,
            statusMessage
        )
        mOrderCodeTV?.text = orderHistory.order_number
        // The window reads start-end from the building's fields. When cater_date is not empty, a
        // comma and the date as day, month abbreviation and year follow.
        var deliveryTimeStr = ""
        deliveryTimeStr += "${orderHistory.building?.delivery_time_start}-"
        deliveryTimeStr += "${orderHistory.building?.delivery_time_end}"
        if (!StringUtil.isNullOrEmpty(orderHistory.cater_date)) {
            deliveryTimeStr += ", ${orderHistory.cater_date?.let { DateTimeUtil.convertDateYearToString(it) }}"
        }
        mDeliveryTimeTV.text = deliveryTimeStr
        mPickupLocationTV.text = pickUpLocation

        // The courier view is optional. Without a delivery sender name it shows the
        // assigning-courier text instead of contact details.
        if (mCourierTV != null) {
            val delivery: OrderDelivery? = orderHistory.delivery
            if (delivery != null && !StringUtil.isNullOrEmpty(delivery.sender_name)) {
                val name = delivery.sender_name
                val contactNo = delivery.sender_contact
                // Name and contact go on separate lines, so the number sits on the second line of
                // the text.
                val courierInfo: String = String.format("%s\n%s", name, contactNo)
                val courierText: SpannableString = SpannableString(courierInfo)
                // Quoting makes characters such as + or brackets match literally rather than as
                // regex syntax. find takes the first occurrence, which falls in the name line if
                // the name itself contains the number.
                val pattern: Pattern = Pattern.compile(Pattern.quote(contactNo))
                val matcher: Matcher = pattern.matcher(courierInfo)
                if (matcher.find()) {
                    val mStart: Int = matcher.start()
                    val mEnd: Int = matcher.end()
                    // Only the number's characters become clickable, and text inserted at either
                    // end would not join the span.
                    courierText.setSpan(object : ClickableSpan() {
                        override fun onClick(textView: View) {
                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call itself.
                            val intent: Intent = Intent(Intent.ACTION_DIAL)
                            intent.data = Uri.parse("tel:$contactNo")
                            mContext.startActivity(intent)
                        }

                        // Keeps the link colour from the base style but removes the underline.
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }
                    }, mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    mCourierTV.text = courierText
                    // Without LinkMovementMethod the TextView would not pass taps on to the
                    // ClickableSpan.
                    mCourierTV.movementMethod = LinkMovementMethod.getInstance()
                } else {
                    // If the number is not found in the text, the courier info is shown as plain,
                    // non-clickable text.
                    mCourierTV.text = courierText
                }
            } else {
                mCourierTV.text = mContext.getString(R.string.order_details_assigning_courier)
            }
        }
    }
}
