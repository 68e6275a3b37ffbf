/*
 * Shows the user's open cart order and, once it is paid, the delivery progress of the purchased
 * order, all in one fragment. The cart comes from CacheManagerUtil. updateOrderCount either shows
 * the empty state or has setupListView rebuild the expandable list, its header and footer, and the
 * price and promo labels. Edit mode is toggled by expandGroup, and deleteOrder removes the
 * selected plates from the cache. Checkout, share, refresh and login first fetch the server's
 * location list and confirm that the saved location's area is still served. After payment,
 * showSuccessPage leads to requestOrderHistory and then requestPurchasedOrderStatus, which fill
 * the success layout. mContext is shared by nearly every method and is set only between onAttach
 * and onDetach.
 */
package com.braravia.zhapfan.views.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.DeliveryUtil
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.ErrorResponse
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.model.OrderList
import com.braravia.zhapfan.viewmodels.model.Plates
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.LoginActivity
import com.braravia.zhapfan.views.adapter.OrderExpandableLVAdapter
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Arrays
import java.util.Locale

/**
 * The host must be a BaseActivity, and most paths cast it to DashboardActivity as well. The
 * fragment is also the click listener for its own views and the PaymentFragment callback, so
 * payment results come back through showSuccessPage and updateOrderCount.
 */
class OpenOrderFragment : BaseFragment(), View.OnClickListener, PaymentFragment.PaymentFragmentCallback {
    /**
     * The host activity, set in onAttach and cleared in onDetach. Most methods dereference it with
     * !!, so they may only run while the fragment is attached; the network callbacks fire later
     * and depend on that too.
     */
    private var mContext: FragmentActivity? = null
    private var mEmptyStateLL: LinearLayout? = null
    private var mOrderLL: LinearLayout? = null
    private var mSuccessLL: LinearLayout? = null
    private var mLabelRL: RelativeLayout? = null
    private var mCheckoutTV: TextView? = null
    private var mBrowseTV: TextView? = null
    private var mEditTV: TextView? = null
    private var mRefreshTV: TextView? = null
    private var mSuccessOrderSV: ScrollView? = null
    private var mSuccessOrderRL: SwipeRefreshLayout? = null
    private var mOrderItemRL: SwipeRefreshLayout? = null
    private var mSelectAllTV: TextView? = null
    private var mDividerSelectAllTV: TextView? = null
    private var mDividerRefreshTV: TextView? = null
    private var mPickupLocationTV: TextView? = null
    private var mDeliveryTimeTV: TextView? = null
    private var mOrderCodeTV: TextView? = null
    private var mCourierTV: TextView? = null
    private var mOrderNumberTV: TextView? = null
    private var mView: View? = null
    private var mHeaderView: View? = null
    private var mFooterView: View? = null
    private var mInviteRL: RelativeLayout? = null
    private var mOrderELV: ExpandableListView? = null
    private var mIndicator1View: View? = null
    private var mIndicator2View: View? = null
    private var mIndicator3View: View? = null
    private var mCookingIV: ImageView? = null
    private var mDeliveryIV: ImageView? = null
    private var mStep1View: View? = null
    private var mStep2View: View? = null
    /**
     * True while the list is in edit (selection) mode with every group expanded. Only expandGroup
     * flips it, and setupListView passes its current value to each new adapter.
     */
    private var isExpand = false
    /**
     * The plates chosen for deletion, as handed to updateSelectedText. deleteOrder iterates over
     * it, so it must be set before a delete runs.
     */
    private var mSelectedPlateList: List<Plates>? = null
    /**
     * The sorted groups shown in the list, built by setupListView. While it is null, expandGroup
     * does nothing, and no group loop can run before a list exists.
     */
    private var mOrderList: List<OrderList>? = null
    private var mDeliveryFeesTV: TextView? = null
    private var mProcessingFeesTV: TextView? = null
    private var mTotalTV: TextView? = null
    private var mDiscountTV: TextView? = null
    private var mPromoCodeTV: TextView? = null
    private var mApplyTV: TextView? = null
    private var mSubTotalTV: TextView? = null
    private var mDeletePromoIV: ImageView? = null
    private var mPromoCodeET: EditText? = null
    private var mSubTotalLL: LinearLayout? = null
    private var mDiscountLL: LinearLayout? = null
    private var mEnterPromoRL: RelativeLayout? = null
    private var mPromoRL: RelativeLayout? = null
    private var mPromoLL: LinearLayout? = null
    private var mOrderHistoryItemAdapter: OrderExpandableLVAdapter? = null
    /**
     * The promo text captured from the footer's EditText on checkout or apply. It is reset to ""
     * after a promo delete, after a checkout location check passes, and when the whole order is
     * cancelled.
     */
    private var promoCodeStr: String? = null
    /**
     * Gate for onApplyClick: apply requests go out only while this is true.
     * requestLocationListForLogin sets it back to true when its response arrives.
     */
    var processClick = true
    /**
     * Baseline translationY of the label bar. The scroll listener measures the label's slide from
     * it, and setupListView restores and re-reads it on each rebuild.
     */
    private var mTopPosition = 0f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // initializeComponent must run before the next two calls, because they only touch views
        // that it binds.
        mView = inflater.inflate(R.layout.fragment_open_order, container, false)
        initializeComponent()
        // The empty state is shown first. updateOrderCount then replaces it with the list when a
        // cached order exists.
        showEmptyState()
        updateOrderCount()
        return mView
    }

    /**
     * Called when the payment flow reports back. The cached purchased flag picks one of two paths.
     * If the order was bought, the cart is reset, the order history is fetched and optional
     * prompts are shown. If not, the cart is redrawn and the menu countdown is restarted.
     */
    override fun showSuccessPage(shouldShowLowCredit: Boolean, isGoingToNextTab: Boolean) {
        // The flag is read from the cache rather than passed in, so a caller must save it before
        // calling this method.
        if (CacheManagerUtil.getOrderPurchased(mContext!!)) {
            (mContext as DashboardActivity).closeOrderCountDown()
            // Any cart layout is hidden first. requestOrderHistory then shows the success layout
            // if the newest order has not been delivered yet.
            showEmptyState()
            requestOrderHistory()
            // The flag is saved before the dialog opens, so the rating prompt appears at most
            // once, whichever button is tapped.
            if (!CacheManagerUtil.getIsRatingShown(mContext!!)) {
                CacheManagerUtil.saveIsRatingShown(mContext!!, true)
                (mContext as BaseActivity).promptDoubleButtonDialog(
                    mContext as BaseActivity?,
                    getString(R.string.show_rating_title),
                    { v: View? ->
                        val uri =
                            Uri.parse("market://details?id=" + requireContext().applicationContext.packageName)
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        (mContext as BaseActivity).dismissDoubleButtonDialog()
                    },
                    { v: View? -> (mContext as BaseActivity).dismissDoubleButtonDialog() },
                    getString(R.string.show_rating_positive_title),
                    getString(R.string.show_rating_negative_title),
                    null,
                    getString(R.string.show_rating_desc),
                    false,
                    false,
                    0,
                    null
                )
            }
            // The low-credit prompt needs every one of these: the caller asked for it, the
            // selected payment method type is exactly "credit", and the stored balance is a whole
            // number below 100.
            if (shouldShowLowCredit) {
                val selectedPaymentMethod = SingletonUtil.getInstance()?.selectedPaymentMethod
                if (selectedPaymentMethod != null &&
                    selectedPaymentMethod.paymentMethodType == "credit"
                ) {
                    val userCreditAmountStr = SingletonUtil.getInstance()?.userBalanceAmount
                    // Integer.parseInt needs a whole-number string. A null or empty balance skips
                    // the prompt. For example "80" parses to 80, which is below 100, so the prompt
                    // shows; "150" does not.
                    val userCreditAmount = if (!StringUtil.isNullOrEmpty(userCreditAmountStr)) {
                        userCreditAmountStr?.let { Integer.parseInt(it) }
                    } else null
                    if (userCreditAmount != null && userCreditAmount < 100) {
                        (mContext as BaseActivity).promptDoubleButtonDialog(
                            mContext as BaseActivity?,
                            getString(R.string.credit_running_low_title),
                            { v: View? ->
                                (mContext as BaseActivity).dismissDoubleButtonDialog()
                                (mContext as DashboardActivity).openUserCredit()
                            },
                            { v: View? -> (mContext as BaseActivity).dismissDoubleButtonDialog() },
                            getString(R.string.credit_running_low_get_credits),
                            getString(R.string.cancel),
                            null,
                            getString(R.string.credit_running_low_desc),
                            false,
                            false,
                            0,
                            null
                        )
                    }
                }
            }
            // Moves the dashboard's order tabs to the tab at index 1.
            if (isGoingToNextTab) {
                (mContext as DashboardActivity).switchOrderTabPosition(1)
            }
        } else {
            // The payment did not complete, so the cart stays and its count and totals are redrawn
            // from the cache.
            updateOrderCount()
            // If the cached menu has a cater_date, the countdown is restarted from that menu;
            // otherwise checkCountDown gets null.
            if (!StringUtil.isNullOrEmpty(
                    CacheManagerUtil.getMenu(
                        mContext!!
                    ).cater_date
                )
            ) {
                (mContext as DashboardActivity).checkCountDown(
                    CacheManagerUtil.getMenu(
                        mContext!!
                    )
                )
            } else {
                (mContext as DashboardActivity).checkCountDown(null)
            }
            // The success layout is hidden on this path, so an unpaid order never shows delivery
            // progress.
            mSuccessLL!!.visibility = View.GONE
        }
    }

    /**
     * Stops the spinners of both pull-to-refresh layouts. Within this class nothing else stops
     * mOrderItemRL's spinner once a cart refresh has begun.
     */
    fun setRefreshFalse() {
        mOrderItemRL?.isRefreshing = false
        mSuccessOrderRL?.isRefreshing = false
    }

    /**
     * A cache entry that is null means there is no cart: the empty state is shown. Otherwise the
     * list is rebuilt and the checkout label shows the cached plate count.
     */
    override fun updateOrderCount() {
        if (CacheManagerUtil.getOrderHistoryWithNull(mContext!!) == null) {
            showEmptyState()
        } else {
            mEmptyStateLL?.visibility = View.GONE
            mCheckoutTV?.visibility = View.VISIBLE
            mOrderLL?.visibility = View.VISIBLE
            setupListView()
            // The label is rebuilt with R.string.checkout_plates, and onClick reads it back. That
            // string must not contain "delete", or checkout taps would be treated as deletes.
            mCheckoutTV?.text = getString(
                R.string.checkout_plates,
                CacheManagerUtil.getOrderCount(mContext!!)
            )
        }
    }

    /**
     * Switches the bottom button between delete and hidden, based on how many plates are selected
     * and which ones. A count of zero hides the button but leaves the last stored selection in
     * place.
     */
    fun updateSelectedText(selectedItem: Int, platesList: List<Plates>?) {
        if (selectedItem > 0) {
            // onClick spots delete mode by finding "delete" in this label, compared in lower case.
            // So R.string.delete_plate must contain that word, with the count filled in.
            mCheckoutTV?.text = requireContext().getString(
                R.string.delete_plate,
                selectedItem
            )
            // Kept for deleteOrder, which matches these plates against the cached order.
            mSelectedPlateList = platesList
            mCheckoutTV?.visibility = View.VISIBLE
            mSelectAllTV?.visibility = View.VISIBLE
            mDividerSelectAllTV?.visibility = View.VISIBLE
        } else {
            mCheckoutTV?.visibility = View.GONE
            mRefreshTV?.visibility = View.GONE
            mDividerRefreshTV?.visibility = View.GONE
        }
    }

    /**
     * Reads the purchased order back from the cache and gives it to DeliveryUtil with every status
     * view. The cached status must be saved before this runs.
     */
    private fun showDeliveryStatus() {
        val orderHistory = CacheManagerUtil.getOrderPurchasedHistory(mContext!!)
        DeliveryUtil.switchDeliveryStatus(
            mContext, mIndicator1View!!, mIndicator2View!!, mIndicator3View!!,
            mDeliveryIV!!, mCookingIV!!, mStep1View!!, mStep2View!!, mOrderNumberTV,
            mOrderCodeTV, mDeliveryTimeTV!!, mPickupLocationTV!!, mCourierTV, orderHistory
        )
    }

    /**
     * Opens LoginActivity for a result under the host's LOGIN_REQUEST code, and onActivityResult
     * handles the answer. The null checks skip the launch and the transition when detached.
     */
    private fun startLoginActivity() {
        val intent = Intent(mContext, LoginActivity::class.java)
        if (mContext != null) {
            startActivityForResult(
                intent,
                (mContext as BaseActivity).LOGIN_REQUEST
            )
        }
        if (mContext != null) {
            (mContext as BaseActivity).overridePendingTransition(
                R.anim.enter,
                R.anim.mu_no_anim
            )
        }
    }

    /**
     * Hides the success layout, the cart list and every action control, and shows only the
     * empty-state block. Views not yet bound are skipped by the safe calls.
     */
    private fun showEmptyState() {
        mSuccessLL?.visibility = View.GONE
        mEmptyStateLL?.visibility = View.VISIBLE
        mCheckoutTV?.visibility = View.GONE
        mRefreshTV?.visibility = View.GONE
        mDividerRefreshTV?.visibility = View.GONE
        mOrderLL?.visibility = View.GONE
        mSelectAllTV?.visibility = View.GONE
        mDividerSelectAllTV?.visibility = View.GONE
    }

    /**
     * Removes the selected plates from the cached order, then saves the result. Plates from an
     * order not yet created on the server (empty order_id) are removed from the list. Plates from
     * a created order are only flagged with is_delete = true, so the server can be told about
     * them. Each plate's code is also removed from the saved order-number list.
     */
    fun deleteOrder() {
        // Both cached values are loaded once and edited in memory. They are written back together
        // after the loops, so the edits are never saved half-done.
        val orderHistory = CacheManagerUtil.getOrderHistory(mContext!!)
        var orderNumberList = CacheManagerUtil.getOrderNo(mContext!!)
        if (orderHistory.plates != null && orderHistory.plates!!.size > 0) {
            // For each selected plate the inner loop stops at the first cached plate it matches.
            // So one selection changes at most one cached entry, and a removeAt never shifts an
            // index that the same loop goes on to visit.
            for (i in mSelectedPlateList!!.indices) {
                for (j in orderHistory.plates!!.indices) {
                    // Plates with a non-zero toComparePosition are matched on that value. Plates
                    // whose value is 0 are matched on id instead. For example, a selected plate at
                    // position 3 matches the cached plate at 3, while a cached plate at 0 is
                    // compared by id.
                    if (orderHistory.plates?.get(j)?.toComparePosition != 0) {
                        if (orderHistory.plates?.get(j)?.toComparePosition
                            == mSelectedPlateList?.get(i)?.toComparePosition
                        ) {
                            CacheManagerUtil.getOrderHistory(mContext!!)
                            // order_id is read from the stored order, not from the in-memory copy.
                            // A non-empty id flags the plate and drops its code, then stops; an
                            // empty id falls through to removal.
                            if (!StringUtil.isNullOrEmpty(CacheManagerUtil.getOrderHistory(mContext!!).order_id)) {
                                orderHistory.plates?.get(j)?.is_delete = true
                                if (orderNumberList != null) {
                                    orderNumberList.remove(orderHistory.plates?.get(j)?.plate_code)
                                }
                                break
                            }
                            if (orderNumberList != null) {
                                orderNumberList.remove(orderHistory.plates?.get(j)?.plate_code)
                            }
                            // No server order exists yet, so the plate is simply removed from the
                            // list. Its plate_code was dropped from the number list just before.
                            orderHistory.plates?.removeAt(j)
                            break
                        }
                    } else if (orderHistory.plates!!.get(j).id
                        == mSelectedPlateList!!.get(i).id
                    ) {
                        // The id match follows the same rule as the branch above: removed when
                        // there is no order_id, flagged with is_delete when there is one.
                        CacheManagerUtil.getOrderHistory(mContext!!)
                        // Drop the plate code before the plate itself may be removed from the list
                        if (orderNumberList != null) {
                            orderNumberList.remove(orderHistory.plates!!.get(j).plate_code)
                        }
                        if (StringUtil.isNullOrEmpty(CacheManagerUtil.getOrderHistory(mContext!!).order_id)) {
                            orderHistory.plates?.removeAt(j)
                        } else {
                            orderHistory.plates!!.get(j).is_delete = true
                        }
                        break
                    }
                }
            }
        }
        // Daily specials are matched by the plate_code of the selected plate's first dish, so each
        // selected plate must carry at least one dish.
        if (orderHistory.daily_specials != null && orderHistory.daily_specials!!.size > 0) {
            for (i in mSelectedPlateList!!.indices) {
                for (j in orderHistory.daily_specials!!.indices) {
                    if (orderHistory.daily_specials?.get(j)?.plate_code ==
                        mSelectedPlateList?.get(i)?.dishes?.get(0)?.plate_code
                    ) {
                        if (orderNumberList != null) {
                            orderNumberList.remove(
                                mSelectedPlateList?.get(i)?.dishes?.get(0)
                                    ?.plate_code
                            )
                        }
                        CacheManagerUtil.getOrderHistory(mContext!!)
                        if (StringUtil.isNullOrEmpty(CacheManagerUtil.getOrderHistory(mContext!!).order_id)) {
                            orderHistory.daily_specials?.removeAt(j)
                        } else {
                            orderHistory.daily_specials?.get(j)?.is_delete = true
                        }
                        break
                    }
                }
            }
        }
        // Both values are saved before getOrderCount is asked, because that count is read back
        // from the cache.
        CacheManagerUtil.saveOrderNO(mContext!!, orderNumberList)
        CacheManagerUtil.saveOrderHistory(mContext!!, orderHistory)
        // Deleting the last plate leaves the count at 0. The server order is then deleted and the
        // cached order is cleared completely.
        if (CacheManagerUtil.getOrderCount(mContext!!) == 0) {
            requestDeleteOrder(mContext!!)
            CacheManagerUtil.clearOrderHistory(mContext!!)
        }
        (mContext as DashboardActivity).updateAddToPlate()
        updateOrderCount()
        // Deletes happen in edit mode, so this toggle returns the list to normal mode and restores
        // the checkout label with the new count.
        expandGroup()
        if (CacheManagerUtil.getOrderShared(mContext!!) || CacheManagerUtil.getOrderCreatedBoolean(
                mContext!!
            )
        ) {
            // A shared or created order that still has plates is validated again with the server
            // through requestLocationListForRefresh.
            if (CacheManagerUtil.getOrderCount(mContext!!) > 0) {
                requestLocationListForRefresh()
            }
        }
    }

    /**
     * Switches edit mode on or off. On, the button reads Cancel, checkout and refresh are hidden
     * and Select all is shown. Off, the button reads Edit and checkout returns only if plates
     * remain. Every group is then expanded or collapsed to match, and the adapter is told.
     */
    private fun expandGroup() {
        if (mOrderList == null) {
            return
        }
        isExpand = !isExpand
        if (isExpand) {
            mEditTV?.text = Html.fromHtml(getString(R.string.cancel))
            mCheckoutTV?.visibility = View.GONE
            mRefreshTV?.visibility = View.GONE
            mDividerRefreshTV?.visibility = View.GONE
            mSelectAllTV?.visibility = View.VISIBLE
            mDividerSelectAllTV?.visibility = View.VISIBLE
            // Analytics records start-editing or done-editing, depending on the direction of the
            // switch.
            sendEvent(
                requireContext().getString(R.string.ga_category_my_orders),
                requireContext().getString(R.string.ga_event_click_on_start_editing),
                mContext!!
            )
        } else {
            sendEvent(
                requireContext().getString(R.string.ga_category_my_orders),
                requireContext().getString(R.string.ga_event_click_on_done_editing),
                mContext!!
            )
            // Leaving edit mode puts the cached count back on the checkout button, replacing any
            // delete label left by updateSelectedText.
            mCheckoutTV?.text = getString(
                R.string.checkout_plates,
                CacheManagerUtil.getOrderCount(
                    mContext!!
                )
            )
            mEditTV?.text = Html.fromHtml(getString(R.string.edit))
            mSelectAllTV?.visibility = View.GONE
            mDividerSelectAllTV?.visibility = View.GONE
            // If no plate is left, the checkout button stays hidden.
            if (CacheManagerUtil.getOrderCount(mContext!!) > 0) {
                mCheckoutTV?.visibility = View.VISIBLE
            }
        }
        // Each group must be expanded or collapsed one at a time. A fresh adapter does not carry
        // over expansion state.
        for (groupPosition in mOrderList!!.indices) {
            if (isExpand) {
                mOrderELV?.expandGroup(groupPosition)
            } else {
                mOrderELV?.collapseGroup(groupPosition)
            }
        }
        // The adapter gets the new mode before the redraw, so its rows render with or without
        // their selection controls.
        mOrderHistoryItemAdapter?.setIsExpand(isExpand)
        mOrderHistoryItemAdapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds the cart list from the cached order each time it is called. A new adapter and
     * sorted groups are made every time, but the header and footer are inflated only once. The
     * location is copied into the order, the fee, subtotal, total and promo labels are filled in,
     * and the order is saved back.
     */
    private fun setupListView() {
        // Underlines are added with a bitwise OR, so calling this again keeps the flag set without
        // touching the other paint flags.
        mEditTV?.paintFlags = mEditTV!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        mEditTV?.text = "edit"
        mSelectAllTV?.visibility = View.GONE
        mDividerSelectAllTV?.visibility = View.GONE
        mRefreshTV?.paintFlags = mRefreshTV!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        mSelectAllTV?.paintFlags = mSelectAllTV!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // The label bar is put back at the saved baseline before the list changes, and the new
        // value is read back once the adapter is in place.
        mLabelRL?.translationY = mTopPosition
        val orderHistory = CacheManagerUtil.getOrderHistoryWithNull(mContext!!)
        val buildingObj = CacheManagerUtil.getSavedLocation(mContext!!)
        // A cached order and a saved location are both needed. If either is missing, the cart
        // falls back to the empty state.
        if (orderHistory != null && buildingObj != null) {
            mOrderList = DishesUtil.sortOrderList(orderHistory)
            mOrderHistoryItemAdapter = OrderExpandableLVAdapter(
                mContext!!,
                mOrderList!!, isExpand, this
            )
            mOrderELV?.setAdapter(mOrderHistoryItemAdapter)
            mOrderHistoryItemAdapter?.notifyDataSetChanged()
            mTopPosition = mLabelRL?.translationY!!
            // ListView footers and headers stack with each call to add, so inflating only while
            // the field is null keeps exactly one of each. Later calls reuse the bound footer
            // views.
            if (mFooterView == null) {
                val inflater =
                    mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                mFooterView = inflater.inflate(R.layout.footer_order_view, null, false)
                mOrderELV?.addFooterView(mFooterView)
                mDeliveryFeesTV = mFooterView!!.findViewById(R.id.textView_delivery_fee)
                mProcessingFeesTV = mFooterView!!.findViewById(R.id.textView_processing_fee)
                mTotalTV = mFooterView!!.findViewById(R.id.textView_order_total)
                mApplyTV = mFooterView!!.findViewById(R.id.textView_apply)
                mPromoCodeTV = mFooterView!!.findViewById(R.id.textView_promo)
                mSubTotalTV = mFooterView!!.findViewById(R.id.textView_sub_total)
                mDiscountTV = mFooterView!!.findViewById(R.id.textView_discount)
                mDeletePromoIV = mFooterView!!.findViewById(R.id.imageView_promo)
                mPromoCodeET = mFooterView!!.findViewById(R.id.editText_promo)
                mSubTotalLL = mFooterView!!.findViewById(R.id.linearLayout_subtotal)
                mEnterPromoRL = mFooterView!!.findViewById(R.id.relativeLayout_enter_promo)
                mDiscountLL = mFooterView!!.findViewById(R.id.linearLayout_discount)
                mPromoRL = mFooterView!!.findViewById(R.id.relativeLayout_promo)
                mPromoLL = mFooterView!!.findViewById(R.id.linearLayout_promo)
                mApplyTV?.setOnClickListener(this)
                mDeletePromoIV?.setOnClickListener(this)
            }
            if (mHeaderView == null) {
                val inflater =
                    mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                mHeaderView = inflater.inflate(R.layout.headerview_open_order, null, false)
                mOrderELV?.addHeaderView(mHeaderView)
                mInviteRL = mHeaderView!!.findViewById(R.id.relativeLayout_invite)
                mInviteRL?.setOnClickListener(this)
                // The scroll listener slides the label bar up with the list, up to a fixed limit,
                // and allows cart pull-to-refresh only at the very top.
                mOrderELV?.setOnScrollListener(object : AbsListView.OnScrollListener {
                    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
                    override fun onScroll(
                        view: AbsListView,
                        firstVisibleItem: Int,
                        visibleItemCount: Int,
                        totalItemCount: Int,
                    ) {
                        val first = mOrderELV?.firstVisiblePosition
                        val child = mOrderELV?.getChildAt(0)
                        // top is how far the first visible row has moved above the list's top
                        // padding. With no child it is 0.
                        val top = if (child == null) 0 else -(child.top - mOrderELV?.paddingTop!!)
                        // Example: baseline 0 and the first row 40 px above the padding, so top is
                        // 40 and scroll is -40. If the 96 limit converts to 288, the label sits at
                        // -40. Once the first row leaves the screen or scroll drops below -288, it
                        // is pinned at -288.
                        val scroll = mTopPosition - top
                        val slideLimit = ViewUtil.convertDpToPx(96f, mContext!!)
                            .toFloat()
                        val translation = -slideLimit
                        if (first == 0 && scroll > translation) {
                            mLabelRL?.translationY = scroll
                        } else {
                            mLabelRL?.translationY = translation
                        }
                        // Cart pull-to-refresh works only when the order has been created on the
                        // server, the first row is visible and the label has not slid at all.
                        mOrderItemRL?.isEnabled =
                            CacheManagerUtil.getOrderCreatedBoolean(mContext!!) && first == 0 && scroll == 0f
                    }
                })
            }
            // The saved location's id and unit are written into the order. A missing unit becomes
            // "" rather than null.
            orderHistory.building_id = buildingObj.id
            if (!StringUtil.isNullOrEmpty(buildingObj.unit_no)) {
                orderHistory.unit_no = buildingObj.unit_no
            } else {
                orderHistory.unit_no = ""
            }
            // The default delivery fee comes from the cache. It is replaced by the order's own fee
            // when a promo is applied.
            mDeliveryFeesTV?.text = StringUtil.returnPrice(
                CacheManagerUtil.getOrderDelivery(
                    mContext!!
                )
            )
            mProcessingFeesTV?.text = SingletonUtil.getInstance()
                ?.splashDetails?.let {
                    StringUtil.returnPrice(
                        it.processing_fee
                    )
                }
            // When the order's processing_fee is 0, the splash processing fee is added to
            // DishesUtil's total. For example, a total of 12.00 with a splash fee of 0.50 shows
            // 12.50; any non-zero fee shows the total unchanged. This path needs splashDetails to
            // be present.
            if (orderHistory.processing_fee == 0f) {
                mTotalTV?.text = StringUtil.returnPrice(
                    DishesUtil.calculateTotal(
                        mContext!!, orderHistory
                    ) + SingletonUtil.getInstance()
                        ?.splashDetails?.processing_fee!!
                )
            } else {
                mTotalTV?.text = StringUtil.returnPrice(
                    DishesUtil.calculateTotal(
                        mContext!!, orderHistory
                    )
                )
            }
            mSubTotalTV?.text = StringUtil.returnPrice(
                DishesUtil.calculateSubTotal(
                    mContext!!, orderHistory
                )
            )
            // The promo input is cleared on every rebuild, so a code typed but not applied is lost
            // when the list redraws.
            mPromoCodeET?.setText("")
            // When the order has a promo code, the entry field is swapped for the applied-code
            // row. The server's delivery_fee and order_total_amount replace the values computed
            // locally.
            if (!StringUtil.isNullOrEmpty(orderHistory.promo_code)) {
                mEnterPromoRL?.visibility = View.GONE
                mPromoRL?.visibility = View.VISIBLE
                mPromoCodeTV?.text = orderHistory.promo_code
                // The discount row appears only for a positive discount and otherwise stays
                // hidden.
                if (orderHistory.order_discount > 0) {
                    mDiscountLL?.visibility = View.VISIBLE
                    mDiscountTV?.text = StringUtil.returnPrice(orderHistory.order_discount)
                } else {
                    mDiscountLL?.visibility = View.GONE
                }
                mDeliveryFeesTV?.text = StringUtil.returnPrice(orderHistory.delivery_fee)
                mProcessingFeesTV?.text = SingletonUtil.getInstance()
                    ?.splashDetails?.let {
                        StringUtil.returnPrice(
                            it.processing_fee
                        )
                    }

                // Same processing-fee rule as above, applied to the server's order_total_amount.
                if (orderHistory.processing_fee == 0f) {
                    mTotalTV?.text = StringUtil.returnPrice(
                        orderHistory.order_total_amount + SingletonUtil.getInstance()
                            ?.splashDetails?.processing_fee!!
                    )
                } else {
                    mTotalTV?.text =
                        StringUtil.returnPrice(orderHistory.order_total_amount)
                }
            } else {
                mEnterPromoRL?.visibility = View.VISIBLE
                mPromoRL?.visibility = View.GONE
                mDiscountLL?.visibility = View.GONE
            }
            // Saved back so the building_id and unit_no written above go with later create,
            // validate and promo requests.
            CacheManagerUtil.saveOrderHistory(mContext!!, orderHistory)
        } else {
            showEmptyState()
        }
    }

    /**
     * Fetches the order history with the auth token, formatting api_order_history with the base
     * URL and 1. Only the first returned order is checked. If it has not been delivered, the
     * success layout is shown, the order is cached as the purchased one and its live status is
     * requested. Otherwise the empty state returns.
     */
    private fun requestOrderHistory() {
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity?)!!.showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)?.dismissProgressDialog()
                mSuccessOrderRL?.isRefreshing = false
                // A null body ends the call once the progress dialog and spinner have been
                // stopped.
                if (response == null) {
                    return
                }
                val orderHistoryList: MutableList<OrderHistory> = ArrayList()
                orderHistoryList.addAll(
                    Arrays.asList(
                        *Gson().fromJson(
                            response,
                            Array<OrderHistory>::class.java
                        )
                    )
                )
                // The response may arrive after the fragment is detached. Views and mContext are
                // touched only while it is still added.
                if (isAdded) {
                    if (!orderHistoryList.isEmpty() && orderHistoryList[0] != null &&
                        !orderHistoryList[0].isDelivered
                    ) {
                        (mContext as DashboardActivity).closeOrderCountDown()
                        mSuccessLL?.visibility = View.VISIBLE
                        mCheckoutTV?.visibility = View.GONE
                        mSelectAllTV?.visibility = View.GONE
                        mDividerSelectAllTV?.visibility = View.GONE
                        mRefreshTV?.visibility = View.GONE
                        mDividerRefreshTV?.visibility = View.GONE
                        mOrderLL?.visibility = View.GONE
                        // The purchased order is cached first, because requestPurchasedOrderStatus
                        // builds its URL from that cache and showDeliveryStatus reads it back.
                        CacheManagerUtil.saveOrderPurchasedHistory(mContext!!, orderHistoryList[0])
                        val user = CacheManagerUtil.getUser(
                            mContext!!
                        )
                        if (user != null) {
                            // The user's last_order_date is taken from the order's created_at
                            // date, and the user is saved again, even when no user is cached.
                            user.last_order_date = orderHistoryList[0]?.created_at?.date
                        }
                        CacheManagerUtil.saveUser(mContext!!, user)
                        // Bugsnag error reports are tagged with the current user's id, email and
                        // name.
                        Bugsnag.setUser(
                            user?.id,
                            user?.email,
                            user?.fullName
                        )
                        (mContext as DashboardActivity).updateProfile()
                        requestPurchasedOrderStatus()
                        return
                    }
                    showEmptyState()
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)?.dismissProgressDialog()
                mSuccessOrderRL?.isRefreshing = false
                showEmptyState()
            }
        })
        // The request is sent only while the fragment is added.
        if (isAdded) {
            client.callApiRequest(
                mContext,
                RequestController.GETRequestWithToken(
                    mContext!!,
                    requireContext().getString(
                        R.string.api_order_history,
                        requireContext().getString(R.string.api_base_url),
                        1
                    ))
            )
        }
    }

    /**
     * Fetches the live status of the cached purchased order, without a token or a progress dialog
     * of its own. The returned status is written into the cached order, and the delivery views are
     * redrawn from it.
     */
    private fun requestPurchasedOrderStatus() {
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {}
            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                val data = Gson().fromJson(response, Response::class.java) ?: return
                val orderHistory = CacheManagerUtil.getOrderPurchasedHistory(mContext!!)
                // The response must include a status, since it is forced non-null before being
                // stored.
                orderHistory.status = data.status!!
                CacheManagerUtil.saveOrderPurchasedHistory(mContext!!, orderHistory)
                showDeliveryStatus()
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
            }
        })
        client.callApiRequest(
            mContext,
            RequestController.GETRequest(
                requireContext().getString(
                    R.string.api_order_status,
                    requireContext().getString(R.string.api_base_url),
                    CacheManagerUtil.getOrderPurchasedHistory(mContext!!).order_id
                )
            )
        )
    }

    /**
     * Removes the applied promo on the server. The cached order is posted with its lists and
     * location filled in. A successful response replaces the cached order and redraws the cart,
     * and a readable error body is shown in a dialog.
     */
    private fun requestDeletePromoCode() {
        // The captured code is cleared at once, before the request goes out, so a later checkout
        // does not see it.
        promoCodeStr = ""
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity?)!!.showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                val data = Gson().fromJson(response, OrderHistory::class.java) ?: return
                CacheManagerUtil.saveOrderHistory(mContext!!, data)
                updateOrderCount()
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                // An error body that cannot be parsed, or that parses to null, ends the call
                // quietly after the dialog is closed.
                var errorResponse: ErrorResponse? = null
                try {
                    errorResponse =
                        Gson().fromJson(response, ErrorResponse::class.java)
                } catch (e: Exception) {
                }
                if (errorResponse == null) {
                    return
                }
                (mContext as BaseActivity?)!!.promptSingleButtonDialog(
                    mContext as BaseActivity?,
                    getString(R.string.dialog_uh_oh),
                    errorResponse.error,
                    { view: View? -> (mContext as BaseActivity?)!!.dismissSingleButtonDialog() },
                    getString(R.string.OK)
                )
            }
        })
        // Null or empty plate and special lists are replaced with new empty lists, so the request
        // body holds lists rather than nulls.
        val orderHistory = CacheManagerUtil.getOrderHistory(mContext!!)
        if (orderHistory.plates == null || orderHistory.plates!!.size == 0) {
            orderHistory.plates = ArrayList()
        }
        if (orderHistory.daily_specials == null || orderHistory.daily_specials!!
                .size == 0
        ) {
            orderHistory.daily_specials = ArrayList()
        }
        // building_id is filled from the saved location only when missing. unit_no is always reset
        // from the saved location, or to "".
        if (StringUtil.isNullOrEmpty(orderHistory.building_id)) {
            orderHistory.building_id =
                CacheManagerUtil.getSavedLocation(mContext!!)?.id
        }
        if (!StringUtil.isNullOrEmpty(
                CacheManagerUtil.getSavedLocation(
                    mContext!!
                )?.unit_no
            )
        ) {
            orderHistory.unit_no = CacheManagerUtil.getSavedLocation(
                mContext!!
            )?.unit_no
        } else {
            orderHistory.unit_no = ""
        }
        client.callApiRequest(
            mContext,
            RequestController.POSTRequestWithToken(
                mContext!!,
                requireContext().getString(
                    R.string.api_order_delete_promo,
                    requireContext().getString(R.string.api_base_url)),
                orderHistory
            )
        )
    }

    /**
     * Sends the captured promo code for validation. An empty code gets an error dialog and no
     * request. On success the server's message is shown, and the returned order, carrying the
     * code, becomes the cached cart, which is then redrawn.
     */
    fun requestValidatePromoCode() {
        // The EditText is given the captured code again, because the cart may have been rebuilt
        // (and the field cleared) since it was typed.
        mPromoCodeET?.setText(promoCodeStr)
        if (StringUtil.isNullOrEmpty(promoCodeStr)) {
            (mContext as BaseActivity).promptSingleButtonDialog(
                mContext as BaseActivity?,
                "Error Encountered",
                "You have not enter any promo code.",
                { view: View? -> (mContext as BaseActivity).dismissSingleButtonDialog() },
                "OKAY"
            )
            return
        }
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity?)!!.showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                // The response wraps a message and the updated order. An empty body ends the call
                // after the dialog is dismissed.
                val data = Gson().fromJson(response, Response::class.java) ?: return
                (mContext as BaseActivity?)!!.promptSingleButtonDialog(
                    mContext as BaseActivity?,
                    "SUCCESS!",
                    data.message,
                    { v: View? -> (mContext as BaseActivity?)!!.dismissSingleButtonDialog() },
                    getString(R.string.OK)
                )
                // The saved code is only trimmed and keeps its case. The request sent a lower-case
                // copy. For example, " Save10 " is sent as "save10" and stored as "Save10".
                data.data?.promo_code = promoCodeStr?.trim { it <= ' ' }
                CacheManagerUtil.saveOrderHistory(mContext!!, data.data)
                updateOrderCount()
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                var errorResponse: ErrorResponse? = null
                try {
                    errorResponse =
                        Gson().fromJson(response, ErrorResponse::class.java)
                } catch (e: Exception) {
                }
                if (errorResponse == null) {
                    return
                }
                (mContext as BaseActivity?)!!.promptSingleButtonDialog(
                    mContext as BaseActivity?,
                    getString(R.string.dialog_uh_oh),
                    errorResponse.error,
                    { view: View? -> (mContext as BaseActivity?)!!.dismissSingleButtonDialog() },
                    getString(R.string.OK)
                )
            }
        })
        // The order is prepared just as in requestDeletePromoCode, with lists set, building_id
        // filled and unit_no reset, before the promo code is added.
        val orderHistory = CacheManagerUtil.getOrderHistory(mContext!!)
        if (orderHistory.plates == null || orderHistory.plates!!.size == 0) {
            orderHistory.plates = ArrayList()
        }
        if (orderHistory.daily_specials == null || orderHistory.daily_specials!!
                .size == 0
        ) {
            orderHistory.daily_specials = ArrayList()
        }
        if (StringUtil.isNullOrEmpty(orderHistory.building_id)) {
            orderHistory.building_id =
                CacheManagerUtil.getSavedLocation(mContext!!)?.id
        }
        orderHistory.unit_no = if (!StringUtil.isNullOrEmpty(
                CacheManagerUtil.getSavedLocation(
                    mContext!!
                )?.unit_no
            )
        ) CacheManagerUtil.getSavedLocation(mContext!!)?.unit_no else ""
        // trim with it <= ' ' removes spaces and every control character from both ends, after the
        // code is lowered with the default locale.
        orderHistory.promo_code =
            if (promoCodeStr == null) null else promoCodeStr!!.lowercase(Locale.getDefault())
                .trim { it <= ' ' }
        client.callApiRequest(
            mContext,
            RequestController.POSTRequestWithToken(
                mContext!!,
                requireContext().getString(
                    R.string.api_order_validate_promo,
                    requireContext().getString(R.string.api_base_url)),
                orderHistory
            )
        )
    }

    /**
     * Binds the fragment's views and registers this fragment as click listener for the fixed
     * controls. It records the label's starting offset and wires the refresh gestures. It must run
     * once, right after inflation, before any method that touches these fields.
     */
    private fun initializeComponent() {
        mEmptyStateLL = mView!!.findViewById(R.id.linearLayout_empty_state)
        mOrderLL = mView!!.findViewById(R.id.linearLayout_order_item)
        mSuccessLL = mView!!.findViewById(R.id.linearLayout_success_purchase)
        mLabelRL = mView!!.findViewById(R.id.relativeLayout_label)
        mCheckoutTV = mView!!.findViewById(R.id.textView_checkout_button)
        mBrowseTV = mView!!.findViewById(R.id.textView_browse_button)
        mEditTV = mView!!.findViewById(R.id.textView_edit)
        mRefreshTV = mView!!.findViewById(R.id.textView_refresh)
        mSuccessOrderSV = mView!!.findViewById(R.id.scrollView_order_sucess)
        mSuccessOrderRL = mView!!.findViewById(R.id.refreshLayout_success_purchase)
        mOrderItemRL = mView!!.findViewById(R.id.refreshLayout_order_item)
        mSelectAllTV = mView!!.findViewById(R.id.textView_select_all)
        mDividerSelectAllTV = mView!!.findViewById(R.id.divider_select_all)
        mDividerRefreshTV = mView!!.findViewById(R.id.divider_refresh)
        mPickupLocationTV = mView!!.findViewById(R.id.textView_pickup_location)
        mDeliveryTimeTV = mView!!.findViewById(R.id.textView_delivery_time)
        mOrderCodeTV = mView!!.findViewById(R.id.textView_order_no)
        mCourierTV = mView!!.findViewById(R.id.textView_courier)
        mOrderNumberTV = mView!!.findViewById(R.id.textView_payment_success)
        mStep1View = mView!!.findViewById(R.id.view_step_1)
        mStep2View = mView!!.findViewById(R.id.view_step_2)
        mIndicator1View = mView!!.findViewById(R.id.view_indicator_1)
        mIndicator2View = mView!!.findViewById(R.id.view_indicator_2)
        mIndicator3View = mView!!.findViewById(R.id.view_indicator_3)
        mCookingIV = mView!!.findViewById(R.id.imageView_cooking)
        mDeliveryIV = mView!!.findViewById(R.id.imageView_delivery)
        mOrderELV = mView!!.findViewById(R.id.expandListView_order)

        mCheckoutTV?.setOnClickListener(this)
        mBrowseTV?.setOnClickListener(this)
        mEditTV?.setOnClickListener(this)
        mRefreshTV?.setOnClickListener(this)
        mSelectAllTV?.setOnClickListener(this)
        mOrderCodeTV?.setOnClickListener(this)
        // The baseline offset, read before any scrolling has moved the label.
        mTopPosition = mLabelRL?.translationY!!
        // Scroll changed listener for the ScrollView
        mSuccessOrderSV?.viewTreeObserver?.addOnScrollChangedListener {
            val scrollY = mSuccessOrderSV?.scrollY
            // Check for scrollY == 0 to enable swipe-refresh
            mSuccessOrderRL?.isEnabled = mSuccessLL?.visibility == View.VISIBLE && scrollY == 0
        }
        setOnRefreshListener()
    }

    /**
     * Clears both spinners, then sets the refresh actions. A success-layout pull reloads the order
     * history. A cart pull logs an event and revalidates the cart through the location check.
     */
    private fun setOnRefreshListener() {
        mSuccessOrderRL?.isRefreshing = false
        mOrderItemRL?.isRefreshing = false
        mSuccessOrderRL?.setOnRefreshListener {
            requestOrderHistory()
        }
        mOrderItemRL?.setOnRefreshListener {
            sendEvent(
                requireContext().getString(R.string.ga_category_my_orders),
                requireContext().getString(R.string.ga_event_click_on_refresh),
                mContext!!
            )
            requestLocationListForRefresh()
        }
    }

    /**
     * Routes taps by comparing the view's identity with each bound control. Footer and header
     * controls reach this method too, once setupListView has wired them.
     */
    override fun onClick(v: View) {
        if (v === mCheckoutTV) {
            // The typed promo is captured before the busy check, so even an ignored tap updates
            // promoCodeStr.
            promoCodeStr = mPromoCodeET?.text.toString()
            // While the shared isRequesting flag is set, checkout taps are dropped, so a second
            // request cannot start.
            if (SingletonUtil.getInstance()?.isRequesting == true) {
                return
            }
            sendEvent(
                requireContext().getString(R.string.ga_category_my_orders),
                requireContext().getString(R.string.ga_event_cfm__share_mode_click_on_proceed_to_pay),
                mContext!!
            )
            // The label's text chooses the action. Without "delete" and with a logged-in user it
            // checks out; with "delete" it deletes the selection; otherwise it sends the user to
            // login.
            if (!mCheckoutTV?.text.toString()
                    .lowercase(Locale.getDefault()).contains("delete") &&
                CacheManagerUtil.getUser(mContext!!) != null && CacheManagerUtil.getUser(
                    mContext!!
                )?.id != null
            ) {
                // The entry field is visible only while no promo is applied. A typed but unapplied
                // code brings up a choice: apply it first, or check out without it.
                if (mEnterPromoRL?.visibility == View.VISIBLE && promoCodeStr != null && promoCodeStr!!.length > 0) {
                    (mContext as BaseActivity).promptDoubleButtonDialog(
                        mContext as BaseActivity?,
                        "Promo Code",
                        { view: View? ->
                            onApplyClick()
                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                        }, { view: View? ->
                            requestLocationList()
                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                        },
                        "APPLY PROMO CODE",
                        "PROCEED WITHOUT CODE",
                        null,
                        "We noticed you have not applied the promo code you have entered, do you want to apply or continue to checkout?",
                        false,
                        false,
                        if (SingletonUtil.getInstance()?.dishesList != null) SingletonUtil.getInstance()?.dishesList?.size!! else 0,
                        null
                    )
                } else {
                    requestLocationList()
                }
            } else if (mCheckoutTV?.text.toString()
                    .lowercase(Locale.getDefault()).contains("delete")
            ) {
                // The button is disabled for the length of the delete, so a repeated tap cannot
                // delete again.
                mCheckoutTV?.isEnabled = false
                // Selecting every plate means cancelling the whole order, which needs
                // confirmation. A partial selection is deleted at once.
                if ((mOrderELV?.expandableListAdapter as OrderExpandableLVAdapter).isAllSelected()) {
                    promptCancelAllOrderDialog()
                } else {
                    sendEvent(
                        requireContext().getString(R.string.ga_category_my_orders),
                        requireContext().getString(R.string.ga_event_edit_delete_order),
                        mContext!!
                    )
                    deleteOrder()
                }
                mCheckoutTV?.isEnabled = true
            } else {
                // A checkout tap with no logged-in user runs the location check and then opens
                // login.
                requestLocationListForLogin()
            }
        } else if (v === mBrowseTV) {
            (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
        } else if (v === mEditTV) {
            expandGroup()
        } else if (v === mInviteRL) {
            if (SingletonUtil.getInstance()?.isRequesting == true) {
                return
            }
            sendEvent(
                requireContext().getString(R.string.ga_category_my_orders),
                requireContext().getString(R.string.ga_event_click_on_invite_friends),
                mContext!!
            )
            if (CacheManagerUtil.getUser(mContext!!) != null && CacheManagerUtil.getUser(
                    mContext!!
                )?.id != null
            ) {
                // Without a share code, the order is created first through the location check.
                // With a share code, the share dialog opens at once.
                if (StringUtil.isNullOrEmpty(
                        CacheManagerUtil.getOrderHistory(
                            mContext!!
                        ).share_code
                    )
                ) {
                    // set user share
                    requestLocationListForShare()
                } else {
                    promptShareDialog(mContext!!)
                }
            } else {
                requestLocationListForLogin()
            }
        } else if (v === mRefreshTV) {
            sendEvent(
                requireContext().getString(R.string.ga_category_my_orders),
                requireContext().getString(R.string.ga_event_click_on_refresh),
                mContext!!
            )
            requestLocationListForRefresh()
        } else if (v === mSelectAllTV) {
            selectAll()
        } else if (v === mOrderCodeTV) {
            // Tapping the order code shares a text summary of the purchased order built by
            // DishesUtil.
            val shareDetail = DishesUtil.shareOrderDetails(
                mContext!!,
                CacheManagerUtil.getOrderPurchasedHistory(mContext!!)
            )
            shareToOthers(shareDetail)
        } else if (v === mApplyTV) {
            onApplyClick()
        } else if (v === mDeletePromoIV) {
            requestDeletePromoCode()
        }
    }

    /**
     * Applies the typed promo code. A logged-in user whose order is not on the server yet has it
     * created first through requestCreateOrder; otherwise the code is validated directly. A guest
     * is sent through the location check to login. Nothing happens while processClick is false.
     */
    private fun onApplyClick() {
        if (processClick) {
            hideKeyboard(mContext!!)
            promoCodeStr = mPromoCodeET?.text.toString()
            if (CacheManagerUtil.getUser(mContext!!) != null && CacheManagerUtil.getUser(
                    mContext!!
                )?.id != null
            ) {
                if (!CacheManagerUtil.getOrderCreatedBoolean(mContext!!)) {
                    requestCreateOrder(mContext!!, false, this, true)
                } else {
                    requestValidatePromoCode()
                }
            } else {
                requestLocationListForLogin()
            }
        }
    }

    /**
     * A login that returns RESULT_OK refreshes the profile and the order history. Any other result
     * for the login request goes to failFacebookRegister. Other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == (mContext as BaseActivity?)!!.LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            (mContext as DashboardActivity).updateProfile()
            (mContext as DashboardActivity).refreshOrderHistory()
        } else if (requestCode == (mContext as BaseActivity?)!!.LOGIN_REQUEST) {
            failFacebookRegister(mContext!!)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is stored as a FragmentActivity. Later casts also require it to be a
        // BaseActivity, and most paths require a DashboardActivity.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, mContext is null, so any callback that still uses it with !! needs the
        // fragment attached again.
        mContext = null
    }

    /**
     * Selection lives in the adapter. This only asks the current adapter to select every order.
     */
    private fun selectAll() {
        (mOrderELV?.expandableListAdapter as OrderExpandableLVAdapter).selectAllOrder()
    }

    /**
     * Asks the user to confirm cancelling the whole order. On confirm, the promo text is cleared
     * and deleteOrder runs, which removes everything and, with the count at 0, deletes the server
     * order.
     */
    private fun promptCancelAllOrderDialog() {
        (mContext as BaseActivity?)!!.promptDeleteAllDialog(
            mContext as BaseActivity?,
            "CANCEL ORDER?",
            { view: View? ->
                promoCodeStr = ""
                sendEvent(
                    requireContext().getString(R.string.ga_category_my_orders),
                    requireContext().getString(R.string.ga_event_edit_delete_order),
                    mContext!!
                )
                deleteOrder()
                (mContext as BaseActivity?)!!.dismissDoubleButtonDialog()
            }, { view: View? -> (mContext as BaseActivity?)!!.dismissDoubleButtonDialog() },
            getString(R.string.confirm),
            getString(R.string.go_back),
            getString(R.string.order_details_cancellation)
        )
    }

    /**
     * Checkout path. The server's location list is fetched and the saved location's area is looked
     * up among every sub-location area. If it is found, the order is created when it is new, or
     * validated when it already exists. If it is not found, the saved location is dropped and
     * promptBuildingsEmpty resets the cart.
     */
    private fun requestLocationList() {
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity?)!!.showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                val buildingsList: MutableList<Location> = ArrayList()
                buildingsList.addAll(
                    Arrays.asList(
                        *Gson().fromJson(
                            response,
                            Array<Location>::class.java
                        )
                    )
                )
                // Every location must carry a non-null list, since each one is walked with !!. An
                // empty server list only clears the saved location.
                if (!buildingsList.isEmpty()) {
                    val buildingNameList = ArrayList<String?>()
                    // With no saved location the name list stays empty. contains(null) is then
                    // false, so the saved location is cleared and promptBuildingsEmpty runs.
                    if (CacheManagerUtil.getSavedLocation(mContext!!) != null) {
                        for (i in buildingsList.indices) {
                            for (j in buildingsList[i].list!!.indices) {
                                buildingNameList.add(buildingsList[i].list?.get(j)?.area)
                            }
                        }
                    }
                    if (buildingNameList.contains(
                            CacheManagerUtil.getSavedLocation(
                                mContext!!
                            )?.area
                        )
                    ) {
                        // Cart pull-to-refresh is enabled before a new order is created, while an
                        // order that already exists is validated again.
                        if (!CacheManagerUtil.getOrderCreatedBoolean(mContext!!)) {
                            mOrderItemRL?.isEnabled = true
                            requestCreateOrder(mContext!!, true, this@OpenOrderFragment, false)
                        } else {
                            requestValidateOrder(
                                mContext!!,
                                null, false,
                                false,
                                this@OpenOrderFragment,
                                null
                            )
                        }
                        // The captured promo text is cleared only once the area check has passed.
                        promoCodeStr = ""
                    } else {
                        CacheManagerUtil.saveLocation(mContext!!, null)
                        promptBuildingsEmpty()
                    }
                } else {
                    CacheManagerUtil.saveLocation(mContext!!, null)
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)?.dismissProgressDialog()
            }
        })
        client.callApiRequest(
            mContext,
            RequestController.GETRequest(
                requireContext().getString(
                    R.string.api_location_list,
                    requireContext().getString(R.string.api_base_url)
                )
            )
        )
    }

    /**
     * Share path, with the same location check. A matching area creates the order through
     * requestCreateOrder. A mismatch calls promptBuildingsEmpty without clearing the saved
     * location, unlike the checkout path.
     */
    private fun requestLocationListForShare() {
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity?)!!.showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                val buildingsList: MutableList<Location> = ArrayList()
                buildingsList.addAll(
                    Arrays.asList(
                        *Gson().fromJson(
                            response,
                            Array<Location>::class.java
                        )
                    )
                )
                if (!buildingsList.isEmpty()) {
                    val buildingNameList = ArrayList<String?>()
                    if (CacheManagerUtil.getSavedLocation(mContext!!) != null) {
                        for (i in buildingsList.indices) {
                            for (j in buildingsList[i].list!!.indices) {
                                buildingNameList.add(buildingsList[i].list?.get(j)?.area)
                            }
                        }
                    }
                    if (buildingNameList.contains(
                            CacheManagerUtil.getSavedLocation(
                                mContext!!
                            )?.area
                        )
                    ) {
                        requestCreateOrder(mContext!!, false, this@OpenOrderFragment, false)
                    } else {
                        promptBuildingsEmpty()
                    }
                } else {
                    CacheManagerUtil.saveLocation(mContext!!, null)
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)?.dismissProgressDialog()
            }
        })
        client.callApiRequest(
            mContext,
            RequestController.GETRequest(
                requireContext().getString(
                    R.string.api_location_list,
                    requireContext().getString(R.string.api_base_url)
                )
            )
        )
    }

    /**
     * Silent refresh path: no progress dialog, and failures are ignored. A matching area validates
     * the existing order again, passing true as the third argument. A mismatch resets the cart
     * through promptBuildingsEmpty.
     */
    private fun requestLocationListForRefresh() {
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {}
            override fun onSuccess(response: String?) {
                val buildingsList: MutableList<Location> = ArrayList()
                buildingsList.addAll(
                    Arrays.asList(
                        *Gson().fromJson(
                            response,
                            Array<Location>::class.java
                        )
                    )
                )
                if (!buildingsList.isEmpty()) {
                    val buildingNameList = ArrayList<String?>()
                    if (CacheManagerUtil.getSavedLocation(mContext!!) != null) {
                        for (i in buildingsList.indices) {
                            for (j in buildingsList[i].list!!.indices) {
                                buildingNameList.add(buildingsList[i].list?.get(j)?.area)
                            }
                        }
                    }
                    if (buildingNameList.contains(
                            CacheManagerUtil.getSavedLocation(
                                mContext!!
                            )?.area
                        )
                    ) {
                        requestValidateOrder(
                            mContext!!,
                            null, true,
                            false,
                            this@OpenOrderFragment,
                            null
                        )
                    } else {
                        promptBuildingsEmpty()
                    }
                } else {
                    CacheManagerUtil.saveLocation(mContext!!, null)
                }
            }

            override fun onFailure(response: String?) {}
        })
        client.callApiRequest(
            mContext,
            RequestController.GETRequest(
                requireContext().getString(
                    R.string.api_location_list,
                    requireContext().getString(R.string.api_base_url)
                )
            )
        )
    }

    /**
     * Login path, with the same location check. Any response re-enables processClick. A matching
     * area opens LoginActivity, and a mismatch resets the cart.
     */
    private fun requestLocationListForLogin() {
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity?)!!.showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                processClick = true
                val buildingsList: MutableList<Location> = ArrayList()
                buildingsList.addAll(
                    Arrays.asList(
                        *Gson().fromJson(
                            response,
                            Array<Location>::class.java
                        )
                    )
                )
                if (!buildingsList.isEmpty()) {
                    val buildingNameList = ArrayList<String?>()
                    if (CacheManagerUtil.getSavedLocation(mContext!!) != null) {
                        for (i in buildingsList.indices) {
                            for (j in buildingsList[i].list!!.indices) {
                                buildingNameList.add(buildingsList[i].list?.get(j)?.area)
                            }
                        }
                    }
                    if (buildingNameList.contains(
                            CacheManagerUtil.getSavedLocation(
                                mContext!!
                            )?.area
                        )
                    ) {
                        startLoginActivity()
                    } else {
                        promptBuildingsEmpty()
                    }
                } else {
                    CacheManagerUtil.saveLocation(mContext!!, null)
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)?.dismissProgressDialog()
            }
        })
        client.callApiRequest(
            mContext,
            RequestController.GETRequest(
                requireContext().getString(
                    R.string.api_location_list,
                    requireContext().getString(R.string.api_base_url)
                )
            )
        )
    }

    /**
     * Resets a cart whose location is no longer served. If plates remain, the cached order is
     * cleared and deleteOrder then runs against the cleared cache. Any open single-button dialog
     * is closed, the order is cleared again, and the user lands on a refreshed home tab.
     */
    private fun promptBuildingsEmpty() {
        if (CacheManagerUtil.getOrderCount(mContext!!) > 0) {
            CacheManagerUtil.clearOrderHistory(mContext!!)
            deleteOrder()
        }
        (mContext as BaseActivity?)!!.dismissSingleButtonDialog()
        CacheManagerUtil.clearOrderHistory(mContext!!)
        (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
        (mContext as DashboardActivity).refreshHomeFragmentListing()
    }
}
