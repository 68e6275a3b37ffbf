/*
 * Provides the rows for one group of pickup location names, taken from mLocationList at
 * locationIndex, and handles taps on them. Each bind works out whether its row is the current
 * selection by comparing ids with the selected location (when a HomeFragment is given) or the
 * selected vote location (when a TellUsFragment is given), both held in SingletonUtil.
 * SingletonUtil also keeps the selection's group index and row index, which getView records and
 * click handlers read to unmark the previous row. Rows whose name matches the vote or
 * suggest-location title open other fragments. Other rows change the selection, asking for
 * confirmation first when cached orders exist.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.fragment.HomeFragment
import com.braravia.zhapfan.views.fragment.TellUsFragment
import com.braravia.zhapfan.views.fragment.VoteLocationFragment

/**
 * mFrom only matters for the suggest-location row: 0 opens the page through the home container,
 * and any other value opens it through the settings container.
 */
class PickupLocationNameLVAdapter(private var mContext: Context, private var mLocationList: List<Location>, locationIndex: Int, private var mHomeFragment: HomeFragment?, private var mTellUsFragment: TellUsFragment?, private var pickupLocationLVAdapter: PickupLocationLVAdapter, private var mFrom:Int) : BaseAdapter() {
    /**
     * This is the group index. It is stored in SingletonUtil beside the row index, so the pair
     * finds one row across every group, for example group 2, row 3.
     */
    private var locationPosition = locationIndex
    /**
     * The list is read once, at construction. getCount uses !!, so a group whose list is null
     * throws when the list view asks for the count.
     */
    private val mLocationNameList: MutableList<LocationName>? = mLocationList.get(locationIndex).list

    override fun getItem(position: Int): Any? {
        return mLocationNameList?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return mLocationNameList!!.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var holder: ViewHolder?
        var rowView: View? = convertView
        val currentName = mLocationNameList?.get(position)
        // These values are read again on every bind, so the highlighting follows whatever
        // SingletonUtil holds at that moment.
        var selectedLocation = SingletonUtil.getInstance()?.getmSelectedLocation();
        var selectedVoteLocation = SingletonUtil.getInstance()?.getmSelectedVoteLocation();

        // A recycled row already has its ViewHolder. Only new rows are inflated and have their
        // child views looked up.
        if (rowView == null) {
            val inflaterObj = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            val inflater = inflaterObj as LayoutInflater
            rowView = inflater.inflate(R.layout.content_pickup_location_name, parent, false)

            // Set holder widgets
            holder = ViewHolder()
            holder.locationNameTV = rowView.findViewById(R.id.textView_location_name)
            holder.selectedThumbnailIV = rowView.findViewById(R.id.imageView_selected)
            holder.viewDivider = rowView.findViewById(R.id.view_divider)
            holder.nextIV = rowView.findViewById(R.id.imageView_next)

            rowView.setTag(holder)
        } else {
            holder = rowView.getTag() as ViewHolder
        }

        if(currentName!=null) {
            holder.locationNameTV?.setText(currentName.pickup_location)
            // The flag is reset first, so a recycled row or a previously selected row is drawn
            // unselected unless one of the checks below matches it.
            currentName.isSelected = false

            // A home match also needs the selected location to have no unit number. The matching
            // row then writes its own indices into SingletonUtil, and the click handlers later
            // compare against them.
            if (mHomeFragment != null && selectedLocation!=null && currentName.id == selectedLocation.id && StringUtil.isNullOrEmpty(selectedLocation.unit_no)) {
                currentName.isSelected = true
                SingletonUtil.getInstance()?.locationListPosition = position
                SingletonUtil.getInstance()?.locationPosition = locationPosition
            } else if (mTellUsFragment != null && selectedVoteLocation!=null && currentName.id == selectedVoteLocation.id) {
                currentName.isSelected = true
                SingletonUtil.getInstance()?.voteLocationListPosition = position
                SingletonUtil.getInstance()?.voteLocationPosition = locationPosition

            }

            if (currentName.isSelected == true) {
                holder.locationNameTV?.setTextColor(ContextCompat.getColor(mContext, R.color.color_select_red_location_dish))
                holder.selectedThumbnailIV?.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_icon_location_small_selected))
            } else {
                holder.locationNameTV?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_black))
                holder.selectedThumbnailIV?.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_icon_location_small))
            }

            // The row's name is compared with localized strings. A row showing the vote or suggest
            // title works as a navigation entry with a "next" arrow, not as a selectable location.
            when (currentName.name) {
                mContext.getString(R.string.vote_title) -> {
                    holder.nextIV?.visibility = View.VISIBLE
                    if (rowView != null) {
                        rowView.setOnClickListener {
                            // A safe call is used, so in tell-us mode, where mHomeFragment is
                            // null, tapping this row does nothing.
                            mHomeFragment?.openHomeNewFragmentPage(TellUsFragment.newInstance(1))
                        }
                    }
                }
                mContext.getString(R.string.suggest_location_title) -> {
                    holder.nextIV?.visibility = View.VISIBLE
                    if (rowView != null) {
                        rowView.setOnClickListener {
                            if(mFrom==0){
                                mTellUsFragment?.openHomeNewFragmentPage(VoteLocationFragment.newInstance(1))
                            }else{
                                mTellUsFragment?.openSettingNewFragmentPage(VoteLocationFragment.newInstance(2))
                            }

                        }
                    }
                }
                else -> {
                    holder.nextIV?.visibility = View.GONE

                    if (rowView != null) {
                        rowView.setOnClickListener {
                            if (mHomeFragment != null) {
                                mHomeFragment!!.sendEvent(mContext.getString(R.string.ga_category_select_pick_up), mContext.getString(R.string.ga_event_choose_listed_location), mContext)
                                // The tapped row is the one already recorded as selected. The
                                // selection is cleared and then chosen again through
                                // menuLocationSelected.
                                if (SingletonUtil.getInstance()?.locationListPosition == position && SingletonUtil.getInstance()?.locationPosition == locationPosition) {

                                    // When cached orders exist, the change waits for the dialog.
                                    // Confirming clears the order history and refreshes the plate
                                    // count.
                                    if (CacheManagerUtil.getOrderCount(mContext) > 0) {
                                        promptDialog(View.OnClickListener {
                                            mHomeFragment!!.sendEvent(mContext.getString(R.string.ga_category_select_pick_up), mContext.getString(R.string.ga_event_choose_change_of_location), mContext)
                                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                                            mHomeFragment!!.updateSelectedLocation(null)
                                            menuLocationSelected(position)
                                            CacheManagerUtil.clearOrderHistory(mContext)
                                            (mContext as DashboardActivity).updateAddToPlate()
                                        }, currentName)
                                    } else {
                                        mHomeFragment!!.updateSelectedLocation(null)
                                        menuLocationSelected(position)
                                    }
                                } else {
                                    if (CacheManagerUtil.getOrderCount(mContext) > 0) {
                                        promptDialog(View.OnClickListener {
                                            mHomeFragment!!.sendEvent(mContext.getString(R.string.ga_category_select_pick_up), mContext.getString(R.string.ga_event_choose_change_of_location), mContext)
                                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                                            var previousLocationNames: MutableList<LocationName>?
                                            previousLocationNames = mLocationList[SingletonUtil.getInstance()?.locationPosition!!].list

                                            var previousLocationName: LocationName? = null
                                            if (previousLocationNames != null) {
                                                previousLocationName = previousLocationNames[SingletonUtil.getInstance()?.locationListPosition!!]
                                            }
                                            previousLocationName?.isSelected = false
                                            SingletonUtil.getInstance()?.setmSelectedLocation(null)
                                            // The indices are reset to 0. menuLocationSelected
                                            // then overwrites them right away with the tapped
                                            // row's group and position.
                                            SingletonUtil.getInstance()?.locationPosition = 0
                                            SingletonUtil.getInstance()?.locationListPosition = 0
                                            menuLocationSelected(position)
                                            CacheManagerUtil.clearOrderHistory(mContext)
                                            (mContext as DashboardActivity).updateAddToPlate()
                                        }, currentName)
                                    } else {
                                        // This is the same clearing sequence as in the dialog
                                        // branch, run at once because there are no cached orders
                                        // to lose.
                                        var previousLocationNames: MutableList<LocationName>?
                                        previousLocationNames = mLocationList?.get(SingletonUtil.getInstance()?.locationPosition!!)!!.list

                                        var previousLocationName: LocationName? = null
                                        if (previousLocationNames != null) {
                                            previousLocationName = previousLocationNames[SingletonUtil.getInstance()?.locationListPosition!!]
                                        }
                                        previousLocationName?.isSelected = false
                                        SingletonUtil.getInstance()?.setmSelectedLocation(null)
                                        SingletonUtil.getInstance()?.locationPosition = 0
                                        SingletonUtil.getInstance()?.locationListPosition = 0
                                        menuLocationSelected(position)
                                    }
                                }
                            } else if (mTellUsFragment != null) {
                                // Tapping the already selected vote row clears the fragment's
                                // selection. voteLocationSelected below still runs in both cases.
                                if (SingletonUtil.getInstance()?.voteLocationListPosition == position && SingletonUtil.getInstance()?.voteLocationPosition == locationPosition) {
                                    mTellUsFragment!!.updateSelectedLocation(null)
                                } else {
                                    // The previous vote row is unmarked using the recorded vote
                                    // indices. The indices are then reset before the new ones are
                                    // written.
                                    var previousLocationNames: MutableList<LocationName>?
                                    previousLocationNames = mLocationList?.get(SingletonUtil.getInstance()?.voteLocationPosition!!)!!.list

                                    var previousLocationName: LocationName? = null
                                    if (previousLocationNames != null) {
                                        previousLocationName = previousLocationNames[SingletonUtil.getInstance()?.voteLocationListPosition!!]
                                    }
                                    previousLocationName?.isSelected = false
                                    SingletonUtil.getInstance()?.setmSelectedVoteLocation(null)
                                    SingletonUtil.getInstance()?.voteLocationPosition = 0
                                    SingletonUtil.getInstance()?.voteLocationListPosition = 0

                                }

                                voteLocationSelected(position)
                            }
                        }
                    }
                }
            }

            // The first row hides its divider, so no line is drawn above the top item.
            if (position == 0) {
                holder.viewDivider?.visibility = View.INVISIBLE
            } else {
                holder.viewDivider?.visibility = View.VISIBLE
            }
        }

        // rowView is non-null here because it was either recycled or inflated above.
        return rowView!!
    }

    /**
     * The indices are recorded, the row's flag is flipped, and notifyDataSetChanged is called. The
     * redraw then recomputes every flag from SingletonUtil (see getView). The fragment is told
     * only when the id differs from the saved vote location.
     */
    private fun voteLocationSelected(position: Int) {
        SingletonUtil.getInstance()?.voteLocationListPosition = position
        SingletonUtil.getInstance()?.voteLocationPosition = locationPosition
        var locationName = mLocationNameList?.get(position)

        if (locationName != null) {
            // The flag becomes the negation of its current value: false becomes true, and true
            // becomes false.
            locationName.isSelected = mLocationNameList?.get(position)?.isSelected == false
        }
        notifyDataSetChanged()
        var voteLocation = mLocationNameList?.get(position)


        if (mTellUsFragment != null && voteLocation?.id != CacheManagerUtil.getSavedVoteLocation(mContext)?.id) {
            (mContext as FragmentActivity).onBackPressed()
            mTellUsFragment!!.updateSelectedLocation(voteLocation)
        }
    }

    /**
     * The indices are always recorded. The home fragment is updated only when no location is
     * saved, or when the saved one has a different id, so re-picking the saved location just
     * records its position.
     */
    private fun menuLocationSelected(position: Int) {
        SingletonUtil.getInstance()?.locationListPosition = position
        SingletonUtil.getInstance()?.locationPosition = locationPosition

        var locationName = mLocationNameList?.get(position)

        if (mHomeFragment != null) {
            if (CacheManagerUtil.getSavedLocation(mContext) == null || (locationName?.id != CacheManagerUtil.getSavedLocation(mContext)?.id)) {
                (mContext as FragmentActivity).onBackPressed()
                // The unit number is cleared before the hand-off. If this object becomes the
                // selected location, getView's home check, which requires an empty unit number,
                // can highlight it.
                locationName?.unit_no = ""
                mHomeFragment!!.updateSelectedLocation(locationName)
            }
        }
    }

    /**
     * This caches the four child views of a row, so rebinding a recycled row skips the lookups.
     */
    private class ViewHolder {
        var locationNameTV: TextView? = null
        var selectedThumbnailIV: ImageView? = null
        var viewDivider: View? = null
        var nextIV: ImageView? = null
    }

    private fun promptDialog(click: View.OnClickListener, locationName: LocationName) {
        // The item count is the size of dishesList, or 0 when that list is null. It is passed to
        // the dialog.
        var addedItemListCount = if (SingletonUtil.getInstance()?.dishesList != null) SingletonUtil.getInstance()?.dishesList?.size else 0

        if (addedItemListCount != null) {
            (mContext as BaseActivity).promptDoubleButtonDialog(mContext, mContext.getResources().getString(R.string.dialog_change_location_title), click,
                    View.OnClickListener {
                        if (mHomeFragment != null) {
                            mHomeFragment!!.sendEvent(
                                mContext.getResources().getString(R.string.ga_category_select_pick_up),
                                mContext.getResources().getString(R.string.ga_event_cancel_change_of_location),
                                mContext
                            )
                        }
                        (mContext as BaseActivity).dismissDoubleButtonDialog()
                    }, mContext.getResources().getString(R.string.dialog_change_location_option_1), mContext.getResources().getString(R.string.dialog_change_location_option_2), locationName.name, mContext.getResources().getString(R.string.dialog_change_location_content), false, false, addedItemListCount, null
            )
        }
    }

}
