/*
 * Binds a list of OrderHistory records to list rows, inflating a row only when no recycled view is
 * supplied and caching its text views in a ViewHolder kept in the view's tag. For each row,
 * getView fills in the order number, item text, date, total and a status label. The payment type
 * chooses whether the total is shown in credits or as a currency price. The constructor's isActive
 * flag chooses which of two status tables turns a status code into a label and colour.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.DateTimeUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.OrderHistory

import java.util.Locale

/**
 * isActive is fixed for the adapter's lifetime, so showing the other status table needs a new
 * adapter.
 */
class OrderHistoryItemAdapter(private val mContext: Context,
                              private val mOrderHistoryList: List<OrderHistory>,
                              private val isActive: Boolean) : BaseAdapter() {

    override fun getCount(): Int {
        return mOrderHistoryList.size
    }

    override fun getItem(position: Int): Any {
        return mOrderHistoryList[position]
    }

    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Each call rebinds every field of the row, because a recycled convertView still holds the
     * previous order's text and colours.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder

        // A new row looks its views up once and stores the holder in the tag; the else branch
        // depends on that tag being set before the view is ever recycled.
        if (convertView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            holder = ViewHolder()
            convertView = inflater.inflate(R.layout.content_order_history, viewGroup, false)

            holder.orderDateTV = convertView!!.findViewById(R.id.textView_order_date)
            holder.orderRmTv = convertView.findViewById(R.id.textView_order_rm)
            holder.orderNumberTV = convertView.findViewById(R.id.textView_order_number)
            holder.orderItemTV = convertView.findViewById(R.id.textView_order_item)
            holder.orderTotalTV = convertView.findViewById(R.id.textView_order_price)
            holder.orderStatusTv = convertView.findViewById(R.id.textView_order_status)

            convertView.tag = holder
        } else {
            // This assumes any convertView passed in was inflated by this adapter, since the cast
            // fails for a view without a ViewHolder tag.
            holder = convertView.tag as ViewHolder
        }

        val orderHistory = mOrderHistoryList[position]

        if (orderHistory!= null) {
            // The holder fields are nullable, so a view missing from the layout is skipped rather
            // than written to.
            if (holder.orderNumberTV != null) holder.orderNumberTV!!.text = orderHistory.order_number
            if (holder.orderItemTV != null) holder.orderItemTV!!.text = orderHistory.plateSpecialNumberText
            if (holder.orderDateTV != null) {
                // Only the first ten characters of cater_date are passed to DateTimeUtil; a null
                // value or one shorter than ten characters throws here.
                val orderDate = orderHistory.cater_date!!.substring(0, 10)
                holder.orderDateTV!!.text = DateTimeUtil.convertDateToString(orderDate)
            }

            val paymentType = orderHistory.payment_type

            // Only payment_type 2 shows the credits label with order_total_credit; any other
            // value, including an unknown one, shows the currency label with order_total_amount.
            if (paymentType == 2) {
                // An English locale keeps the number in plain ASCII digits whatever the device
                // locale; "%.0f" rounds half up, so 12.5 shows as "13".
                val orderTotal = String.format(Locale("en"), "%.0f", orderHistory.order_total_credit)
                if (holder.orderRmTv != null) {
                    holder.orderRmTv!!.text = mContext.getString(R.string.credits)
                }
                if (holder.orderTotalTV != null) holder.orderTotalTV!!.text = orderTotal
            } else {
                if (holder.orderRmTv != null) {
                    holder.orderRmTv!!.text = mContext.getString(R.string.currency)
                }
                // The currency total is formatted by StringUtil.returnPrice, unlike the credits
                // total, which is formatted inline above.
                if (holder.orderTotalTV != null) holder.orderTotalTV!!.text = StringUtil.returnPrice(orderHistory.order_total_amount)
            }

            val orderStatus: String
            val orderStatusColor: Int

            // The same code maps differently per table: 2001 gives "preparing" in green when
            // active but "delivered" in green when not, and 2003 falls to the failed/red default
            // when active but shows delivered when inactive.
            if (isActive) {
                when (orderHistory.status) {
                    1001 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_pending)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_yellow_dish)
                    }
                    1002 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_failed)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_red)
                    }
                    2000 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_unpaid)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_yellow_dish)
                    }
                    2001 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_preparing)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_green)
                    }
                    2002 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_on_the_way)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_green)
                    }
                    else -> {
                        orderStatus = mContext.getString(R.string.order_history_status_failed)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_red)
                    }
                }
            } else {
                // In the inactive table, every code except 2001, 2002 and 2003 ends as expired in
                // red, whether it is listed or falls to else.
                when (orderHistory.status) {
                    1001 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_expired)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_red)
                    }
                    1002 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_expired)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_red)
                    }
                    2000 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_expired)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_red)
                    }
                    2001, 2002, 2003 -> {
                        orderStatus = mContext.getString(R.string.order_history_status_delivered)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_green)
                    }
                    else -> {
                        orderStatus = mContext.getString(R.string.order_history_status_expired)
                        orderStatusColor = ContextCompat.getColor(mContext, R.color.color_light_red)
                    }
                }
            }

            // The label and its colour are set together, so a recycled row never keeps an old
            // colour with new text.
            if (holder.orderStatusTv != null) {
                holder.orderStatusTv!!.text = orderStatus
                holder.orderStatusTv!!.setTextColor(orderStatusColor)
            }


        }

        return convertView
    }

    /**
     * This holds the row's six text views so that recycled rows skip findViewById; each field is
     * null until the row is first inflated.
     */
    private class ViewHolder {
        internal var orderNumberTV: TextView? = null
        internal var orderItemTV: TextView? = null
        internal var orderDateTV: TextView? = null
        internal var orderTotalTV: TextView? = null
        internal var orderRmTv: TextView? = null
        internal var orderStatusTv: TextView? = null
    }
}
