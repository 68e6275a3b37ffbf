/*
 * Shows a list of locations for the user to pick or vote on and passes the choice back to the
 * calling screen. Two factory overloads set either a HomeFragment or a TellUsFragment; whichever
 * one is set picks the server endpoint, and both are handed to VoteLocationLVAdapter along with
 * mFrom. The list comes from the caller or, when that is null, from a GET request whose success
 * fills mLocationList and builds the adapter. The adapter calls back through its listener:
 * selectCustomAddress pops this screen and reports the chosen location, while goToAddAddress
 * starts CustomDeliverAddressActivity, whose OK result is handled in onActivityResult.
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
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.CustomDeliverAddressActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.adapter.VoteLocationLVAdapter
import com.google.gson.Gson

class VoteForLocationFragment: BaseFragment(), VoteLocationLVAdapter.PickupLocationDeliverToDoorListener {

    private var mContext: FragmentActivity? = null
    private var mView: View? = null
    private var mListView: ListView? = null
    /**
     * Passed on unchanged to the adapter; it stays 0 unless a factory sets it.
     */
    private var mFrom:Int = 0
    private var voteLocationLVAdapter: VoteLocationLVAdapter? = null
    private var mHomeFragment: HomeFragment? = null
    private var mTellUsFragment: TellUsFragment? = null
    /**
     * A null value here is what makes onCreateView fetch the list from the server.
     */
    private var mLocationList: List<Location>? = null

    companion object {
        /**
         * The fields are assigned directly on the new instance; mTellUsFragment stays null on this
         * path, and the other overload leaves mHomeFragment null.
         */
        fun newInstance(
            homeFragment: HomeFragment?,
            locationList: List<Location>?,
            from: Int
        ): Fragment {
            val fragment = VoteForLocationFragment()
            fragment.mHomeFragment = homeFragment
            fragment.mLocationList = locationList
            fragment.mFrom = from
            return fragment
        }
        fun newInstance(
            tellUsFragment: TellUsFragment?,
            locationList: List<Location>?,
            from: Int
        ): Fragment {
            val fragment = VoteForLocationFragment()
            fragment.mTellUsFragment = tellUsFragment
            fragment.mLocationList = locationList
            fragment.mFrom = from
            return fragment
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_vote_for_location, container, false)

        setupToolBar(mContext!!, mView!!, true, false, false,
            "Mon, 12 Mar", title =  "Pickup Locations") {
            onBackPressed(mContext!!)
        }

        initializeComponent()

        // Only a null list triggers the fetch; a non-null empty list is shown as it is, with no
        // rows.
        if (mLocationList == null) {
            requestLocationList()
        } else {
            setUpLocation()
        }
        return mView
    }

    private fun initializeComponent() {
        mListView = mView?.findViewById(R.id.listView_location)
    }

    private fun setUpLocation() {
        // Exactly one of the two fragment references is non-null, depending on which factory was
        // used, and this fragment is passed in as the adapter's listener.
        voteLocationLVAdapter = VoteLocationLVAdapter(mContext!!, mLocationList!!,
            mHomeFragment,
            mTellUsFragment,
            mFrom,
            this)
        mListView?.adapter = voteLocationLVAdapter
        voteLocationLVAdapter?.notifyDataSetChanged()
    }

    private fun requestLocationList() {
        // onLoading shows a progress dialog that cannot be cancelled, and both onSuccess and
        // onFailure dismiss it.
        val apiRequest = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                // The response must be a JSON array of Location objects; Gson throws
                // JsonSyntaxException on malformed JSON before the dialog is dismissed.
                val locations: Array<Location> = Gson().fromJson(response, Array<Location>::class.java)
                val locationList = ArrayList(locations.toList())
                // An empty array leaves mLocationList null and no adapter is set, but the dialog
                // is still dismissed.
                if (locationList.isNotEmpty()) {
                    mLocationList = locationList
                    setUpLocation()
                }
                (mContext as BaseActivity).dismissProgressDialog()
            }

            override fun onFailure(message: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }
        })
        // Opened from the home screen: pickup locations; otherwise: locations to vote for
        if (mHomeFragment != null) {
            // The endpoint string resource is formatted with the base URL as its argument, so the
            // full request URL is built from those two resources.
            val url = requireContext().getString(R.string.api_location_list, requireContext().getString(R.string.api_base_url))
            apiRequest.callApiRequest(
                mContext,
                RequestController.GETRequest(
                    url
                )
            )
        } else {
            val url = requireContext().getString(R.string.api_vote_location_list, requireContext().getString(R.string.api_base_url))
            apiRequest.callApiRequest(
                mContext,
                RequestController.GETRequest(
                    url
                )
            )
        }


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
        // The analytics screen view is sent on every resume, not only on first display.
        sendScreen(mContext!!, requireContext().getString(R.string.ga_screen_pickup_location))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code matches the one used in goToAddAddress; cancelled results are ignored.
        if (requestCode == ConstantData.CUSTOM_ADDRESS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Order matters: the adapter is refreshed, this screen is popped, the home screen
            // receives the singleton's selected location, and then the cast to DashboardActivity
            // throws ClassCastException if the host is some other activity.
            voteLocationLVAdapter?.updateList()
            mContext?.onBackPressed()
            mHomeFragment?.updateSelectedLocation(SingletonUtil.instance?.getmSelectedLocation())
            (mContext as DashboardActivity).updateAddToPlate()
        }
    }

    override fun goToAddAddress() {
        val intent = Intent(mContext as BaseActivity?, CustomDeliverAddressActivity::class.java)
        // The whole current list is sent as JSON under the "data" extra; a null list is serialized
        // as "null".
        intent.putExtra("data", Gson().toJson(mLocationList))
        // Starting the activity from the fragment sends its result back to this fragment's
        // onActivityResult, keyed by the same request code.
        startActivityForResult(intent, ConstantData.CUSTOM_ADDRESS_REQUEST_CODE)
        (mContext as BaseActivity?)?.overridePendingTransition(R.anim.enter, R.anim.mu_no_anim)
    }

    override fun selectCustomAddress(locationName: LocationName?) {
        // The screen is popped before the selection is reported; when opened from TellUsFragment,
        // mHomeFragment is null, so only the pop happens.
        mContext?.onBackPressed()
        mHomeFragment?.updateSelectedLocation(locationName)
    }

}
