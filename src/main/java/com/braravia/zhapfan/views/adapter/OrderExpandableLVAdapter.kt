/*
 * Binds a list of orders to an expandable list, one group per OrderList and one child row per
 * plate in it. Each group header shows plate-colour icons for the first plate's dishes, a price
 * taken from that first plate, and the plate count. Child rows show a styled title and the plate
 * code, and in edit mode a tap on a row flips the plate's isSelect flag and adds or removes it
 * from mSelectedList. After every such change the fragment gets the new count and list, and the
 * adapter redraws. setIsExpand switches edit mode and clears every selection when leaving it, and
 * selectAllOrder marks every plate.
 */
package com.braravia.zhapfan.views.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.helpers.widget.CustomTypefaceSpan
import com.braravia.zhapfan.viewmodels.model.OrderList
import com.braravia.zhapfan.viewmodels.model.Plates
import com.braravia.zhapfan.views.fragment.OpenOrderFragment

/**
 * mOrderList is read directly by every view method and changed in place through each plate's
 * isSelect flag. The fragment may be null, in which case analytics events and count updates are
 * simply skipped.
 */
class OrderExpandableLVAdapter(private val mContext: Context,
                               private val mOrderList: List<OrderList>, private var isEdit: Boolean,
                               private val mOpenOrderFragment: OpenOrderFragment?) : BaseExpandableListAdapter() {
    /**
     * Both typefaces are reloaded from assets each time a child row is bound, so these fields only
     * hold the last loaded pair.
     */
    private var customTypeface: Typeface? = null
    private var secondaryCustomTypeface: Typeface? = null
    /**
     * Selection is kept both here and in each plate's isSelect flag; contains and remove rely on
     * Plates equality to find entries.
     */
    private var mSelectedList: MutableList<Plates> = ArrayList()

    override fun getGroupCount(): Int = mOrderList!!.size

    /**
     * Throws if the order's plates list is null.
     */
    override fun getChildrenCount(groupPosition: Int): Int = mOrderList!![groupPosition]!!.plates!!.size

    override fun getGroup(groupPosition: Int): Any? = null


    override fun getChild(groupPosition: Int, childPosition: Int): Any? = null

    override fun getGroupId(groupPosition: Int): Long = 0

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = 0

    override fun hasStableIds(): Boolean = false

    /**
     * Views come from a holder stored in the view tag, so a recycled convertView skips inflating
     * and findViewById.
     */
    @SuppressLint("SetTextI18n")
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, viewGroup: ViewGroup): View {
        val v: View
        val parentHolder: ParentViewHolder
        if (convertView == null) {
            val vi = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = vi.inflate(R.layout.content_plate_group_layout_parent, viewGroup, false)

            parentHolder = ParentViewHolder()
            parentHolder.titleLayout = v.findViewById(R.id.relativeLayout_plate_parent)
            parentHolder.qtyTextView = v.findViewById(R.id.textView_quantity)
            parentHolder.orderPriceTextView = v.findViewById(R.id.textView_price)

            parentHolder.firstPlateIV = v.findViewById(R.id.imageView_added_to_plate_1)
            parentHolder.secondPlateIV = v.findViewById(R.id.imageView_added_to_plate_2)
            parentHolder.thirdPlateIV = v.findViewById(R.id.imageView_added_to_plate_3)
            parentHolder.fourPlateIV = v.findViewById(R.id.imageView_added_to_plate_4)
            parentHolder.fivePlateIV = v.findViewById(R.id.imageView_added_to_plate_5)

            v.tag = parentHolder
        } else {
            parentHolder = convertView.tag as ParentViewHolder
            v = convertView
        }

        // Only the first group sits flush at the top; every later group gets a top margin of 16
        // through ViewUtil.
        if (groupPosition == 0) {
            ViewUtil.setRelativeMargin(mContext, 0, 0, 0, 0, parentHolder.titleLayout!!)
        } else {
            ViewUtil.setRelativeMargin(mContext, 0, 16, 0, 0, parentHolder.titleLayout!!)
        }


        val orderList = mOrderList!![groupPosition]
        if (orderList != null) {
            val imagesArray= ArrayList<ImageView?>()
            imagesArray.add(parentHolder.firstPlateIV)
            imagesArray.add(parentHolder.secondPlateIV)
            imagesArray.add(parentHolder.thirdPlateIV)
            imagesArray.add(parentHolder.fourPlateIV)
            imagesArray.add(parentHolder.fivePlateIV)
            // One plate icon per dish of the first plate, the rest stay hidden
            for (i in 0..4) {
                // Only the first plate's dishes are shown, and an order with no plates throws
                // here. With 3 dishes, icons 0 to 2 show their dish colours and icons 3 and 4
                // become INVISIBLE, so they still keep their space.
                if (i < orderList.plates!![0]!!.dishes!!.size) {
                    imagesArray[i]?.visibility = View.VISIBLE
                    imagesArray[i]?.setImageDrawable(DishesUtil.switchDishPlateColor(mContext, orderList.plates?.get(0)?.dishes?.get(i)?.template_type, false))
                } else {
                    imagesArray[i]?.visibility = View.INVISIBLE
                }
            }

            // Orders that are not "special" use the stored price_total when it is positive.
            // Otherwise the price is worked out from the dishes, the cached order template and the
            // rice size, and a null rice_size leaves the text null. Special orders show the first
            // dish's own price.
            if (orderList.template_type != "special") {
                if (orderList.plates!![0]!!.price_total!! > 0) {
                    parentHolder.orderPriceTextView?.text = StringUtil.returnPrice(orderList.plates!![0]!!.price_total!!)
                } else {
                    parentHolder.orderPriceTextView?.text = orderList.plates?.get(0)?.rice_size?.let { StringUtil.returnPrice(DishesUtil.calculatePriceWithRice(orderList.plates?.get(0)?.dishes, CacheManagerUtil.getOrderTemplate(mContext), it)) }
                }
            } else {
                parentHolder.orderPriceTextView?.text = StringUtil.returnPrice(orderList.plates!![0]!!.dishes!![0]!!.price!!)
            }
            parentHolder.qtyTextView?.text = orderList.plates?.size.toString()
        }
        return v
    }

    /**
     * Turning edit mode off starts a new empty selection list and clears isSelect on every plate.
     * Nothing here redraws or updates the fragment, so the caller has to refresh the list
     * afterwards.
     */
    fun setIsExpand(expand: Boolean) {
        isEdit = expand
        if (!expand) {
            mSelectedList = ArrayList()
            for (index in 0 until mOrderList!!.size) {
                for (plateIndex in 0 until mOrderList[index]!!.plates!!.size) {
                    mOrderList[index]?.plates?.get(plateIndex)?.isSelect = false
                }
            }
        }
    }

    /**
     * Plates already in mSelectedList are skipped, so calling this twice adds no duplicates. One
     * analytics event is sent per newly added plate, but the count update and the redraw happen
     * only once at the end.
     */
    fun selectAllOrder() {
        for (index in 0 until mOrderList!!.size) {
            for (plateIndex in 0 until mOrderList[index]!!.plates!!.size) {
                val plate = mOrderList[index]!!.plates!![plateIndex]!!
                if (!mSelectedList.contains(plate)) {
                    plate.isSelect = true
                    mOpenOrderFragment?.sendEvent(mContext.getString(R.string.ga_category_my_orders), mContext.getString(R.string.ga_event_edit_select_order), mContext)
                    mSelectedList.add(plate)
                }
            }
        }
        mOpenOrderFragment?.updateSelectedText(mSelectedList.size, mSelectedList)
        notifyDataSetChanged()
    }

    /**
     * Checks that every plate is in mSelectedList. With no orders or no plates this is true.
     */
    fun isAllSelected(): Boolean {
        for (index in 0 until mOrderList!!.size) {
            for (plateIndex in 0 until mOrderList[index]!!.plates!!.size) {
                if (!mSelectedList.contains(mOrderList[index]!!.plates!![plateIndex])) {
                    return false
                }
            }
        }
        return true
    }

    @SuppressLint("SetTextI18n")
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, viewGroup: ViewGroup): View {
        val v: View
        val childHolder: ChildViewHolder
        if (convertView == null) {
            val vi = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = vi.inflate(R.layout.content_plate_group_layout_child, viewGroup, false)

            childHolder = ChildViewHolder()
            childHolder.dividerView = v.findViewById(R.id.view_divider)
            childHolder.selectedIV = v.findViewById(R.id.imageView_selected)
            childHolder.dishNameTitleTV = v.findViewById(R.id.textView_order_plate)
            childHolder.orderNumberTV = v.findViewById(R.id.textView_order_plate_number)

            v.tag = childHolder
        } else {
            childHolder = convertView.tag as ChildViewHolder
            v = convertView
        }

        // The divider is inset 16 on both sides between rows and runs full width under the group's
        // last row.
        if (childPosition != getChildrenCount(groupPosition) - 1) {
            ViewUtil.setLinearMargin(mContext, 16, 0, 16, 0, childHolder.dividerView!!)
        } else {
            ViewUtil.setLinearMargin(mContext, 0, 0, 0, 0, childHolder.dividerView!!)
        }

        val plate = mOrderList!![groupPosition]?.plates?.get(childPosition)
        if (plate != null) {
            customTypeface = Typeface.createFromAsset(mContext.assets, "fonts/CircularStd-Black.otf")
            secondaryCustomTypeface = Typeface.createFromAsset(mContext.assets, "fonts/CircularStd-Medium.otf")
            val stringBuilder = StringBuilder()
            val dishName: String?
            var guestName = ""
            // Special orders are titled by the first dish's name, and the guest name comes from
            // that dish rather than from the plate.
            if (mOrderList[groupPosition]?.template_type == "special") {
                dishName = plate.dishes?.get(0)?.name!!
                stringBuilder.append(dishName)

                if (!StringUtil.isNullOrEmpty(plate.dishes!![0]!!.guest_name)) {
                    guestName = mContext.getString(R.string.guest_name, plate.dishes!![0]!!.guest_name) + " "
                }
            } else {
                // Rice sizes 1 to 4 map to a label, while any other value adds no text but still
                // gets the " - " separator. For example, rice size 3 with dishes A and B gives the
                // normal-rice label, then " - A • B".
                when (plate.rice_size) {
                    1 -> stringBuilder.append(mContext.getString(R.string.rice_amount_none_name))
                    2 -> stringBuilder.append(mContext.getString(R.string.rice_amount_less_name))
                    3 -> stringBuilder.append(mContext.getString(R.string.rice_amount_normal_name))
                    4 -> stringBuilder.append(mContext.getString(R.string.rice_amount_extra_name))
                }

                stringBuilder.append(" - ")

                for (dishIndex in plate.dishes!!.indices) {
                    if (dishIndex != 0) {
                        stringBuilder.append(" \u2022 ")
                        stringBuilder.append(plate.dishes!![dishIndex].dish_name)
                    } else {
                        stringBuilder.append(plate.dishes!![dishIndex].dish_name)
                    }
                }

                if (!StringUtil.isNullOrEmpty(plate.guest_name)) {
                    guestName = mContext.getString(R.string.guest_name, plate.guest_name) + " "
                }
            }

            // The guest prefix, "guest_name" plus a space, gets the black typeface and the rest
            // gets the medium one. When there is no guest the first span has zero length.
            val plateTitle: Spannable = SpannableString(guestName + stringBuilder.toString())
            plateTitle.setSpan(CustomTypefaceSpan(customTypeface!!), 0, guestName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            plateTitle.setSpan(CustomTypefaceSpan(secondaryCustomTypeface!!), guestName.length, guestName.length + stringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            childHolder.dishNameTitleTV?.text = plateTitle
            childHolder.orderNumberTV?.text = plate.plate_code

            // Outside edit mode the row's flag is cleared during binding, but mSelectedList is
            // left as it is.
            if (!isEdit) {
                childHolder.selectedIV?.visibility = View.GONE
                mOrderList[groupPosition]?.plates?.get(childPosition)?.isSelect = false
            } else {
                childHolder.selectedIV?.visibility = View.VISIBLE
                if (plate.isSelect) {
                    childHolder.selectedIV?.setImageResource(R.mipmap.img_icon_selected)
                } else {
                    childHolder.selectedIV?.setImageResource(R.mipmap.img_icon_unselected)
                }

                // The listener is only set while in edit mode, and a recycled view keeps its old
                // listener after edit mode ends, so the isEdit check returns early in that case.
                // The positions captured here are the ones from this bind.
                v.setOnClickListener {
                    if (!isEdit) {
                        return@setOnClickListener
                    }
                    // Flips the flag: false becomes true and true becomes false. The plate is then
                    // added to or removed from mSelectedList to match, and an analytics event is
                    // sent only when it was selected.
                    mOrderList[groupPosition]?.plates?.get(childPosition)?.isSelect = mOrderList[groupPosition]?.plates?.get(childPosition)?.isSelect == false
                    if (mOrderList[groupPosition]?.plates?.get(childPosition)?.isSelect == true) {
                        mOpenOrderFragment?.sendEvent(mContext.getString(R.string.ga_category_my_orders), mContext.getString(R.string.ga_event_edit_select_order), mContext)
                        mSelectedList.add(plate)
                    } else {
                        mSelectedList.remove(plate)
                    }
                    mOpenOrderFragment?.updateSelectedText(mSelectedList.size, mSelectedList)
                    notifyDataSetChanged()

                }
            }
        }
        return v!!
    }

    /**
     * Because children report as not selectable, taps on a row are handled by the click listener
     * set in getChildView.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false

    /**
     * Caches the header's views so that recycled group views skip findViewById.
     */
    class ParentViewHolder {
        var titleLayout: RelativeLayout? = null
        var qtyTextView: TextView? = null
        var orderPriceTextView: TextView? = null
        var firstPlateIV: ImageView? = null
        var secondPlateIV: ImageView? = null
        var thirdPlateIV: ImageView? = null
        var fourPlateIV: ImageView? = null
        var fivePlateIV: ImageView? = null
    }

    /**
     * Caches a child row's views so that recycled child views skip findViewById.
     */
    class ChildViewHolder {
        var dividerView: View? = null
        var dishNameTitleTV: TextView? = null
        var selectedIV: ImageView? = null
        var orderNumberTV: TextView? = null
    }
}
