/*
 * Backs a grid of menu dishes in which each tap puts a dish on a plate of at most four or takes it
 * off. getView binds each row through a recycled ViewHolder and installs a click handler. That
 * handler first checks the singleton's timeout and payment flags, may then ask to drop the daily
 * special, and finally calls addDish. addDish flips the dish's isSelect flag, keeps
 * selectedDishNumber and the singleton's dishesList in step, and sends a recomputed price to the
 * HomeFragment. Selection state lives on the Dishes objects of mMenu.menu, so it outlasts row
 * recycling.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.Menu
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.fragment.HomeFragment
import com.squareup.picasso.Picasso

class DishGridViewAdapter(private val mContext: Context, private val mMenu: Menu, private val mHomeFragment: HomeFragment) : BaseAdapter() {
    /**
     * Shared with mMenu, so isSelect flags toggled here are seen by anyone holding the same Menu.
     * Most members dereference it with !!, so a menu whose list is null throws on the first
     * getCount.
     */
    private val mDishList = mMenu.menu
    /**
     * Passed unchanged to DishesUtil.calculatePriceWithRice and replaced only through
     * setRiceAmountSize.
     */
    private var riceAmountSize = 2
    /**
     * Counts the dishes currently toggled on through addDish. It rises and falls with each toggle
     * and is reset to 0 by unselectAllDish; it can be read from outside but written only here.
     */
    var selectedDishNumber = 0
        private set

    override fun getCount(): Int {
        return mDishList!!.size
    }

    override fun getItem(position: Int): Any? {
        return mDishList!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {
        var view = convertView
        val holder: ViewHolder
        // A row is inflated only when the grid offers nothing to recycle; its child views are
        // looked up once and cached in a ViewHolder kept as the view's tag.
        if (view == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.content_dish_grid_view, viewGroup, false)
            holder = ViewHolder()
            holder.dishFullLL = view!!.findViewById(R.id.linearLayout_dish_full)
            holder.dishEmptyStateLL = view.findViewById(R.id.linearLayout_emptystate_text)
            holder.dishTitleTV = view.findViewById(R.id.textView_dish_title)
            holder.dishThumbnailIV = view.findViewById(R.id.imageView_dish_thumbnail)
            holder.dishBgIv = view.findViewById(R.id.imageview_selected_bg)
            view.tag = holder

        } else {
            holder = view.tag as ViewHolder
        }

        val dishes = mDishList?.get(position)

        // Every bound row is a real dish, so the title is always shown and the empty-state block
        // always hidden, which undoes whatever state a recycled view carried.
        if (holder.dishTitleTV != null)
            holder.dishTitleTV!!.text = dishes?.dish_name
        if (holder.dishTitleTV != null)
            holder.dishTitleTV!!.visibility = View.VISIBLE

        if (holder.dishEmptyStateLL != null)
            holder.dishEmptyStateLL!!.visibility = View.GONE

        Picasso.get().load(dishes?.image_url).into(holder.dishThumbnailIV)

        // DishesUtil receives the dish and its background view on every bind, and again in addDish
        // after the flag flips, so a recycled row is redrawn for its current dish.
        if (holder.dishBgIv != null) {
            if (dishes != null) {
                DishesUtil.switchDishPlateSelected(dishes, holder.dishBgIv!!)
            }
        }

        if (holder.dishFullLL != null) {
            // A new listener is set each time the row is bound, so a recycled row always acts on
            // its current position.
            holder.dishFullLL!!.setOnClickListener {

                // When the singleton reports that the menu has timed out while payment is active,
                // a tap only asks the HomeFragment to renew the menu and no dish changes.
                if (SingletonUtil.getInstance()?.isMenuTimeOut == true &&
                        SingletonUtil.getInstance()?.isPaymentActive == true) {
                    mHomeFragment.promptMenuRenewDialog()

                } else {

                    // Have selected Daily Special first

                    if (mHomeFragment.isSpecialSelected) {
                        // Show prompt message
                        (mContext as BaseActivity).promptDoubleButtonDialog(mContext,"Switch to Zhapfan", View.OnClickListener {
                            (mContext as BaseActivity).dismissDoubleButtonDialog()

                            // Deselect daily special
                            mHomeFragment.unselectDailySpecial()

                            // The daily special is dropped and the dish toggled only after the
                            // user confirms; the other button just closes the dialog.
                            if (dishes != null) {
                                addDish(dishes, position, holder)
                            }
                        },
                        View.OnClickListener {
                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                        },
                        mContext.getString(R.string.OK),
                        mContext.getResources().getString(R.string.dialog_change_location_option_2),
                                null,
                        "All selected a la carte dishes will be deselected",
                                false,
                                false,
                                SingletonUtil.getInstance()?.dishesList?.size ?: 0,
                                null)




                    } else {
                        if (dishes != null) {
                            addDish(dishes, position, holder)
                        }
                    }
                }
            }
        }

        return view
    }

    /**
     * Toggles the dish at position, or refuses when it would be the fifth. Example: with
     * selectedDishNumber at 4, tapping an unselected dish gives 4 + 1 == 5, so the plate-full
     * dialog and its analytics event appear instead. Tapping an already selected dish skips that
     * check and drops the count to 3.
     */
    private fun addDish(dishes: Dishes, position: Int, holder: ViewHolder) {
        // Check if dish is selected, limit to 4 only
        val dish = mDishList?.get(position)
        if (dish != null && !dish.isSelect && selectedDishNumber + 1 == 5) {
            mHomeFragment.sendEvent(mContext.getString(R.string.ga_category_home), mContext.getString(R.string.ga_event_plate_full_dialog), mContext)

            (mContext as BaseActivity).promptSingleButtonDialog(mContext, "Your Plate is Full!", "We currently support a maximum of 4 dishes per plate.", View.OnClickListener {
                (mContext as BaseActivity).dismissSingleButtonDialog()
            }, mContext.getString(R.string.OK))

        } else {
            // dishes was read from this same list position when the row was bound, so this inverts
            // the flag stored on that entry.
            mDishList?.get(position)?.isSelect = !dishes.isSelect

            if (mDishList!![position] != null) {
                DishesUtil.switchDishPlateSelected(mDishList[position]!!, holder.dishBgIv!!)
            }

            // The counter and the singleton's dishesList follow the new flag: a selected dish is
            // added, anything else is removed. The price then comes from the whole singleton list,
            // not only from this adapter's rows.
            if (mDishList[position] != null && mDishList[position]!!.isSelect) {
                selectedDishNumber++
                SingletonUtil.getInstance()?.addDishesList(dishes)
            } else {
                selectedDishNumber--
                SingletonUtil.getInstance()?.removeDishesList(dishes)
            }

            // No select-dishes event is sent when the last dish has just been removed and the
            // count is back to 0.
            if (selectedDishNumber != 0) {
                mHomeFragment.sendEvent(mContext.getString(R.string.ga_category_home), mContext.getString(R.string.ga_event_select_dishes, selectedDishNumber.toString()), mContext)
            }

            // Change selectedButton price
            mHomeFragment.updateSelectedButton(true, StringUtil.returnPrice(DishesUtil.calculatePriceWithRice(SingletonUtil.getInstance()?.dishesList,
                mMenu.order_templates, riceAmountSize)), selectedDishNumber)

        }
    }

    /**
     * Stores the new value and reprices the selected button at once from the singleton's
     * dishesList, so the shown total does not wait for the next tap.
     */
    fun setRiceAmountSize(riceAmountSize: Int) {
        this.riceAmountSize = riceAmountSize

        // Change selectedButton price
        mHomeFragment.updateSelectedButton(true, StringUtil.returnPrice(DishesUtil.calculatePriceWithRice(SingletonUtil.getInstance()?.dishesList,
            mMenu.order_templates, this.riceAmountSize)), selectedDishNumber)
    }

    /**
     * Clears every isSelect flag and the counter. notifyDataSetChanged then rebinds the visible
     * rows so their plate backgrounds are redrawn.
     */
    fun unselectAllDish() {
        selectedDishNumber = 0

        for (position in mDishList!!.indices) {
            mDishList[position]?.isSelect = false
        }

        notifyDataSetChanged()
    }

    /**
     * Caches one row's child views; findViewById leaves a field null when the layout lacks that
     * id, hence the null checks in getView.
     */
    private class ViewHolder {
        var dishFullLL: LinearLayout? = null
        var dishEmptyStateLL: LinearLayout? = null
        var dishTitleTV: TextView? = null
        var dishThumbnailIV: ImageView? = null
        var dishBgIv: ImageView? = null
    }

}
