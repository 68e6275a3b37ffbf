/*
 * Shows Places autocomplete predictions as tappable address rows for CustomDeliverAddressActivity.
 * A tap hides the keyboard, resets focus on the activity's address field, empties the list so
 * every row disappears, then copies the tapped text into that field and stores the prediction's
 * place id in the activity's selectedPlaceId. The list is set only by the constructor and by a
 * tap.
 */
package com.braravia.zhapfan.views.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.braravia.zhapfan.R
import com.braravia.zhapfan.views.activity.CustomDeliverAddressActivity
import com.google.android.libraries.places.api.model.AutocompletePrediction
import java.util.ArrayList

class SearchAddressResultAdapter(
    private val mContext: CustomDeliverAddressActivity,
    private var mSearchAddressResult: List<AutocompletePrediction>?
) : androidx.recyclerview.widget.RecyclerView.Adapter<SearchAddressResultAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SearchAddressResultAdapter.ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.content_search_address_result, viewGroup, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SearchAddressResultAdapter.ViewHolder, position: Int) {
        // getItemCount returns 0 for a null list, so binding never runs in that case; the null
        // branch only guards the type.
        val data = if (mSearchAddressResult != null) mSearchAddressResult!![position] else null

        // Passing null as the style gives the prediction's full text without any highlight span on
        // the matched part.
        holder.addressTv.text = data?.getFullText(null)

        holder.addressTv.setOnClickListener {
            val inputMethodManager = mContext.getSystemService(Activity.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(mContext.currentFocus?.windowToken, 0)
            // drop the focus from the address field, then make it focusable again
            mContext.addressEt?.isFocusableInTouchMode = false
            mContext.addressEt?.isFocusable = false

            mContext.addressEt?.isFocusableInTouchMode = true
            mContext.addressEt?.isFocusable = true

            // An empty list makes getItemCount return 0, so the notify below removes all rows;
            // data captured above stays usable in this closure.
            mSearchAddressResult = ArrayList()
            notifyDataSetChanged()

            // The holder still shows the tapped text here because rebinding happens on a later
            // layout pass, not inside notifyDataSetChanged.
            mContext.addressEt?.setText(holder.addressTv.text)
            // A null prediction stores the string "null" as the place id.
            mContext.selectedPlaceId = data?.placeId.toString()
        }
    }

    override fun getItemCount(): Int {
        // A null list and an empty list both give zero rows.
        return if (mSearchAddressResult == null || mSearchAddressResult!!.isEmpty())
            0
        else
            mSearchAddressResult!!.size
    }

    /**
     * Every row uses the same layout, so one view type is enough.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var addressTv: TextView = itemView.findViewById(R.id.search_result_tv)
    }
}
