/*
 * Flattens a list of dated credit-history groups into one list, where each group's date becomes a
 * header row with id 0 and is followed by that group's entries. It then shows the flat list in a
 * RecyclerView as two row types. getItemViewType marks id 0 rows as headers and all others as
 * items, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills either the
 * date or the entry's type, signed and colored amount, and optional remark. itemList is read only
 * during construction, so later changes to it do not reach the adapter.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.CreditHistory
import com.braravia.zhapfan.viewmodels.model.CreditHistoryData

class CreditHistoryItemAdapter(
    private val context: Context,
    private val itemList: ArrayList<CreditHistoryData>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Flat list of header and entry rows in display order; every position-based method indexes
     * into it.
     */
    private val subItemList = ArrayList<CreditHistory>()
    private val positiveValues = ArrayList<Int>()
    private val negativeValues = ArrayList<Int>()

    init {
        for(data in itemList){

            // Synthetic header row whose only content is the group date; its id of 0 is the marker
            // getItemViewType checks, so a real entry with id 0 would also be drawn as a header.
            CreditHistory().let {
                it.id = 0
                it.name = data.date
                subItemList.add(it)
            }

            // Appends the group's entries right after its header; a group with null data throws
            // here.
            subItemList.addAll(data.data!!)
        }

        // Transaction type ids in this list are shown with a plus sign in green.
        positiveValues.add(1)
        positiveValues.add(4)
        positiveValues.add(5)

        // Transaction type ids in this list are shown with a minus sign in red.
        negativeValues.add(2)
        negativeValues.add(3)
        negativeValues.add(6)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {

        ConstantData.EXTRA_TYPE_HEADER -> LayoutInflater.from(parent.context)
            .inflate(R.layout.content_credit_history_header, parent, false)
            .let { HeaderViewHolder(it) }

        ConstantData.EXTRA_TYPE_ITEM -> LayoutInflater.from(parent.context)
            .inflate(R.layout.content_credit_history_item, parent, false)
            .let { ItemViewHolder(it) }

        else -> throw RuntimeException(
            "There is no type that matches the type $viewType" +
                    ", make sure you are using types correctly."
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = subItemList[position]

        when(holder){
            is HeaderViewHolder -> {
                //date
                holder.dateTv.text = item.name
            }

            is ItemViewHolder -> {

                //change value
                var changeValue = ""
                // If the type id is in neither list, changeValue stays empty and colorId stays 0.
                var colorId = 0

                //change color & sign: positive or negative
                if(positiveValues.contains(item.credit_transaction_type_id)){

                        // For example, credit 50 with type id 4 is shown as "+ 50" in light green.
                        changeValue = "+ ${item.credit}"
                        colorId = R.color.color_light_green

                }else if(negativeValues.contains(item.credit_transaction_type_id)){

                        changeValue = "- ${item.credit}"
                        colorId = R.color.color_light_red

                }

                //remark
                val remark = item.remark

                //transaction type
                val descText = item.credit_transaction_type!!.type

                holder.typeTv.text = descText
                holder.amountTv.text = changeValue
                holder.amountTv.setTextColor(ContextCompat.getColor(context,colorId))

                // Both branches set visibility because a recycled holder may still have the state
                // from a previous row; GONE makes the row collapse instead of leaving a blank gap.
                if(!StringUtil.isNullOrEmpty(remark)){
                    holder.descTv.text = remark
                    holder.descTv.visibility = View.VISIBLE

                }else{
                    holder.descTv.visibility = View.GONE
                }
            }
        }

    }

    override fun getItemViewType(position: Int): Int {

        val data = subItemList[position]

        // Only id 0 is a header, so row kind depends on id alone and not on which group the row
        // came from.
        return when (data.id) {
            0 -> {
                //header
                ConstantData.EXTRA_TYPE_HEADER
            }
            else -> {
                //item
                ConstantData.EXTRA_TYPE_ITEM
            }
        }
    }

    override fun getItemCount(): Int {

        return subItemList.size
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var dateTv: TextView = itemView.findViewById(R.id.history_item_date_tv)

    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var typeTv: TextView = itemView.findViewById(R.id.history_item_type_tv)
        var descTv: TextView = itemView.findViewById(R.id.history_item_desc_tv)
        var amountTv: TextView = itemView.findViewById(R.id.history_item_amount_tv)

    }


}
