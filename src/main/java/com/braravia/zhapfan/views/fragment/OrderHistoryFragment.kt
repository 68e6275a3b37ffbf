/*
 * Shows a paged list of the user's orders, either active or past, inside a fragment that can be
 * opened from settings or from the orders tab. requestOrderHistory fetches one page at a time with
 * ApiClient, and its callbacks either rebuild the list through setupOrderHistory on page 1 or
 * append to it on later pages. Scrolling to the bottom fetches the next page, and swipe-to-refresh
 * restarts from page 1. The flags isRequesting and isLastPage, together with mPage, are shared by
 * these paths so that only one request runs at a time and paging stops after an empty or failed
 * page.
 */
package com.braravia.zhapfan.views.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.adapter.OrderHistoryItemAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class OrderHistoryFragment : BaseFragment(), View.OnClickListener {

    private var mView: View? = null
    private var mContext: FragmentActivity? = null
    private var mOrderLV: ListView? = null
    private var mEmptyStateLL: LinearLayout? = null
    private var mBrowseTV: TextView? = null
    /**
     * Compared against from_setting and from_orders to choose the toolbar and the navigation used
     * to open order details.
     */
    private var mFrom: Int = 0
    /**
     * Chooses the active or history endpoint and the empty-state text, and is passed on to the
     * adapter and the details page.
     */
    private var mIsActive: Boolean = true

    //for pagination
    private var isRequesting: Boolean = false
    /**
     * The 1-based page put into the request URL; a clearing request resets it to 1, and scrolling
     * increments it before each next-page request.
     */
    private var mPage: Int = 1
    /**
     * Stops scroll-triggered paging; only a non-empty page-1 or later page response sets it back
     * to false.
     */
    private var isLastPage: Boolean = false
    private var mOrderHistoryList: MutableList<OrderHistory> = ArrayList()
    private var mOrderHistoryItemAdapter: OrderHistoryItemAdapter? = null
    private var mFooterView: View? = null
    /**
     * Row appended below the list while a next page loads, then removed when the response arrives.
     */
    private var mLoadingFooterView: View? = null
    private var mListSrl:SwipeRefreshLayout? = null

    companion object {
        @JvmField
        var from_setting: Int = 0
        var from_orders: Int = 1

        /**
         * Packs the two arguments that onCreateView reads back under the same keys.
         */
        @JvmStatic
        fun newInstance(from: Int, isActive: Boolean) =
                OrderHistoryFragment().apply {
                    arguments = Bundle().apply {
                        putInt("from", from)
                        putBoolean("is_active", isActive)
                    }
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_order_history, container, false)

        // mContext was set in onAttach, which runs before this, so the toolbar setup below can
        // dereference it.
        arguments?.let {
            mFrom = requireArguments().getInt("from")
            mIsActive = requireArguments().getBoolean("is_active")
        }

        if (mFrom == from_setting) {
            setupToolBar(mContext!!, mView!!, true, false, false, "", "Order History"){
                mContext?.onBackPressed()
            }
        } else {
            mView?.findViewById<View>(R.id.toolbar)?.visibility = View.GONE
        }

        initializeComponent()
        return mView
    }

    /**
     * Runs on each successful first page: it binds a new adapter to the current list reference and
     * installs the listeners and footer views.
     */
    @SuppressLint("InflateParams")
    private fun setupOrderHistory() {
        mOrderLV = mView?.findViewById<ListView>(R.id.listView_order_history)
        mListSrl = mView?.findViewById<SwipeRefreshLayout>(R.id.list_swipe_layout)
        mOrderLV?.visibility = View.VISIBLE
        mOrderHistoryItemAdapter = OrderHistoryItemAdapter(mContext!!, mOrderHistoryList, mIsActive)
        mOrderLV?.adapter = mOrderHistoryItemAdapter
        mOrderHistoryItemAdapter?.notifyDataSetChanged()

        mOrderLV?.setOnItemClickListener { _, _, position, _ ->
            if (position < mOrderHistoryList.size){
                sendEvent(getString(R.string.ga_category_my_orders),
                    getString(R.string.ga_event_click_on_one_order_history), requireContext())
                if (mFrom == from_orders) {
                    openOrderNewFragmentPage(OrderDetailsFragment.newInstance(mOrderHistoryList[position], mIsActive))
                } else {
                    openSettingNewFragmentPage(OrderDetailsFragment.newInstance(mOrderHistoryList[position], mIsActive))
                }
            }
        }

        mOrderLV?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                //unused
            }

            // For example, with firstVisibleItem 8, visibleItemCount 4 and totalItemCount 12, 8 +
            // 4 >= 12, so the end is visible and the next page is requested unless a request is in
            // flight or the last page was reached.
            override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (mOrderHistoryList != null) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        if (!isRequesting) {
                            if (!isLastPage) {
                                mPage++
                                requestOrderHistory(false)
                            }
                        }
                    }
                }
            }
        })
        // A refresh discards the loaded pages and starts again from page 1.
        mListSrl?.setOnRefreshListener {
            requestOrderHistory(true)
        }
        mFooterView = (mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.footer_space_view, null, false)
        mLoadingFooterView = (mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.content_data_loading_horizontal, null, false)
    }

    /**
     * Has an effect only after setupOrderHistory has found the list view.
     */
    fun clearOrderHistory() {
        if (mOrderLV != null) {
            mOrderLV!!.visibility = View.GONE
            mEmptyStateLL?.visibility = View.VISIBLE
        }
    }

    /**
     * A call made while another request is pending is dropped, not queued. isClear selects a
     * reload from page 1 instead of the next page.
     */
    fun requestOrderHistory(isClear: Boolean) {
        if (isRequesting) {
            return
        }

        if (isClear) {
            mPage = 1
            mOrderHistoryList = ArrayList()
        }

        // Set before the request goes out and cleared in onSuccess or onFailure; a null response
        // is handled as a failure.
        isRequesting = true
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            // Only next-page loads show the footer, because a refresh already shows the swipe
            // indicator.
            override fun onLoading() {
                if (mOrderLV != null) {
                    if (!isClear) {
                        mOrderLV!!.addFooterView(mLoadingFooterView)
                    }
                }
            }

            override fun onSuccess(response: String?) {
                if (response == null) {
                    onFailure(response)
                    return
                }
                if (mListSrl!=null){
                    mListSrl!!.isRefreshing = false
                }
                // The body is parsed as a JSON array of OrderHistory.
                val orderListType = object : TypeToken<ArrayList<OrderHistory>>() {}.type
                val orders: MutableList<OrderHistory> = Gson().fromJson(response, orderListType)
                isRequesting = false
                // An empty page marks the end of the list; when it is page 1 the empty state is
                // shown instead of the list, which is hidden.
                if (orders.size > 0 && isAdded ) {
                    isLastPage = false
                    mEmptyStateLL?.visibility = View.GONE
                    if (mPage == 1) {
                        // Page 1 replaces the list, and a new adapter is then built for it.
                        mOrderHistoryList = orders
                        setupOrderHistory()
                    } else {
                        // Later pages append in place, and the existing adapter is notified of the
                        // change.
                        mOrderHistoryList.addAll(orders)
                        mOrderHistoryItemAdapter?.notifyDataSetChanged()
                    }

                } else {
                    isLastPage = true
                    if (mPage == 1) {
                        mOrderLV?.visibility = View.GONE
                        mEmptyStateLL?.visibility = View.VISIBLE
                    }
                }
                if (mOrderLV != null) {
                    if (!isClear) {
                        mOrderLV!!.removeFooterView(mLoadingFooterView)
                    }
                }
            }

            override fun onFailure(response: String?) {
                if (mListSrl!=null){
                    mListSrl!!.isRefreshing = false
                }
                isRequesting = false
                // After a failure, scrolling stops requesting more pages until a page-1 load
                // succeeds.
                isLastPage = true
                if (mOrderLV != null) {
                    if (!isClear) {
                        mOrderLV!!.removeFooterView(mLoadingFooterView)
                    }
                }
                // The empty state appears only when nothing could be loaded at all; earlier pages
                // stay on screen.
                if (mPage == 1) {
                    mEmptyStateLL?.visibility = View.VISIBLE
                }
            }
        })

        // Both resources are format strings that take the base URL and the page number.
        var url: String? = null
        if (mIsActive) {
            url = getString(R.string.api_order_active, getString(R.string.api_base_url), mPage)
        } else {
            url = getString(R.string.api_order_history, getString(R.string.api_base_url), mPage)
        }

        // No request is sent while the fragment is detached, because mContext is needed to build
        // it.
        if (isAdded){
            apiClient.callApiRequest(mContext!!, RequestController.GETRequestWithToken(mContext!!, url))
        }
    }

    /**
     * Finds the empty-state views and sets their text to match the active or history mode.
     */
    private fun initializeComponent() {
        val emptyDesc = mContext?.getString(if (mIsActive) R.string.order_active_empty_desc else R.string.order_history_empty_desc)

        mEmptyStateLL = mView?.findViewById(R.id.linearLayout_empty_state)
        mBrowseTV = mView?.findViewById<TextView>(R.id.textView_browse_button)
        mView?.findViewById<TextView>(R.id.textView_empty_state)?.text = emptyDesc
        mBrowseTV?.setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is cast to FragmentActivity, so any other host type fails here.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    /**
     * When opened from settings, the settings page is popped first. The Dashboard then switches to
     * its home tab, which requires the host to be a DashboardActivity.
     */
    override fun onClick(view: View) {
        if (view == mBrowseTV) {
            if (mFrom == from_setting) {
                onBackPressed(mContext!!)
            }
            (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
        }
    }

    override fun onResume() {
        super.onResume()
        sendScreen(mContext!!, getString(R.string.ga_screen_history))
        // Every resume reloads from page 1, so the list shown is fresh each time the fragment
        // becomes visible.
        requestOrderHistory(true)

    }

    /**
     * The loaded orders are saved as JSON alongside the page number and origin.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page", mPage)
        outState.putInt("from", mFrom)
        outState.putString("orderHistory", Gson().toJson(mOrderHistoryList))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // After the onCreate method executes
        if (savedInstanceState != null) {
            // Restores the JSON array saved in onSaveInstanceState into a mutable list.
            mOrderHistoryList = Gson().fromJson(savedInstanceState.getString("orderHistory"), Array<OrderHistory>::class.java).toMutableList()
            mPage = savedInstanceState.getInt("page")
            mFrom = savedInstanceState.getInt("from")
        }
    }
}
