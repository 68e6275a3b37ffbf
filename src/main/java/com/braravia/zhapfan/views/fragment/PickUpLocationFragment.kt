/*
 * Lists pickup or delivery locations and passes the user's choice back to the screen that opened
 * it. newInstance either supplies a ready list or leaves it null. A null list is fetched from one
 * of two endpoints, chosen by whether a HomeFragment was given. The adapter receives both caller
 * fragments, mFrom and this fragment as its listener. Listener callbacks either pop back with a
 * chosen location at once or open CustomDeliverAddressActivity. An OK result from that activity
 * refreshes the list, pops the fragment and pushes the selection held by SingletonUtil to
 * HomeFragment.
 */
package com.braravia.zhapfan.views.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.CustomDeliverAddressActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.adapter.PickupLocationLVAdapter
import com.google.gson.Gson

class PickUpLocationFragment : BaseFragment() , PickupLocationLVAdapter.PickupLocationDeliverToDoorListener{

    private var mContext: FragmentActivity? = null
    private var mHomeFragment: HomeFragment? = null
    private var mTellUsFragment: TellUsFragment? = null
    private var mLocationList: List<Location>? = null
    private var mView: View? = null
    private var mListView : ListView? =null
    private var pickupLocationLVAdapter : PickupLocationLVAdapter? = null
    /**
     * Passed unchanged to the adapter, which is the only place it is read.
     */
    private var mFrom : Int =0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.fragment_pickup_location, container, false)

        setupToolBar(
            mContext!!, mView!!, true, false,
            false, "Mon, 12 Mar", title = "Delivery Locations"
        ) { onBackPressed(mContext!!) }

        initializeComponent()
        // Only a null list triggers a request; a supplied list is shown as is, even when empty.
        if (mLocationList == null) {
            requestLocationList()
        } else setUpLocation()

        return mView
    }

    private fun initializeComponent(){
        mListView = mView?.findViewById(R.id.listView_location)
    }

    private fun setUpLocation() {
        // Needs mContext and mLocationList non-null, so it is called only once the list is set.
        pickupLocationLVAdapter = PickupLocationLVAdapter(mContext!!, mLocationList!!,mHomeFragment,mTellUsFragment,mFrom,this)
        mListView?.adapter = pickupLocationLVAdapter
        pickupLocationLVAdapter?.notifyDataSetChanged()

    }

    private fun requestLocationList() {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {

                // Gson parses the response as a JSON array of Location and turns it into a mutable
                // list.
                val locationList =
                    Gson().fromJson(response, Array<Location>::class.java)
                        .toMutableList()
                // An empty array leaves the list and adapter untouched, but the progress dialog is
                // still dismissed.
                if (locationList.isNotEmpty()) {
                    mLocationList = locationList
                    setUpLocation()
                }
                (mContext as BaseActivity).dismissProgressDialog()
            }

            // On failure only the dialog is dismissed, so the list stays blank.
            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }
        })

        // With a HomeFragment, the general location list endpoint is used; otherwise the vote
        // location list is used. Both build their URL from the base URL string resource.
        if(mHomeFragment!=null) {
            val callReq = RequestController.GETRequest(
                requireContext().getString(
                    R.string.api_location_list,
                    requireContext().getString(R.string.api_base_url)
                )
            )

            apiClient.callApiRequest(mContext, callReq)
        }else{
            val callReq = RequestController.GETRequest(
                requireContext().getString(
                    R.string.api_vote_location_list,
                    requireContext().getString(R.string.api_base_url)
                )
            )

            apiClient.callApiRequest(mContext, callReq)
        }
    }

    companion object {
        /**
         * Sets only the HomeFragment, leaving the TellUsFragment null; which one is set decides
         * the endpoint and who receives selections.
         */
        fun newInstance(
            homeFragment: HomeFragment?,
            locationList: List<Location>?,
            from:Int

        ): Fragment {
            val fragment = PickUpLocationFragment()
            fragment.mHomeFragment = homeFragment
            fragment.mLocationList = locationList
            fragment.mFrom = from
            return fragment

        }

        /**
         * TellUsFragment variant: mHomeFragment stays null, so the vote endpoint is used and the
         * HomeFragment updates do nothing.
         */
        fun newInstance(
            tellUsFragment: TellUsFragment?,
            locationList: List<Location>?,
            from:Int

        ): Fragment {
            val fragment = PickUpLocationFragment()
            fragment.mTellUsFragment = tellUsFragment
            fragment.mLocationList = locationList
            fragment.mFrom = from
            return fragment

        }

        /**
         * Ties the CustomDeliverAddressActivity result back to onActivityResult.
         */
        const val CUSTOM_ADDRESS_REQUEST_CODE = 100
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onResume() {
        super.onResume()
        sendScreen(mContext!!, requireContext().getString(R.string.ga_screen_pickup_location))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or unrelated results are ignored.
        if (requestCode == CUSTOM_ADDRESS_REQUEST_CODE && resultCode == Activity.RESULT_OK ) {
            // The adapter is refreshed before the pop. HomeFragment then reads the selection that
            // the activity left in SingletonUtil rather than a value from the intent.
            pickupLocationLVAdapter?.updateList()
            mContext?.onBackPressed()
            mHomeFragment?.updateSelectedLocation(SingletonUtil.getInstance()?.getmSelectedLocation())
            (mContext as DashboardActivity).updateAddToPlate()
        }
    }

    override fun goToAddAddress() {
        val baseActivity = mContext as BaseActivity?
        val customAddressIntent = Intent(baseActivity, CustomDeliverAddressActivity::class.java)
        // The whole current list goes to the activity as JSON under the key "data".
        customAddressIntent.putExtra("data", Gson().toJson(mLocationList))
        // Started from the fragment, so the result arrives in this fragment's onActivityResult.
        startActivityForResult(customAddressIntent, CUSTOM_ADDRESS_REQUEST_CODE)
        baseActivity?.overridePendingTransition(R.anim.enter, R.anim.mu_no_anim)
    }

    /**
     * No activity round trip here: the fragment pops and hands the chosen location straight to
     * HomeFragment, if there is one.
     */
    override fun selectCustomAddress(selectedLocation: LocationName?) {
        mContext?.onBackPressed()
        mHomeFragment?.updateSelectedLocation(selectedLocation)
    }
}
