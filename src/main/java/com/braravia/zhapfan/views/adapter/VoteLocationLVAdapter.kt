/*
 * Builds an accordion list of pickup locations. Without a TellUsFragment, three fixed rows come
 * first (a delivery header, the door-delivery row and a self-pickup header), followed by one row
 * per area; with one, there are only area rows. Each area row holds its own ListView, fed by a
 * VoteLocationNameLVAdapter for that area. At most one area is open at a time, and
 * currentSelectedHeaderIndex tracks which one. Selection is read from SingletonUtil at
 * construction and again by updateList. A selected location with a non-empty unit_no counts as a
 * custom address. It drives the door row and the header's edit link, whose taps go to the
 * listener.
 */
package com.braravia.zhapfan.views.adapter

import android.content.Context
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

class VoteLocationLVAdapter(
  private val mContext: Context, private val mLocationList: List<Location>,
  private val mHomeFragment: HomeFragment?, private val mTellUsFragment: TellUsFragment?,
  private val mFrom: Int, private val listener: PickupLocationDeliverToDoorListener
) : BaseAdapter() {
  private var selectedLocation: LocationName?
  private var selectedVoteLocation: LocationName?

  // this variable helps the main adapter to know if current index is opened
  private var currentSelectedHeaderIndex: Int = -1

  /**
   * Caches the views of an area row in the row's tag, so a recycled view skips findViewById.
   */
  private class LocationMainItemViewHolder {
    var locationTitleAreaLl: LinearLayout? = null
    var locationTitleTv: TextView? = null
    var locationOpenImg: ImageView? = null
    var locationListAreaLl: LinearLayout? = null
    var locationNameLv: ListView? = null

    fun startView(view: View) {
      locationTitleAreaLl = view.findViewById(R.id.ll_title_area)
      locationTitleTv = view.findViewById(R.id.textView_pickup_location_title)
      locationOpenImg = view.findViewById(R.id.img_pickup_location_open)
      locationListAreaLl = view.findViewById(R.id.ll_pickup_location_list)
      locationNameLv = view.findViewById(R.id.listView_location_name)
    }
  }

  private class LocationDeliverDoorViewHolder {
    var fillAddressLl: LinearLayout? = null
    var showAddressLl: LinearLayout? = null
    var locationCustomAddressTv: TextView? = null
    var locationCustomBuildingTv: TextView? = null

    fun startView(view: View) {
      fillAddressLl = view.findViewById(R.id.ll_fill_address)
      showAddressLl = view.findViewById(R.id.ll_show_address)
      locationCustomAddressTv = view.findViewById(R.id.pickup_location_custom_address)
      locationCustomBuildingTv = view.findViewById(R.id.pickup_location_custom_building)
    }
  }

  private class LocationHeaderViewHolder {
    var headerTitle: TextView? = null
    var headerEdit: TextView? = null
    var headerLine: View? = null

    fun startView(view: View) {
      headerTitle = view.findViewById(R.id.tv_location_header_title)
      headerEdit = view.findViewById(R.id.tv_location_header_edit)
      headerLine = view.findViewById(R.id.view_line)
    }
  }

  /**
   * Clears the selection, then derives it and the open area from the singleton's current state.
   */
  init {
    selectedLocation = null
    selectedVoteLocation = null
    currentSelectedHeaderIndex = -1
    updateToLatestData()
  }

  override fun getCount(): Int {
    // with TellUsFragment only the locations are listed, otherwise three extra rows come first
    return if (mTellUsFragment != null) {
      mLocationList.size
    } else {
      // For example, 4 areas give 7 rows.
      mLocationList.size + 3
    }
  }

  override fun getItem(position: Int): Any? {
    // the three leading rows without TellUsFragment hold no area
    return mLocationList.getOrNull(if (mTellUsFragment == null) position - 3 else position)
  }

  override fun getItemId(position: Int): Long {
    return 0
  }

  // Headers, the delivery-to-door row and area rows use different layouts, so each kind is its own
  // view type and the list recycles a row only into a row of the same kind.
  override fun getViewTypeCount(): Int {
    return 3
  }

  /**
   * These conditions must match the branches in getView. A recycled view's tag is cast to the
   * holder class of its branch, and a mismatch would fail the cast. With a TellUsFragment, every
   * row is type 2.
   */
  override fun getItemViewType(position: Int): Int {
    return when {
      mTellUsFragment == null && (position == 0 || position == 2) -> 0
      mTellUsFragment == null && position == 1 -> 1
      else -> 2
    }
  }

  override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
    val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
      as LayoutInflater
    val resultView: View
    when {
      mTellUsFragment == null && (index == 0 || index == 2) -> {
        val viewHolder: LocationHeaderViewHolder
        if (convertView == null) {
          resultView = inflater.inflate(R.layout.content_pickup_location_header, parent, false)
          viewHolder = LocationHeaderViewHolder()
          viewHolder.startView(resultView)
          resultView.tag = viewHolder
        } else {
          resultView = convertView
          viewHolder = convertView.tag as LocationHeaderViewHolder
        }

        // Position 0 is the delivery header, with its divider hidden. Position 2 is the
        // self-pickup header, which shows the divider and never the edit link.
        if (index == 0) {
          viewHolder.headerTitle?.text =
            mContext.getString(R.string.pickup_location_deliver_door_title)
          viewHolder.headerLine?.visibility = View.INVISIBLE
          // a custom address with a unit number is already selected
          if (selectedLocation != null && !StringUtil.isNullOrEmpty(selectedLocation!!.unit_no)) {
            viewHolder.headerEdit?.visibility = View.VISIBLE
            viewHolder.headerEdit?.setOnClickListener {
              listener.goToAddAddress()
            }
          } else {
            viewHolder.headerEdit?.visibility = View.INVISIBLE
          }
        } else {
          viewHolder.headerTitle?.text =
            mContext.getString(R.string.pickup_location_self_pickup_title)
          viewHolder.headerEdit?.visibility = View.INVISIBLE
          viewHolder.headerLine?.visibility = View.VISIBLE
        }
      }
      mTellUsFragment == null && index == 1 -> {
        val viewHolder: LocationDeliverDoorViewHolder
        if (convertView == null) {
          resultView = inflater.inflate(R.layout.content_pickup_location_to_door, parent, false)
          viewHolder = LocationDeliverDoorViewHolder()
          viewHolder.startView(resultView)
          resultView.tag = viewHolder
        } else {
          resultView = convertView
          viewHolder = convertView.tag as LocationDeliverDoorViewHolder
        }
        // a custom address with a unit number is already selected
        if (selectedLocation != null && !StringUtil.isNullOrEmpty(selectedLocation!!.unit_no)
        ) {
          viewHolder.fillAddressLl?.visibility = View.GONE
          viewHolder.showAddressLl?.visibility = View.VISIBLE
          viewHolder.locationCustomAddressTv?.text = selectedLocation?.unit_no
          viewHolder.locationCustomBuildingTv?.text = selectedLocation?.name
          // The hidden container loses its old handler, so a recycled row cannot fire the action
          // that belongs to the other state.
          viewHolder.fillAddressLl?.setOnClickListener(null)
          viewHolder.showAddressLl?.setOnClickListener {
            listener.selectCustomAddress(selectedLocation)
          }
        } else {
          viewHolder.fillAddressLl?.visibility = View.VISIBLE
          viewHolder.showAddressLl?.visibility = View.GONE
          viewHolder.fillAddressLl?.setOnClickListener {
            listener.goToAddAddress()
          }
          viewHolder.showAddressLl?.setOnClickListener(null)
        }
      }
      else -> {
        val viewHolder: LocationMainItemViewHolder
        // Shifts past the three fixed rows; position 5 becomes area 2.
        val actualIndex = if (mTellUsFragment == null) {
          index - 3
        } else {
          index
        }

        val data = mLocationList[actualIndex]
        if (convertView == null) {
          resultView = inflater.inflate(R.layout.content_pickup_location_title, parent, false)
          viewHolder = LocationMainItemViewHolder()
          viewHolder.startView(resultView)
          resultView.tag = viewHolder
        } else {
          resultView = convertView
          viewHolder = convertView.tag as LocationMainItemViewHolder
        }
        viewHolder.locationTitleTv?.text = data.area
        // A new nested adapter is built on every bind for this area index, and this outer adapter
        // is passed along with it.
        val listAdapter = VoteLocationNameLVAdapter(
          mContext, mLocationList, actualIndex, mHomeFragment,
          mTellUsFragment, this@VoteLocationLVAdapter, mFrom
        )
        viewHolder.locationNameLv?.adapter = listAdapter
        listAdapter.notifyDataSetChanged()
        viewHolder.locationTitleAreaLl?.setOnClickListener {
          if (currentSelectedHeaderIndex == actualIndex) {
            currentSelectedHeaderIndex = -1
            hideSubItems(viewHolder, true)
          } else {
            currentSelectedHeaderIndex = actualIndex
            hideSubItems(viewHolder, false)
          }
          notifyDataSetChanged()
        }

        // Visibility is set on every bind, so a recycled view never keeps another area's expanded
        // state.
        hideSubItems(viewHolder, currentSelectedHeaderIndex != actualIndex)
      }
    }
    return resultView
  }

  /**
   * true collapses the sub-list and shows the down chevron; false expands it and shows the up
   * chevron.
   */
  private fun hideSubItems(viewHolder: LocationMainItemViewHolder, isHidden: Boolean) {
    if (isHidden) {
      viewHolder.locationListAreaLl?.visibility = View.GONE
      viewHolder.locationOpenImg?.setImageDrawable(
        ContextCompat.getDrawable(mContext, R.drawable.img_icon_chevron_down)
      )
    } else {
      viewHolder.locationListAreaLl?.visibility = View.VISIBLE
      viewHolder.locationOpenImg?.setImageDrawable(
        ContextCompat.getDrawable(mContext, R.drawable.img_icon_chevron_up)
      )
    }
  }

  private fun updateToLatestData() {
    // start with selected location
    selectedLocation = SingletonUtil.instance?.getmSelectedLocation()
    selectedVoteLocation = SingletonUtil.instance?.getmSelectedVoteLocation()
  // no location selected, or it is a custom address
    if (selectedLocation == null || !StringUtil.isNullOrEmpty(selectedLocation!!.unit_no)) {
      currentSelectedHeaderIndex = -1
      return
    }
    // find the area of the selected location, starting from none open
    currentSelectedHeaderIndex = -1
    for (areaIndex in 0 until mLocationList.size) {
      val loc = mLocationList[areaIndex]
      // Compares each location id in this area with the selected id until one matches.
      for (nameIndex in loc.list!!.indices) {
        var isSelected = false
        // check if it is selected location
        if (mHomeFragment != null && selectedLocation != null &&
          loc.list!![nameIndex].id == selectedLocation!!.id) {
          isSelected = true
        }
        if (isSelected) {
          currentSelectedHeaderIndex = areaIndex
          break
        }
      }
      // if found, break the main loop
      if (currentSelectedHeaderIndex >= 0) {
        break
      }
    }
  }

  /**
   * Call this after the singleton's selection changes, so the door row, the edit link and the open
   * area are recomputed before the redraw.
   */
  fun updateList() {
    updateToLatestData()
    notifyDataSetChanged()
  }

  /**
   * selectCustomAddress receives the stored custom address when its row is tapped. goToAddAddress
   * runs from the empty door row or from the header's edit link.
   */
  interface PickupLocationDeliverToDoorListener {
    fun selectCustomAddress(locationName: LocationName?)
    fun goToAddAddress()
  }
}
