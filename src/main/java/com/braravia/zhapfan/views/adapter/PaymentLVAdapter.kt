/*
 * Binds PaymentMethod entries to selectable list rows and reports taps through a
 * PaymentItemClickedListener. getView reuses rows through a ViewHolder in the view tag and sets or
 * clears every view on each call, because recycled rows carry the previous method's state. A
 * selected method shows a tinted check icon. An unselected one may instead show a clickable
 * right-side link that triggers onGoToCreditPageClicked. Rows respond to taps only if a listener
 * was set before they were bound and the method allows selection; refreshData swaps the list and
 * asks the list to redraw.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.PaymentMethod

/**
 * The list is a var so that refreshData can replace it; getCount, getItem and getView always read
 * the current reference.
 */
class PaymentLVAdapter(private val mContext: Context, private var mPaymentMethodList: List<PaymentMethod>) : BaseAdapter() {

    /**
     * onItemClicked receives the adapter position of the tapped row; onGoToCreditPageClicked comes
     * only from the right-side link on unselected rows.
     */
    interface PaymentItemClickedListener {
        fun onItemClicked(position: Int)

        fun onGoToCreditPageClicked()
    }

    /**
     * This is null until setPaymentItemClickedListener is called, and rows bound while it is null
     * get no row click handler.
     */
    private var paymentItemClickedListener: PaymentItemClickedListener? = null

    override fun getCount(): Int {
        return mPaymentMethodList.size
    }

    override fun getItem(position: Int): Any {
        return mPaymentMethodList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Every visibility, colour, image and click handler is assigned on both branches below, so a
     * reused row cannot show leftovers from another method.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder

        val paymentMethod = mPaymentMethodList[position]

        if (convertView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            holder = ViewHolder()
            convertView = inflater.inflate(R.layout.content_payment_methods, viewGroup, false)

            holder.paymentFullLl = convertView!!.findViewById(R.id.payment_full_ll)
            holder.thumbnailImg = convertView.findViewById(R.id.payment_img)
            holder.titleTv = convertView.findViewById(R.id.payment_name_tv)
            holder.descTv = convertView.findViewById(R.id.payment_desc_tv)
            holder.subtitleTv = convertView.findViewById(R.id.payment_subtitle_tv)
            holder.selectedImg = convertView.findViewById(R.id.selected_img)
            holder.rightSideTv = convertView.findViewById(R.id.payment_right_side_tv)

            // The holder is stored in the tag so that the else branch can recover it; any recycled
            // view must have come from this adapter for the cast to succeed.
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        if (paymentMethod != null) {
            val drawableId = paymentMethod.imageId
            val isSelected = paymentMethod.isSelected
            val paymentDesc = paymentMethod.desc
            val paymentSubtitle = paymentMethod.subtitle
            val paymentRightSideTitle = paymentMethod.rightSideTitle

            // An empty or null description hides the view, so it takes no space; a non-empty one
            // is shown again, in case this recycled row had hidden it.
            if (!StringUtil.isNullOrEmpty(paymentDesc)) {
                if (holder.descTv != null) {
                    holder.descTv!!.visibility = View.VISIBLE
                }
                if (holder.descTv != null) {
                    holder.descTv!!.text = paymentDesc
                }

                // The description turns light red when credits are insufficient and otherwise uses
                // dark text, so the colour always matches the current method.
                if (paymentMethod.isCreditsSufficient) {
                    if (holder.descTv != null) {
                        holder.descTv!!.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_text))
                    }
                } else {
                    if (holder.descTv != null) {
                        holder.descTv!!.setTextColor(ContextCompat.getColor(mContext, R.color.color_light_red))
                    }
                }
            } else {
                if (holder.descTv != null) {
                    holder.descTv!!.visibility = View.GONE
                }
            }

            // The subtitle always uses dark text when shown, regardless of credit sufficiency.
            if (!StringUtil.isNullOrEmpty(paymentSubtitle)) {
                if (holder.subtitleTv != null) {
                    holder.subtitleTv!!.visibility = View.VISIBLE
                }
                if (holder.subtitleTv != null) {
                    holder.subtitleTv!!.text = paymentSubtitle
                }
                if (holder.subtitleTv != null) {
                    holder.subtitleTv!!.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_text))
                }
            } else {
                if (holder.subtitleTv != null) {
                    holder.subtitleTv!!.visibility = View.GONE
                }
            }

            // Selection sets the row's activated state, shows the check icon and hides the
            // right-side text, so a selected row never shows the credit link.
            if (isSelected) {
                if (holder.paymentFullLl != null) {
                    holder.paymentFullLl!!.isActivated = true
                }
                if (holder.selectedImg != null) {
                    holder.selectedImg!!.visibility = View.VISIBLE
                }
                if (holder.rightSideTv != null) {
                    holder.rightSideTv!!.visibility = View.GONE
                }

                if (holder.selectedImg != null) {
                    holder.selectedImg!!.setImageResource(R.mipmap.img_icon_selected)
                }
                if (holder.selectedImg != null) {
                    // With SRC_ATOP, the blue tint is drawn only over the icon's opaque pixels,
                    // keeping its shape while recolouring it.
                    ImageViewCompat.setImageTintMode(holder.selectedImg!!, PorterDuff.Mode.SRC_ATOP)
                }
                if (holder.selectedImg != null) {
                    ImageViewCompat.setImageTintList(holder.selectedImg!!, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorZhapfanBlue)))
                }

            } else {
                if (holder.paymentFullLl != null) {
                    holder.paymentFullLl!!.isActivated = false
                }
                if (holder.selectedImg != null) {
                    holder.selectedImg!!.visibility = View.GONE
                }

                // The right-side link appears only on unselected rows whose rightSideTitle is
                // non-empty; otherwise the view is hidden.
                if (!StringUtil.isNullOrEmpty(paymentRightSideTitle)) {
                    if (holder.rightSideTv != null) {
                        holder.rightSideTv!!.visibility = View.VISIBLE
                    }

                    val rightSideTitleSpan = SpannableString(paymentRightSideTitle)

                    // The span checks the adapter's listener field when tapped, not when bound, so
                    // a listener set later still receives the credit-page click.
                    val clickableSpan = object : ClickableSpan() {
                        override fun onClick(textView: View) {
                            if (paymentItemClickedListener != null) {
                                paymentItemClickedListener?.onGoToCreditPageClicked()
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = true
                        }
                    }

                    // The span covers the whole title, from 0 to its length, so any tap on the
                    // text counts.
                    rightSideTitleSpan.setSpan(clickableSpan, 0, paymentRightSideTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (holder.rightSideTv != null) {
                        holder.rightSideTv!!.text = rightSideTitleSpan
                    }
                    if (holder.rightSideTv != null) {
                        // A ClickableSpan gets taps only when the TextView has LinkMovementMethod;
                        // without it, the link would draw but do nothing.
                        holder.rightSideTv!!.movementMethod = LinkMovementMethod.getInstance()
                    }
                } else {
                    if (holder.rightSideTv != null) {
                        holder.rightSideTv!!.visibility = View.GONE
                    }
                }
            }

            // An imageId of 0 clears the thumbnail, so a recycled row does not keep the image of
            // an earlier method.
            if (drawableId != 0) {
                if (holder.thumbnailImg != null) {
                    holder.thumbnailImg!!.setImageResource(paymentMethod.imageId)
                }
            } else {
                holder.thumbnailImg?.setImageDrawable(null)
            }

            // A row is tappable only if a listener exists at bind time and the method allows
            // selection; otherwise any handler left from a previous binding is removed.
            if (paymentItemClickedListener != null && paymentMethod.isAllowedSelection) {
                if (holder.paymentFullLl != null) {
                    // The lambda captures this binding's position, and each bind replaces it, so a
                    // recycled row reports its current position.
                    holder.paymentFullLl!!.setOnClickListener {
                        if (paymentItemClickedListener != null) {
                            paymentItemClickedListener?.onItemClicked(position)
                        }
                    }
                }
            } else {
                if (holder.paymentFullLl != null) {
                    holder.paymentFullLl!!.setOnClickListener(null)
                }
            }

            if (holder.titleTv != null) {
                holder.titleTv!!.text = paymentMethod.title
            }
        }

        return convertView
    }

    /**
     * Replacing the list and calling notifyDataSetChanged makes the list call getView again, so
     * selection or sufficiency changes appear.
     */
    fun refreshData(paymentMethodList: List<PaymentMethod>) {
        this.mPaymentMethodList = paymentMethodList
        notifyDataSetChanged()
    }

    /**
     * Passing null stops later row taps, because onItemClicked is only called through this field.
     * Rows bound before a listener was set stay untappable until they are bound again.
     */
    fun setPaymentItemClickedListener(paymentItemClickedListener: PaymentItemClickedListener?) {
        this.paymentItemClickedListener = paymentItemClickedListener
    }

    /**
     * This caches the row's views for reuse; every field is nullable, and each use in getView is
     * guarded by a null check.
     */
    private class ViewHolder {
        internal var paymentFullLl: LinearLayout? = null
        internal var thumbnailImg: ImageView? = null
        internal var titleTv: TextView? = null
        internal var descTv: TextView? = null
        internal var rightSideTv: TextView? = null
        internal var selectedImg: ImageView? = null
        internal var subtitleTv: TextView? = null
    }
}
