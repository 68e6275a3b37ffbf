/*
 * Feeds a list of special dishes into a ListView through BaseAdapter. getView reuses recycled row
 * views, keeps their child views in a ViewHolder stored as the row's tag, and on every call sets
 * the dish name, a plate icon chosen by food type, and a background chosen by selection state from
 * DishesUtil with the "special" key.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.viewmodels.model.Dishes

class DailySpecialLVAdapter(private val mContext: Context, private val mSpecialDishesList: List<Dishes>) : BaseAdapter() {

    override fun getCount(): Int {
        return mSpecialDishesList.size
    }

    override fun getItem(position: Int): Any {
        return mSpecialDishesList[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports the same id 0, so ids cannot tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        // A row is inflated only when ListView has no view to recycle; the holder is saved in the
        // tag so findViewById runs once per view and not on every call.
        if (view == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.content_daily_special, parent, false)
            holder = ViewHolder()
            holder.titleTV = view!!.findViewById(R.id.textView_daily_special)
            holder.thumbnailIV = view.findViewById(R.id.imageView_daily_special)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val dishes = mSpecialDishesList[position]

        // Set on every call, not only after inflating, so a recycled view shows the current dish
        // and its current selection state.
        holder.thumbnailIV?.setImageResource(DishesUtil.switchDishPlateIcon(dishes.food_type))
        holder.thumbnailIV?.background = DishesUtil.switchDishPlateColor(mContext, "special", dishes.isSelect)
        holder.titleTV?.text = dishes.name

        return view
    }

    private class ViewHolder {
        var titleTV: TextView? = null
        var thumbnailIV: ImageView? = null
    }
}
