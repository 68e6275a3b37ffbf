/*
 * Fills a list of More entries and draws each one as one of three row kinds. The account, support
 * and about titles become title-only headers, and other entries become full rows with an icon,
 * title, optional description and chevron. A null entry becomes an empty-state row. getView
 * recycles rows through a ViewHolder and sets every visibility, icon and text color on each bind,
 * so nothing carries over from a previous row. The last row's divider margin also depends on
 * whether mUser has an id.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ImageUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.More
import com.braravia.zhapfan.viewmodels.model.User

class MoreLVAdapter(private val mContext: Context, private val mMoreList: List<More?>, private val mUser: User?) : BaseAdapter() {

    override fun getCount(): Int {
        return mMoreList.size
    }

    override fun getItem(position: Int): Any {
        // A null entry makes this throw, even though getView accepts nulls, so callers must not
        // request the item at an empty-state position.
        return mMoreList[position]!!
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {

        var view = convertView
        val holder: ViewHolder

        // Child views are looked up only when a row is inflated; after that they are reused
        // through the view's tag.
        if (view == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.content_more_item, viewGroup, false)
            holder = ViewHolder()
            holder.titleTV = view!!.findViewById(R.id.textView_title)
            holder.titleOnlyTV= view.findViewById(R.id.textView_title_only)
            holder.descTV = view.findViewById(R.id.textView_desc)
            holder.iconIV = view.findViewById(R.id.imageView_icon)
            holder.nextIV = view.findViewById(R.id.imageView_next)
            holder.mMoreLayout = view.findViewById(R.id.relativeLayout_more)
            holder.emptyStateView = view.findViewById(R.id.view_empty_state)
            holder.dividerView = view.findViewById(R.id.view_divider)
            view.tag = holder

        } else {
            holder = view.tag as ViewHolder
        }

        val more = mMoreList[position]

        if (more != null) {
            if (holder.emptyStateView != null) {
                holder.emptyStateView!!.visibility = View.GONE
            }

            // Headers are recognized by comparing the title with localized string resources, so
            // any title that does not match one of these exactly falls through to a normal row.
            if (more!!.title == mContext.getString(R.string.more_title_account)
                    || more!!.title == mContext.getString(R.string.more_title_support)
                    || more!!.title == mContext.getString(R.string.about)) {
                if (holder.mMoreLayout != null) {
                    holder.mMoreLayout!!.visibility = View.GONE
                }
                if (holder.titleOnlyTV != null) {
                    holder.titleOnlyTV!!.visibility = View.VISIBLE
                }
                if (holder.titleOnlyTV != null) {
                    holder.titleOnlyTV!!.text = more!!.title
                }
                // A clickable row view handles the touch itself, so the list's item-click listener
                // does not fire for headers. Normal and empty rows set false so that the list's
                // listener still receives their clicks.
                view!!.isClickable = true
            } else {
                view!!.isClickable = false

                if (holder.titleOnlyTV != null) {
                    holder.titleOnlyTV!!.visibility = View.GONE
                }
                if (holder.mMoreLayout != null) {
                    holder.mMoreLayout!!.visibility = View.VISIBLE
                }

                // The icon is set when image is non-null and cleared otherwise, so a recycled row
                // keeps no icon from its previous row.
                more!!.image?.let { image ->
                    if (holder.iconIV != null) {
                        holder.iconIV!!.setImageResource(image)
                    }
                } ?: holder.iconIV?.setImageDrawable(null)
                if (holder.titleTV != null) {
                    holder.titleTV!!.text = more!!.title
                }

                // A null isShowArrow counts as false. With the arrow shown, the description
                // appears only when it is non-empty, and the chevron drawable is built by
                // ImageUtil from the chevron icon and its color resource.
                if (more.isShowArrow == true) {

                    if (!StringUtil.isNullOrEmpty(more!!.desc)){
                        if (holder.descTV != null) {
                            holder.descTV!!.text = more!!.desc
                        }
                        if (holder.descTV != null) {
                            holder.descTV!!.visibility = View.VISIBLE
                        }
                    } else {
                        if (holder.descTV != null) {
                            holder.descTV!!.visibility = View.GONE
                        }
                    }
                    if (holder.nextIV != null) {
                        holder.nextIV!!.visibility = View.VISIBLE
                    }
                    if (holder.nextIV != null) {
                        holder.nextIV!!.setImageDrawable(ImageUtil.getFilterDrawable(mContext, R.mipmap.img_icon_chevron, R.color.color_more_chevron))
                    }
                } else {
                    // Rows without an arrow hide both the description and the chevron, clearing
                    // anything a recycled row left visible.
                    if (holder.descTV != null) {
                        holder.descTV!!.visibility = View.GONE
                    }
                    if (holder.nextIV != null) {
                        holder.nextIV!!.visibility = View.GONE
                    }
                }
            }
            // The color is set on every bind, not only for logout, so a recycled title never keeps
            // the red from an earlier logout row.
            if (more!!.title == mContext.getString(R.string.logout)) {
                if (holder.titleTV != null) {
                    holder.titleTV!!.setTextColor(ContextCompat.getColor(mContext, R.color.colorZhapfanRed))
                }
            } else {
                if (holder.titleTV != null) {
                    holder.titleTV!!.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_text))
                }
            }

        } else {
            // A null entry shows only the empty-state view, with the header and full layouts
            // hidden.
            view!!.isClickable = false

            if (holder.mMoreLayout != null) {
                holder.mMoreLayout!!.visibility = View.GONE
            }
            if (holder.titleOnlyTV != null) {
                holder.titleOnlyTV!!.visibility = View.GONE
            }
            if (holder.emptyStateView != null) {
                holder.emptyStateView!!.visibility = View.VISIBLE
            }
        }
        // Only the last row gets a nonzero bottom margin on its divider: 4 when mUser has an id,
        // and 16 when mUser or its id is null. Every other row is reset to 0. dividerView is
        // dereferenced with !!, so the row layout must contain view_divider.
        if (position == mMoreList.size-1){
            if (mUser?.id != null){
                ViewUtil.setLinearMargin(mContext,0,0,0,4, holder.dividerView!!)
            } else {
                ViewUtil.setLinearMargin(mContext,0,0,0,16, holder.dividerView!!)
            }
        } else {
            ViewUtil.setLinearMargin(mContext,0,0,0,0, holder.dividerView!!)
        }

        return view
    }

    /**
     * Holds one row's child views; any of them stays null if the inflated layout lacks its id.
     */
    internal class ViewHolder {
        var titleTV: TextView? = null
        var titleOnlyTV: TextView? = null
        var descTV: TextView? = null
        var iconIV: ImageView? = null
        var nextIV: ImageView? = null
        var dividerView: View? = null
        var emptyStateView : View? = null
        var mMoreLayout : RelativeLayout? = null
    }
}
