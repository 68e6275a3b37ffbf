/*
 * Renders the location names of one group as list rows, highlights the row whose id matches the
 * selection stored in SingletonUtil, and turns row clicks into selection changes. SingletonUtil is
 * the shared state: getView and the two select helpers write the group index and row index there,
 * and click handlers read them back to find and unmark the previously chosen row. Ordinary row
 * clicks end in menuLocationSelected for the home fragment or voteLocationSelected for the tell-us
 * fragment, which pop the back stack and hand the chosen name to that fragment. On the home path,
 * cached orders make the change wait for a confirm dialog, which then clears the order history.
 * Rows titled with the vote or suggest strings open another fragment instead of selecting.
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
 * Shows the names of the location group at index locationIndex; at most one of mHomeFragment and
 * mTellUsFragment is acted on, and the home branch wins when both are given.
 */
class VoteLocationNameLVAdapter(private val mContext: Context, private val mLocationList: List<Location>, locationIndex: Int, private val mHomeFragment: HomeFragment?, private val mTellUsFragment: TellUsFragment?, private val voteLocationLVAdapter: VoteLocationLVAdapter, private val mFrom: Int) : BaseAdapter() {
    /**
     * Starts at 99, but init always overwrites it with locationIndex; click handlers compare it
     * with the stored group index to tell a click in the same group from one in another group.
     */
    private var locationPosition = 99
    /**
     * Read once from the group in init, so a later change to mLocationList's entry at that index
     * is not seen by this adapter.
     */
    private val mLocationNameList: List<LocationName>?

    init {
        locationPosition = locationIndex
        // Throws if locationIndex is outside mLocationList; a null list here makes getCount and getItem
        // throw.
        mLocationNameList = mLocationList[locationPosition].list
    }

    /**
     * Throws if the group's list is null, as getItem does.
     */
    override fun getCount(): Int = mLocationNameList!!.size

    override fun getItem(position: Int): Any = mLocationNameList!![position]

    /**
     * Every row reports id 0, so ids give no stable identity.
     */
    override fun getItemId(position: Int): Long = 0

    /**
     * Listeners are set again on each call, so a recycled row never keeps the click handler of the
     * position it showed before.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View? {
        var view = convertView
        val locationName = mLocationNameList?.get(position)
        val selectedLocation = SingletonUtil.getInstance()?.getmSelectedLocation()
        val selectedVoteLocation = SingletonUtil.getInstance()?.getmSelectedVoteLocation()

        val viewHolder: ViewHolder
        // Inflates only when there is no recycled view; the holder kept in the tag saves the
        // findViewById lookups on reuse.
        if (null == view) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.content_pickup_location_name, viewGroup, false)

            viewHolder = ViewHolder()
            viewHolder.locationNameTV = view.findViewById(R.id.textView_location_name)
            viewHolder.selectedThumbnailIV = view.findViewById(R.id.imageView_selected)
            viewHolder.viewDivider = view.findViewById(R.id.view_divider)
            viewHolder.nextIV = view.findViewById(R.id.imageView_next)
            view.tag = viewHolder
        } else
            viewHolder = view.tag as ViewHolder

        viewHolder.locationNameTV?.text = locationName?.pickup_location

        // clear all selected
        locationName?.isSelected = false
        // Drawing a row also writes its indices to SingletonUtil, so the stored position follows
        // the matching row drawn last. A home selection matches only when its unit_no is null or
        // empty; menuLocationSelected blanks unit_no for that reason.
        if (null != mHomeFragment
                && null != selectedLocation && locationName?.id == selectedLocation.id
                && StringUtil.isNullOrEmpty(selectedLocation.unit_no)) {
            locationName?.isSelected = true
            SingletonUtil.getInstance()?.locationListPosition = position
            SingletonUtil.getInstance()?.locationPosition = locationPosition
        } else if (null != mTellUsFragment && null != selectedVoteLocation && locationName?.id == selectedVoteLocation.id) {
            locationName?.isSelected = true
            SingletonUtil.getInstance()?.voteLocationListPosition = position
            SingletonUtil.getInstance()?.voteLocationPosition = locationPosition
        }

        // Colour and icon follow the flag just set, so a recycled row never shows the previous
        // row's highlight.
        if (locationName?.isSelected == true) {
            viewHolder.locationNameTV?.setTextColor(ContextCompat.getColor(mContext, R.color.color_select_red_location_dish))
            viewHolder.selectedThumbnailIV?.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_icon_location_small_selected))
        } else {
            viewHolder.locationNameTV?.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_black))
            viewHolder.selectedThumbnailIV?.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_icon_location_small))
        }

        when {
            // Titles are matched against localized string resources, not ids. The vote row opens
            // TellUsFragment only through mHomeFragment; without a home fragment the click does
            // nothing.
            locationName?.name == mContext.getString(R.string.vote_title) -> {
                viewHolder.nextIV?.visibility = View.VISIBLE
                view?.setOnClickListener {
                    mHomeFragment?.openHomeNewFragmentPage(TellUsFragment.newInstance(1))
                }
            }
            locationName?.name == mContext.getString(R.string.suggest_location_title) -> {
                viewHolder.nextIV?.visibility = View.VISIBLE
                view?.setOnClickListener {
                    // mFrom 1 opens the vote page in the home stack with argument 1; any other
                    // value opens it in the settings stack with argument 2.
                    if (1 == mFrom)
                        mTellUsFragment?.openHomeNewFragmentPage(VoteLocationFragment.newInstance(1))
                    else
                        mTellUsFragment?.openSettingNewFragmentPage(VoteLocationFragment.newInstance(2))
                }
            }
            else -> {
                // Plain rows hide the arrow and select on click.
                viewHolder.nextIV?.visibility = View.GONE
                view?.setOnClickListener {
                    // home page
                    if (null != mHomeFragment) {
                        // An analytics event is sent on every home-path click, before any dialog
                        // is shown.
                        mHomeFragment.sendEvent(mContext.getString(R.string.ga_category_select_pick_up), mContext.getString(R.string.ga_event_choose_listed_location), mContext)

                        // change another address
                        if (null == SingletonUtil.getInstance()
                                || SingletonUtil.getInstance()?.locationListPosition != position
                                || SingletonUtil.getInstance()?.locationPosition != locationPosition) {
                            // have take away order
                            if (CacheManagerUtil.getOrderCount(mContext) > 0) {
                                // With at least one cached order, the switch waits for the
                                // dialog's confirm button. Inside apply, this is the clicked
                                // LocationName, whose name becomes the dialog's text. On confirm
                                // the previous row is unmarked, the new row is selected, the order
                                // history is cleared and the plate is refreshed.
                                locationName?.apply {
                                    promptDialog(View.OnClickListener {
                                        mHomeFragment.sendEvent(mContext.getString(R.string.ga_category_select_pick_up), mContext.getString(R.string.ga_event_choose_change_of_location), mContext)
                                        (mContext as BaseActivity).dismissDoubleButtonDialog()
                                        // The previous row is found from the stored group and row
                                        // indices, so those indices must still point into
                                        // mLocationList.
                                        val previousLocationName = mLocationList[SingletonUtil.getInstance()?.locationPosition!!].list?.get(SingletonUtil.getInstance()!!.locationListPosition)
                                        previousLocationName?.isSelected = false
                                        SingletonUtil.getInstance()?.setmSelectedLocation(null)
                                        // Both indices go back to 0 before menuLocationSelected
                                        // writes the new row's values.
                                        SingletonUtil.getInstance()?.locationPosition = 0
                                        SingletonUtil.getInstance()?.locationListPosition = 0
                                        menuLocationSelected(position)
                                        CacheManagerUtil.clearOrderHistory(mContext)
                                        (mContext as DashboardActivity).updateAddToPlate()
                                    }, this)
                                }
                            } else {
                                // With no cached orders, the same reset and select steps run at
                                // once, with no dialog.
                                val previousLocationName = mLocationList[SingletonUtil.getInstance()?.locationPosition!!].list?.get(SingletonUtil.getInstance()!!.locationListPosition)
                                previousLocationName?.isSelected = false
                                SingletonUtil.getInstance()?.setmSelectedLocation(null)
                                SingletonUtil.getInstance()?.locationPosition = 0
                                SingletonUtil.getInstance()?.locationListPosition = 0
                                menuLocationSelected(position)
                            }
                        } else {
                            // A repeat click on the stored row clears the selection through the
                            // fragment instead of through the singleton. menuLocationSelected then
                            // pops and updates only if the id differs from the saved location.
                            if (CacheManagerUtil.getOrderCount(mContext) > 0) {
                                locationName?.apply {
                                    promptDialog(View.OnClickListener {
                                        mHomeFragment.sendEvent(mContext.getString(R.string.ga_category_select_pick_up), mContext.getString(R.string.ga_event_choose_change_of_location), mContext)
                                        (mContext as BaseActivity).dismissDoubleButtonDialog()
                                        mHomeFragment.updateSelectedLocation(null)
                                        menuLocationSelected(position)
                                        CacheManagerUtil.clearOrderHistory(mContext)
                                        (mContext as DashboardActivity).updateAddToPlate()
                                    }, this)
                                }
                            } else {
                                mHomeFragment.updateSelectedLocation(null)
                                menuLocationSelected(position)
                            }
                        }
                    } else if (null != mTellUsFragment) {
                        // change another address
                        if (null == SingletonUtil.getInstance()
                                || SingletonUtil.getInstance()?.voteLocationListPosition != position
                                || SingletonUtil.getInstance()?.voteLocationPosition != locationPosition) {
                            // The tell-us path never checks cached orders. A click on a different
                            // row or group unmarks the old vote row and clears the stored vote
                            // selection.
                            val previousVoteLocationName = mLocationList[SingletonUtil.getInstance()?.voteLocationPosition!!].list?.get(SingletonUtil.getInstance()?.voteLocationListPosition!!)
                            previousVoteLocationName?.isSelected = false
                            SingletonUtil.getInstance()?.setmSelectedVoteLocation(null)
                            SingletonUtil.getInstance()?.voteLocationPosition = 0
                            SingletonUtil.getInstance()?.voteLocationListPosition = 0
                        } else
                            mTellUsFragment.updateSelectedLocation(null)

                        // Runs after either branch, so the clicked row's indices are always stored
                        // again.
                        voteLocationSelected(position)
                    }
                }
            }
        }

        // INVISIBLE rather than GONE, so the first row keeps the divider's space and all rows stay
        // the same height.
        if (position == 0)
            viewHolder.viewDivider?.visibility = View.INVISIBLE
        else
            viewHolder.viewDivider?.visibility = View.VISIBLE

        return view
    }

    /**
     * isSelected is assigned its own value, so the model does not change here;
     * notifyDataSetChanged redraws the rows, and getView sets the highlight from the stored
     * selection. The back stack is popped and the fragment updated only when the id differs from
     * the saved vote location.
     */
    private fun voteLocationSelected(position: Int) {
        SingletonUtil.getInstance()?.voteLocationListPosition = position
        SingletonUtil.getInstance()?.voteLocationPosition = locationPosition
        mLocationNameList?.get(position)?.apply {
            isSelected = mLocationNameList?.get(position)?.isSelected
        }
        notifyDataSetChanged()

        val locationName = mLocationNameList?.get(position)
        if (null != mTellUsFragment && locationName?.id != CacheManagerUtil.getSavedVoteLocation(mContext)?.id) {
            (mContext as FragmentActivity).onBackPressed()
            mTellUsFragment.updateSelectedLocation(locationName)
        }
    }

    /**
     * Example: the saved location has id 5. A click on id 7 pops the page, blanks unit_no and
     * passes the name to the home fragment; a click on id 5 only stores the indices. With no saved
     * location, any click pops and updates.
     */
    private fun menuLocationSelected(position: Int) {
        SingletonUtil.getInstance()?.locationListPosition = position
        SingletonUtil.getInstance()?.locationPosition = locationPosition
        val locationName = mLocationNameList?.get(position)
        if (null != mHomeFragment) {
            if (CacheManagerUtil.getSavedLocation(mContext) == null || locationName?.id != CacheManagerUtil.getSavedLocation(mContext)!!.id) {
                (mContext as FragmentActivity).onBackPressed()
                // This blanks unit_no on the shared LocationName object, so the home highlight
                // check in getView can match it on the next redraw.
                locationName?.unit_no = ""
                mHomeFragment.updateSelectedLocation(locationName)
            }
        }
    }

    ///////////////// Dialog //////////////////
    private fun promptDialog(onConfirmedClickListener: View.OnClickListener, locationName: LocationName) {
        (mContext as BaseActivity).promptDoubleButtonDialog(mContext, mContext.resources.getString(R.string.dialog_change_location_title), onConfirmedClickListener, View.OnClickListener {
            // Cancel only logs the event and closes the dialog; the selection and the cached
            // orders stay unchanged.
            mHomeFragment?.sendEvent(mContext.resources.getString(R.string.ga_category_select_pick_up), mContext.resources.getString(R.string.ga_event_cancel_change_of_location), mContext)
            (mContext as BaseActivity).dismissDoubleButtonDialog()
        }, mContext.resources.getString(R.string.dialog_change_location_option_1), mContext.resources.getString(R.string.dialog_change_location_option_2), locationName.name, mContext.resources.getString(R.string.dialog_change_location_content), false, false, SingletonUtil.getInstance()?.dishesList?.size
                ?: 0, null)
    }

    ///////////////// View Holder /////////////////
    private class ViewHolder {
        /**
         * Filled once per inflated row and reused through the view's tag.
         */
        var locationNameTV: TextView? = null
        var selectedThumbnailIV: ImageView? = null
        var viewDivider: View? = null
        var nextIV: ImageView? = null
    }
}
