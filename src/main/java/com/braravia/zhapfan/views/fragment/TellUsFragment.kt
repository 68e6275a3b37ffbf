/*
 * Shows a screen where the user picks a location to vote for and then submits that vote. Tapping
 * the location row opens VoteForLocationFragment and passes it this fragment.
 * updateSelectedLocation writes each choice to the field, the vote cache and SingletonUtil, and
 * shows or hides the vote button to match. Tapping vote logs an analytics event and posts the id
 * read back from the cache, so the choice must be saved before a vote is sent. On success a dialog
 * pops one or two screens, depending on mFrom.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.ImageUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.model.VotedLocation
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.google.gson.Gson

class TellUsFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so every !! on it assumes the fragment is still
     * attached.
     */
    private var mContext : FragmentActivity? = null
    private var mView : View? = null

    private var mLocationIV : ImageView? = null
    private var mLocationTV : TextView? = null
    private var mLocationRL : RelativeLayout? = null
    private var mVoteTV : TextView? = null

    private var mSelectedLocation : LocationName? = null
    /**
     * Set only through newInstance. A value of 1 sends the picker through the home stack and makes
     * a successful vote leave one extra screen; any other value uses the settings stack.
     */
    private var mFrom : Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_tell_us, container, false)
        setupToolBar(mContext!!, mView!!, true, false, false, "", "Tell Us!", {
            mContext?.onBackPressed()
        })

        initializeComponent()
        // Starts each new view with nothing chosen. Passing null also hands null to the cache and
        // the singleton, hides the vote button and shows the please-select prompt.
        updateSelectedLocation(null)
        ViewUtil.hideButton(mContext, mVoteTV!!)

        return mView
    }

    /**
     * Single entry point for a chosen location, which keeps the field, the cache and the singleton
     * in step. A non-null location shows its name and the vote button; null shows the prompt and
     * hides the button.
     */
    fun updateSelectedLocation(locationName: LocationName?) {
        mSelectedLocation = locationName

        // requestVoteLocation reads the id from this cache, not from mSelectedLocation, so the
        // submitted id is whatever was saved here last.
        CacheManagerUtil.saveVoteLocation(mContext!!, locationName)

        SingletonUtil.getInstance()?.setmSelectedVoteLocation(locationName)

        if (locationName != null) {
            mLocationTV?.text = locationName.name
            ViewUtil.showButton(mContext, mVoteTV!!)
        }

        else {
            ViewUtil.hideButton(mContext, mVoteTV!!)
            mLocationTV?.text = getString(R.string.please_select)
        }
    }

    private fun requestVoteLocation() {
        val apiCall = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(strResponse: String?) {
                (mContext as BaseActivity).dismissProgressDialog()

                // Gson returns null for a null body; in that case nothing more happens after the
                // progress dialog is dismissed.
                var response : Response? = Gson().fromJson(strResponse, Response::class.java)

                if (response!= null) {
                    // Only the exact message "success" counts; any other message shows a failure
                    // dialog whose text comes from handleErrorRespond.
                    if (response.message == "success") {
                        // Captured so the dialog callback calls the fragment's onBackPressed
                        // rather than resolving against the listener object.
                        val fragment = this@TellUsFragment
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.dialog_vote_location_title), getString(R.string.dialog_vote_location_message), {
                            // Opened from the home page: leave one extra screen
                            if (mFrom == 1) {
                                fragment.onBackPressed(mContext!!)
                            }

                            // With mFrom set to 1 two screens are popped, otherwise one; the
                            // dialog is dismissed after the pops.
                            fragment.onBackPressed(mContext!!)
                            ((mContext) as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    }

                    else {
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, "Submit Fail", handleErrorRespond(mContext, response), {
                            (this@TellUsFragment.mContext as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    }
                }
            }

            // A failed call only removes the progress dialog and shows the user no message.
            override fun onFailure(strResponse: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }
        })

        // The URL is the submit format string filled with the base URL. The body carries the
        // cached location's id, which is null when nothing is cached.
        val request = RequestController.POSTRequest(getString(R.string.api_vote_location_submit, getString(R.string.api_base_url)), VotedLocation(CacheManagerUtil.getSavedVoteLocation(mContext!!)?.id))
        apiCall.callApiRequest(mContext, request)
    }

    private fun initializeComponent() {
        mLocationIV = mView?.findViewById<ImageView>(R.id.imageView_location)
        mLocationIV?.setImageDrawable(ImageUtil.getFilterDrawable(mContext!!, R.mipmap.img_icon_location, R.color.color_black))

        mLocationRL = mView?.findViewById<RelativeLayout>(R.id.relativeLayout_location)

        mLocationTV = mView?.findViewById<TextView>(R.id.textView_select_location)
        mVoteTV = mView?.findViewById<TextView>(R.id.textView_vote_button)
        mVoteTV?.setOnClickListener(this)
        mLocationRL?.setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    /**
     * Matches views by identity against the stored references, so initializeComponent must have
     * set them for either branch to fire.
     */
    override fun onClick(view: View) {
        when(view) {
            mLocationRL -> {
                if (mFrom == 1) {
                    openHomeNewFragmentPage(VoteForLocationFragment.newInstance(this, null, mFrom))
                } else {
                    openSettingNewFragmentPage(VoteForLocationFragment.newInstance(this, null, mFrom))
                }

            }

            mVoteTV -> {
                sendEvent(getString(R.string.ga_category_select_pick_up), getString(R.string.ga_event_vote_for_custom_location), requireContext())
                requestVoteLocation()

            }
        }
    }

    companion object {
        /**
         * Only path that sets mFrom; a fragment built any other way keeps 0 and takes the settings
         * branches.
         */
        fun newInstance(from: Int): Fragment {
            val instance = TellUsFragment()
            instance.mFrom = from
            return instance
        }
    }
}
