/*
 * Backs a ListView of pickup locations grouped by area, where each area row expands to show a
 * nested list driven by PickupLocationNameLVAdapter. Outside TellUsFragment the list starts with
 * three fixed rows, a header at 0, the deliver-to-door row at 1 and a header at 2, and the area
 * rows start at position 3. The current selection is read from the SingletonUtil instance by
 * updateToLatestData, at construction and again on updateList. That selection decides which area
 * is open and whether the deliver-to-door row shows a saved address or an add-address prompt.
 * Tapping an area title changes currentSelectedHeaderIndex and the companion fields, then rebinds
 * all rows.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.views.fragment.HomeFragment
import com.braravia.zhapfan.views.fragment.TellUsFragment

/**
 * mFrom is not read here and is only passed on to each nested PickupLocationNameLVAdapter. The
 * listener receives both deliver-to-door actions and the add-address call made when an area is
 * opened.
 */
class PickupLocationLVAdapter(private val mContext: Context, private val mLocationList: List<Location>,
    private val mHomeFragment: HomeFragment?, private val mTellUsFragment: TellUsFragment?, private val mFrom: Int,
    private val listener: PickupLocationDeliverToDoorListener) : BaseAdapter() {
    /**
     * Filled by updateToLatestData. A non-empty unit_no marks it as a custom door address;
     * otherwise it is matched by id against the entries in each area's list.
     */
    private var selectedLocation: LocationName? = null
    /**
     * Read from the singleton alongside selectedLocation but not used anywhere else in this
     * adapter.
     */
    private var selectedVoteLocation: LocationName? = null

    /**
     * Area index of the open row, or -1 when none is open; getView compares it with each row's
     * areaIndex.
     */
    private var currentSelectedHeaderIndex: Int = 0

    init {
        // Reset to -1 before the lookup, so an area opens only if updateToLatestData finds a
        // match.
        currentSelectedHeaderIndex = -1
        updateToLatestData()
    }

    /**
     * For example, 5 areas give 8 rows outside TellUsFragment (positions 3 to 7 map to areas 0 to
     * 4) and 5 rows inside it.
     */
    override fun getCount(): Int {
        // Outside TellUsFragment there are three extra rows: two headers and the deliver-to-door row
        return if (mTellUsFragment != null) mLocationList.size else mLocationList.size + 3
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Indexes mLocationList directly with the list position, without the 3-row offset used in
     * getView.
     */
    override fun getItem(position: Int): Any {
        return mLocationList[position]
    }

    /**
     * Picks the row type from the position: header, deliver-to-door, or area. Every branch
     * inflates a fresh layout and a new holder, so nothing from convertView carries over into the
     * bound row.
     */
    override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // For TellUsFragment, remove header
        if (mTellUsFragment == null && (index == 0 || index == 2)) {
            // Header rows only get their holder bound; no text or listener is set on them here.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.content_pickup_location_header, parent, false)
                val locationHeaderHolder = LocationHeaderViewHolder()
                locationHeaderHolder.startView(convertView)
                convertView!!.tag = locationHeaderHolder
            } else {
                convertView = inflater.inflate(R.layout.content_pickup_location_header, parent, false)
                val locationHeaderHolder = LocationHeaderViewHolder()
                locationHeaderHolder.startView(convertView)
                convertView!!.tag = locationHeaderHolder
            }
        } else if (mTellUsFragment == null && index == 1) {
            // For TellUsFragment, remove 'Location Deliver to Door' function
            var locationDeliverDoorViewHolder: LocationDeliverDoorViewHolder
            // Position 1 exists only when there is no TellUsFragment.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.content_pickup_location_to_door, parent, false)
                locationDeliverDoorViewHolder = LocationDeliverDoorViewHolder()
                locationDeliverDoorViewHolder.startView(convertView)
                convertView!!.tag = locationDeliverDoorViewHolder
            } else {
                convertView = inflater.inflate(R.layout.content_pickup_location_to_door, parent, false)
                locationDeliverDoorViewHolder = LocationDeliverDoorViewHolder()
                locationDeliverDoorViewHolder.startView(convertView)
                convertView!!.tag = locationDeliverDoorViewHolder

                locationDeliverDoorViewHolder = convertView.tag as LocationDeliverDoorViewHolder
            }
// if it has selected custom address
            if (selectedLocation != null && !StringUtil.isNullOrEmpty(selectedLocation!!.unit_no)) {
                // Shows the saved-address panel with unit_no as the address line and name as the
                // building line.
                if (locationDeliverDoorViewHolder!!.fillAddressLl != null) {
                    locationDeliverDoorViewHolder.fillAddressLl!!.visibility = View.GONE
                }
                if (locationDeliverDoorViewHolder.showAddressLl != null) {
                    locationDeliverDoorViewHolder.showAddressLl!!.visibility = View.VISIBLE
                }

                if (locationDeliverDoorViewHolder.locationCustomAddressTv != null) {
                    locationDeliverDoorViewHolder.locationCustomAddressTv!!.text = selectedLocation!!.unit_no
                }
                if (locationDeliverDoorViewHolder.locationCustomBuildingTv != null) {
                    locationDeliverDoorViewHolder.locationCustomBuildingTv!!.text = selectedLocation!!.name
                }

                if (locationDeliverDoorViewHolder.fillAddressLl != null) {
                    // The hidden panel's listener is cleared so that only the visible panel reacts
                    // to taps.
                    locationDeliverDoorViewHolder.fillAddressLl!!.setOnClickListener(null)
                }
                if (locationDeliverDoorViewHolder.showAddressLl != null) {
                    // Passes the current selectedLocation back so the listener can act on the
                    // saved custom address.
                    locationDeliverDoorViewHolder.showAddressLl!!.setOnClickListener { v -> listener.selectCustomAddress(selectedLocation) }
                }
            } else {
// if it no selected custom address
                if (locationDeliverDoorViewHolder!!.fillAddressLl != null) {
                    // No custom address: only the fill-address panel is shown, and it opens the
                    // add-address flow.
                    locationDeliverDoorViewHolder.fillAddressLl!!.visibility = View.VISIBLE
                }
                if (locationDeliverDoorViewHolder.showAddressLl != null) {
                    locationDeliverDoorViewHolder.showAddressLl!!.visibility = View.GONE
                }

                if (locationDeliverDoorViewHolder.fillAddressLl != null) {
                    locationDeliverDoorViewHolder.fillAddressLl!!.setOnClickListener { v -> listener.goToAddAddress() }
                }
                if (locationDeliverDoorViewHolder.showAddressLl != null) {
                    locationDeliverDoorViewHolder.showAddressLl!!.setOnClickListener(null)
                }
            }
        } else {
            // For TellUsFragment there are no extra rows, so the index is used as is
            val areaIndex = if (mTellUsFragment == null) index - 3 else index
            // Outside TellUsFragment, position 3 maps to area 0 and position 7 to area 4. With
            // TellUsFragment, position 7 is area 7.
            val location = mLocationList[areaIndex]

            var mainItemViewHolder: LocationMainItemViewHolder
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.content_pickup_location_title, parent, false)
                mainItemViewHolder = LocationMainItemViewHolder()
                mainItemViewHolder.startView(convertView)
                convertView!!.tag = mainItemViewHolder
            } else {
                convertView = inflater.inflate(R.layout.content_pickup_location_title, parent, false)
                mainItemViewHolder = LocationMainItemViewHolder()
                mainItemViewHolder.startView(convertView)
                convertView!!.tag = mainItemViewHolder

                mainItemViewHolder = convertView.tag as LocationMainItemViewHolder
            }

            if (mainItemViewHolder!!.locationTitleTv != null) {
                mainItemViewHolder.locationTitleTv!!.text = location.area
            }

            // A nested adapter is built on every bind, given the whole location list plus
            // areaIndex and a reference back to this adapter.
            val adapter = PickupLocationNameLVAdapter(mContext, mLocationList, areaIndex, mHomeFragment, mTellUsFragment, this, mFrom)
            if (mainItemViewHolder.locationNameLv != null) {
                mainItemViewHolder.locationNameLv!!.adapter = adapter
            }

            if (mainItemViewHolder.locationOpenImg != null) {
                mainItemViewHolder.locationOpenImg!!.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.img_icon_chevron))
            }

            // set list update
            adapter.notifyDataSetChanged()

            // Starts collapsed; the hideSubItems calls at the end of this branch set the final
            // state.
            if (mainItemViewHolder.locationListAreaLl != null) {
                mainItemViewHolder.locationListAreaLl!!.visibility = View.GONE
            }
            if (mainItemViewHolder.locationTitleAreaLl != null) {
                // Toggles the tapped area. If area 2 is open and area 2 is tapped, the index
                // becomes -1 and the area closes; tapping area 4 instead opens area 4 and calls
                // listener.goToAddAddress().
                mainItemViewHolder.locationTitleAreaLl!!.setOnClickListener {
                    if (currentSelectedHeaderIndex == areaIndex) {
                        currentSelectedHeaderIndex = -1

                        hideSubItems(mainItemViewHolder, true)
                    } else {
                        currentSelectedHeaderIndex = areaIndex

                        hideSubItems(mainItemViewHolder, false)

                        // open add address activity
                        listener.goToAddAddress()
                    }

                    // Both values are stored in the shared companion object, so they are visible
                    // outside this instance.
                    locArea = areaIndex
                    if (selectedLocation != null) {
                        // Set only when a selection exists. With a selected location in area
                        // "North", tapping a "South" title gives "Remove", and tapping the "North"
                        // title gives "none".
                        addressRemoval = if (location.area != selectedLocation!!.area) "Remove" else "none"
                    }

                    // Rebinds every row so the area that was open before collapses through the
                    // check below.
                    notifyDataSetChanged()
                }
            }

            // Applies the toggle state: only the row whose areaIndex equals
            // currentSelectedHeaderIndex is drawn open.
            hideSubItems(mainItemViewHolder, currentSelectedHeaderIndex != areaIndex)

            // This runs after the toggle check and overrides it. While a selection exists, the row
            // whose area equals the selected location's area is open, and every other row is
            // closed.
            if (selectedLocation != null) {
                hideSubItems(mainItemViewHolder, location.area != selectedLocation!!.area)
            }
        }

        return convertView
    }

    /**
     * isHidden true gives the closed look, with the marker hidden and a dark title. False gives
     * the open look, with the marker shown and a red title. The nested list area is shown only in
     * the open look.
     */
    private fun hideSubItems(locationHolder: LocationMainItemViewHolder, isHidden: Boolean) {
        if (isHidden) {
            if (locationHolder.locationListAreaLl != null) {
                locationHolder.locationListAreaLl!!.visibility = View.GONE
            }
            if (locationHolder.locationSelected != null) {
                locationHolder.locationSelected!!.visibility = View.GONE
            }

            if (locationHolder.locationTitleTv != null) {
                locationHolder.locationTitleTv!!.setTextColor(Color.parseColor("#141414"))
            }
        } else {
            if (locationHolder.locationListAreaLl != null) {
                locationHolder.locationListAreaLl!!.visibility = View.VISIBLE
            }
            if (locationHolder.locationSelected != null) {
                locationHolder.locationSelected!!.visibility = View.VISIBLE
            }

            if (locationHolder.locationTitleTv != null) {
                locationHolder.locationTitleTv!!.setTextColor(Color.parseColor("#fc0303"))
            }
        }
    }

    /**
     * Its fields are looked up from the header layout, but this adapter never reads them after
     * binding.
     */
    private class LocationHeaderViewHolder {
        var headerTitle: TextView? = null
        var headerEdit: TextView? = null
        var headerLine: View? = null

        fun startView(v: View) {
            headerTitle = v.findViewById(R.id.tv_location_header_title)
            headerEdit = v.findViewById(R.id.tv_location_header_edit)
            headerLine = v.findViewById(R.id.view_line)
        }
    }

    /**
     * Holds the two alternative panels of the deliver-to-door row and the two text lines of the
     * saved address.
     */
    private class LocationDeliverDoorViewHolder {
        var fillAddressLl: LinearLayout? = null
        var showAddressLl: LinearLayout? = null
        var locationCustomAddressTv: TextView? = null
        var locationCustomBuildingTv: TextView? = null

        fun startView(v: View) {
            fillAddressLl = v.findViewById(R.id.ll_fill_address)
            showAddressLl = v.findViewById(R.id.ll_show_address)
            locationCustomAddressTv = v.findViewById(R.id.pickup_location_custom_address)
            locationCustomBuildingTv = v.findViewById(R.id.pickup_location_custom_building)
        }
    }

    /**
     * Implemented by the host. goToAddAddress is called from the fill-address panel and when an
     * area opens; selectCustomAddress is called from the saved-address panel.
     */
    interface PickupLocationDeliverToDoorListener {
        fun goToAddAddress()

        fun selectCustomAddress(locationName: LocationName?)
    }

    /**
     * Title area views (tap target, title, chevron, selected marker) plus the collapsible block
     * that holds the nested ListView.
     */
    private class LocationMainItemViewHolder {
        var locationTitleAreaLl: LinearLayout? = null
        var locationTitleTv: TextView? = null
        var locationOpenImg: ImageView? = null
        var locationSelected: ImageView? = null

        var locationListAreaLl: LinearLayout? = null
        var locationNameLv: ListView? = null

        fun startView(v: View) {
            locationTitleAreaLl = v.findViewById(R.id.ll_title_area)
            locationTitleTv = v.findViewById(R.id.textView_pickup_location_title)
            locationOpenImg = v.findViewById(R.id.img_pickup_location_open)
            locationSelected = v.findViewById(R.id.imageView_selected)

            locationListAreaLl = v.findViewById(R.id.ll_pickup_location_list)
            locationNameLv = v.findViewById(R.id.listView_location_name)
        }
    }

    private fun updateToLatestData() {
        // getInstance() is null-safe here, so a missing singleton leaves both selections null and
        // no area open.
        selectedLocation = SingletonUtil.getInstance()?.getmSelectedLocation()
        selectedVoteLocation = SingletonUtil.getInstance()?.getmSelectedVoteLocation()

        // Only a selection with an empty unit_no, meaning a listed location rather than a custom
        // address, can open an area. The outer loop stops at the first area containing a matching
        // id.
        if (selectedLocation != null && StringUtil.isNullOrEmpty(selectedLocation!!.unit_no)) {
            currentSelectedHeaderIndex = -1
            // find currentSelectedHeaderIndex based on selectedLocation
            for (i in mLocationList.indices) {
                val area = mLocationList[i]

                // area.list is asserted non-null, so an area without a list throws here.
                for (locationName in area.list!!) {
                    // Matches only when mHomeFragment is set; with TellUsFragment alone, no area
                    // opens on load.
                    if ((mHomeFragment != null) && (selectedLocation != null) && (locationName.id == selectedLocation!!.id)) {
                        // non [Location Deliver to Door] option will auto keep the selected item open in the dropdown list view
                        currentSelectedHeaderIndex = i
                        break
                    }
                }

                // The inner break leaves only the inner loop, so this check stops the outer loop
                // once an area has been found.
                if (currentSelectedHeaderIndex >= 0) {
                    break
                }
            }
        } else {
            currentSelectedHeaderIndex = -1
        }
    }

    /**
     * Re-reads the singleton selection, then rebinds all rows, which rebuilds each nested adapter
     * and the deliver-to-door panels.
     */
    fun updateList() {
        updateToLatestData()
        notifyDataSetChanged()
    }

    /**
     * Shared by every instance of this adapter and written only by the area-title tap handler.
     */
    companion object {
        var addressRemoval: String? = null
        var locArea = 0
    }
}
