/*
 * Shows one order's details: its items in an expandable list, fee totals in a footer, and a header
 * that shows either delivery progress or payment status with an action link. The order arrives as
 * JSON in the arguments; onCreateView parses it, finds the views, fills the list and then fetches
 * the live status, and each successful status response re-renders the header through
 * showDeliveryStatus. For status 1002 or 2000 a bottom button starts payment, either through an OB
 * payment request that yields a web view URL or through PaymentFragment, whose callbacks fetch the
 * status again. requestPaymentResultLoops polls the payment result up to three times while
 * animating a progress dialog. mOrderHistory, mBillId, loopCounter and isPolling are shared by all
 * these asynchronous callbacks.
 */
package com.braravia.zhapfan.views.fragment

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.DeliveryUtil
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.BillPlz
import com.braravia.zhapfan.viewmodels.model.ErrorResponse
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.model.OrderList
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.adapter.OrderExpandableLVAdapter
import com.google.gson.Gson

import java.util.Locale

/*
 * Order status codes used below:
 * 1001 pending, 1002 failed, 2000 unpaid, 2001 and above received by the restaurant.
 */
class OrderDetailsFragment : BaseFragment(), PaymentFragment.PaymentFragmentCallback {

    /**
     * Set in onAttach and cleared in onDetach; several asynchronous callbacks return early when it
     * is null, and most UI calls cast it to BaseActivity or DashboardActivity.
     */
    private var mContext: FragmentActivity? = null
    private var mView: View? = null
    /**
     * Parsed from the "order_obj" argument; its status field is overwritten in place by each order
     * status response, and every display method reads it.
     */
    private var mOrderHistory: OrderHistory? = null
    /**
     * The items as ordered by DishesUtil.sortOrderList; the adapter gets this same list.
     */
    private var mOrderList: List<OrderList>? = null
    private var mOrderHistoryItemAdapter: OrderExpandableLVAdapter? = null

    private var mOrderELV: ExpandableListView? = null
    private var mProceedToPayTv: TextView? = null

    private var mOrderDetailsLL: LinearLayout? = null
    private var mOrderDetailsOrderLL: LinearLayout? = null
    /**
     * The step, indicator, image and text views below all come from the header layout and are
     * handed together with the order to DeliveryUtil.switchDeliveryStatus.
     */
    private var mStep1View: View? = null
    private var mStep2View: View? = null
    private var mIndicator1View: View? = null
    private var mIndicator2View: View? = null
    private var mIndicator3View: View? = null

    private var mPickupLocationTV: TextView? = null
    private var mDeliveryTimeTV: TextView? = null
    private var mCookingIV: ImageView? = null
    private var mDeliveryIV: ImageView? = null

    /**
     * The status block is shown instead of the delivery progress block whenever the status is not
     * 2001, 2002 or 2003.
     */
    private var mStatusLl: LinearLayout? = null
    private var mCourierTv: TextView? = null
    private var mStatusValueTv: TextView? = null
    private var mStatusActionTv: TextView? = null

    private var mHeaderView: View? = null

    private var mFooterView: View? = null

    private var mDeliveryFeesTV: TextView? = null
    private var mProcessingFeesTV: TextView? = null
    private var mTotalTV: TextView? = null
    private var mSubTotalTV: TextView? = null
    private var mDiscountTV: TextView? = null

    private var mSubTotalLL: LinearLayout? = null
    private var mPromoLL: LinearLayout? = null
    private var mDiscountLL: LinearLayout? = null

    /**
     * Read from the "is_active" argument and true when there are no arguments; when false the pay
     * button stays hidden and the status shows as expired with no action.
     */
    private var mIsActive = true

    private var mLabelRL: RelativeLayout? = null
    /**
     * Resting translationY of the label, set to header height minus label height once the header
     * has been measured. Example: header 600 px and label 80 px give 520.
     */
    private var mTopPosition: Float = 0f

    /**
     * Holds only the latest status request, so onDetach can cancel just that one; payment requests
     * are not tracked here.
     */
    private var orderStatusRequest: ApiClient? = null
    /**
     * Empty until requestObPayment succeeds; used as the path value of the payment result poll.
     */
    private var mBillId: String = ""
    /**
     * Cached payment URL; once set, a retry reopens the web view without a new OB request.
     */
    private var mPaymentUrl: String = ""

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The order is parsed before setupToolBar because the toolbar title is its order_number.
        mView = inflater.inflate(R.layout.fragment_order_details, container, false)

        if (arguments != null) {
            val orderHistory = requireArguments().getString("order_obj")
            mOrderHistory = Gson().fromJson(orderHistory, OrderHistory::class.java)
            mIsActive = requireArguments().getBoolean("is_active")
        }

        // mContext is already set because onAttach runs before onCreateView; the back action hands
        // off to the activity.
        setupToolBar(mContext!!, mView!!, true, false, false, "", mOrderHistory?.order_number) { mContext?.onBackPressed() }

        // Must run first: showOrderHistoryList adds mHeaderView to the list, and
        // showDeliveryStatus writes to views found here.
        initializeComponent()
        showOrderHistoryList()
        // A silent status fetch (false means no popup); its response overwrites the status and
        // redraws the header.
        requestPurchasedOrderStatus(false)

        return mView
    }

    private fun initializeComponent() {

        /** Main Content */
        mHeaderView = (mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.header_order_details, null, false)

        // The label overlay lives in the fragment layout, not in the header, and is moved over the
        // header by translationY.
        mLabelRL = mView?.findViewById(R.id.relativeLayout_label)
        mOrderELV = mView?.findViewById(R.id.expandListView_order)

        /** Bottom btn */
        mProceedToPayTv = mView?.findViewById(R.id.textView_proceed_pay)

        /** Step Content */
        mOrderDetailsLL = mHeaderView?.findViewById(R.id.linearLayout_delivery_status)
        mOrderDetailsOrderLL = mHeaderView?.findViewById(R.id.linearLayout_delivery_order_no)
        mStep1View = mHeaderView?.findViewById(R.id.view_step_1)
        mStep2View = mHeaderView?.findViewById(R.id.view_step_2)
        mIndicator1View = mHeaderView?.findViewById(R.id.view_indicator_1)
        mIndicator2View = mHeaderView?.findViewById(R.id.view_indicator_2)
        mIndicator3View = mHeaderView?.findViewById(R.id.view_indicator_3)

        mPickupLocationTV = mHeaderView?.findViewById(R.id.textView_pickup_location)
        mDeliveryTimeTV = mHeaderView?.findViewById(R.id.textView_delivery_time)
        mCookingIV = mHeaderView?.findViewById(R.id.imageView_cooking)
        mDeliveryIV = mHeaderView?.findViewById(R.id.imageView_delivery)

        /** Order Status Content */
        mStatusLl = mHeaderView?.findViewById(R.id.linearLayout_order_status)
        mCourierTv = mHeaderView?.findViewById(R.id.textView_courier)
        mStatusValueTv = mHeaderView?.findViewById(R.id.textView_order_status)
        mStatusActionTv = mHeaderView?.findViewById(R.id.textView_order_status_action)

        mOrderDetailsOrderLL?.visibility = View.GONE
        mStatusLl?.visibility = View.GONE

        // INVISIBLE rather than GONE keeps the label laid out, so its height can be read in
        // showDeliveryStatus before it is shown.
        mLabelRL?.visibility = View.INVISIBLE

        // Status 1002 retries payment: the first tap requests an OB payment URL, later taps reuse
        // the cached one. Status 2000 opens PaymentFragment. Any other status does nothing, and
        // showDeliveryStatus hides the button then.
        mProceedToPayTv?.setOnClickListener {
            if (mOrderHistory != null) {
                if (mOrderHistory?.status == 1002) {
                    if (StringUtil.isNullOrEmpty(mPaymentUrl)) {
                        requestObPayment()
                    } else {
                        openOrderNewFragmentPage(PaymentWebViewFragment.newInstance(mPaymentUrl))
                    }
                } else if (mOrderHistory?.status == 2000) {
                    // Passing this fragment as the callback means PaymentFragment reports back
                    // through showSuccessPage and updateOrderCount below, both of which fetch the
                    // status again.
                    openOrderNewFragmentPage(PaymentFragment.newInstance(this, mOrderHistory, false))
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be a FragmentActivity or this cast throws; later code narrows it further
        // to BaseActivity and DashboardActivity.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()

        mContext = null

        // Only the latest order status request is cancelled; payment and poll requests keep their
        // own callbacks, several of which check mContext for null.
        orderStatusRequest?.cancelRequest()
    }

    /**
     * Binds the item list, the footer totals and the header, then ends by rendering the status
     * through showDeliveryStatus.
     */
    private fun showOrderHistoryList() {
        mOrderList = DishesUtil.sortOrderList(mOrderHistory!!)
        mOrderHistoryItemAdapter = OrderExpandableLVAdapter(mContext!!, mOrderList!!, false, null)
        mOrderELV?.setAdapter(mOrderHistoryItemAdapter)
        mOrderHistoryItemAdapter?.notifyDataSetChanged()

        // The footer is added and bound once per list, so a view made again gets its own. The
        // header, however, is added on every call.
        if (mOrderELV?.footerViewsCount == 0) {

            mFooterView = (mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.footer_order_view, null, false)

            mOrderELV?.addFooterView(mFooterView)

            mDeliveryFeesTV = mFooterView?.findViewById(R.id.textView_delivery_fee)
            mProcessingFeesTV = mFooterView?.findViewById(R.id.textView_processing_fee)
            mTotalTV = mFooterView?.findViewById(R.id.textView_order_total)
            mSubTotalTV = mFooterView?.findViewById(R.id.textView_sub_total)
            mDiscountTV = mFooterView?.findViewById(R.id.textView_discount)

            mSubTotalLL = mFooterView?.findViewById(R.id.linearLayout_subtotal)
            mDiscountLL = mFooterView?.findViewById(R.id.linearLayout_discount)
            mPromoLL = mFooterView?.findViewById(R.id.linearLayout_promo)
        }

        mOrderELV?.addHeaderView(mHeaderView)

        mOrderELV?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                var firstVisiblePosition = mOrderELV?.firstVisiblePosition
                val firstChild = mOrderELV?.getChildAt(0)
                var scrollY = 0
                if (firstChild != null) {
                    // The offset is measured within the first visible child only, so it means
                    // header scroll distance only while position 0 is first, which the check below
                    // requires.
                    scrollY = -(firstChild.top - mOrderELV!!.paddingTop)
                }
                // Keep the label pinned below the header while the header is scrolled into view
                val diff = mTopPosition - scrollY
                // Example: padding 0 and child top -120 give scrollY 120; with mTopPosition 520,
                // diff is 400 and the label moves up with the header. Once diff reaches 0 or the
                // header leaves, the label rests at 0, the top of the list.
                if (firstVisiblePosition == 0 && diff > 0) {
                    mLabelRL?.translationY = diff
                } else {
                    mLabelRL?.translationY = 0f
                }
            }
        })

        // Delivery, processing and total come straight from the order; the subtotal is computed
        // from the order by DishesUtil instead of being read.
        mDeliveryFeesTV?.text = mOrderHistory?.let { StringUtil.returnPrice(it.delivery_fee) }
        mProcessingFeesTV?.text = mOrderHistory?.let { StringUtil.returnPrice(it.processing_fee) }
        mTotalTV?.text = mOrderHistory?.let { StringUtil.returnPrice(it.order_total_amount) }
        mSubTotalTV?.text = StringUtil.returnPrice(DishesUtil.calculateSubTotal(mContext!!, mOrderHistory!!))

        // The promo row is always hidden on this page.
        mPromoLL?.visibility = View.GONE

        // The discount row shows only for a positive order_discount; zero hides it.
        if (mOrderHistory?.order_discount!! > 0) {
            mDiscountLL?.visibility = View.VISIBLE
            mDiscountTV?.text = StringUtil.returnPrice(mOrderHistory?.order_discount!!)
        } else {
            mDiscountLL?.visibility = View.GONE
        }

        showDeliveryStatus()
    }

    /**
     * Called on first render and after every status response, so everything here must be safe to
     * repeat.
     */
    private fun showDeliveryStatus() {
        // The pay button shows only for an active order in status 1002 or 2000; 1002 labels it as
        // a retry.
        if (mOrderHistory != null && (mOrderHistory?.status == 1002 || mOrderHistory?.status == 2000) && mIsActive) {
            mProceedToPayTv?.visibility = View.VISIBLE
            mProceedToPayTv?.text = if (mOrderHistory != null && mOrderHistory?.status == 1002) "Retry Payment" else "Proceed To Pay"
        } else {
            mProceedToPayTv?.visibility = View.GONE
        }

        // Any status outside 2001 to 2003 shows the status block. Example: 2004 does so and falls
        // to the failed text in showOrderStatusState.
        if (!(mOrderHistory?.status == 2001 || mOrderHistory?.status == 2002 || mOrderHistory?.status == 2003)) {
            mOrderDetailsLL?.visibility = View.GONE
            mStatusLl?.visibility = View.VISIBLE

            showOrderStatusState()
        } else {
            mOrderDetailsLL?.visibility = View.VISIBLE
            mStatusLl?.visibility = View.GONE
        }

        // Runs one second later, by which time the header and label have heights to read; it also
        // closes the progress dialog that the status request's onLoading opened. Each call
        // re-applies the delivery state and resets the label position.
        Handler().postDelayed({
            DeliveryUtil.switchDeliveryStatus(mContext, mIndicator1View!!, mIndicator2View!!, mIndicator3View!!, mDeliveryIV!!, mCookingIV!!, mStep1View!!, mStep2View!!, null, null, mDeliveryTimeTV!!, mPickupLocationTV!!, mCourierTv, mOrderHistory!!)
            mLabelRL?.visibility = View.VISIBLE

            // Example: header 600 px and label 80 px put the label 520 px down, at the header's
            // bottom edge while the list is unscrolled.
            mLabelRL?.translationY = (mHeaderView?.height!! - mLabelRL?.height!!).toFloat()
            mTopPosition = mLabelRL?.translationY!!

            // Any exception from the cast or the dismissal is ignored so the rest of the page
            // keeps working.
            try {
                (mContext as BaseActivity).dismissProgressDialog()
            } catch (e: Exception) {
            }
        }, 1000)
    }

    /**
     * Active orders get a status text and a clickable action: 2000 is unpaid with delete, 1001
     * pending with refresh, and 1002 or any other code failed with delete. Inactive orders show
     * expired with no action.
     */
    private fun showOrderStatusState() {
        val status: String
        val action: String

        if (mIsActive) {
            when (mOrderHistory?.status) {
                2000 -> {
                    status = getString(R.string.order_history_status_unpaid)
                    action = getString(R.string.order_history_action_delete)
                }
                1001 -> {
                    status = getString(R.string.order_history_status_pending)
                    action = getString(R.string.order_history_action_refresh)
                }
                1002 -> {
                    status = getString(R.string.order_history_status_failed)
                    action = getString(R.string.order_history_action_delete)
                }
                else -> {
                    status = getString(R.string.order_history_status_failed)
                    action = getString(R.string.order_history_action_delete)
                }
            }

            // The span covers the length of the action before it is uppercased, so it spans the
            // whole uppercased text.
            val upperCaseString = action.toUpperCase(Locale.getDefault())
            val spanString = SpannableString(upperCaseString)

            spanString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The status is read again at tap time, so a refresh that changed it since
                    // rendering picks the new branch.
                    when (mOrderHistory?.status) {
                        1001 -> {
                            // A pending order is refreshed with a popup that explains the new
                            // result.
                            requestPurchasedOrderStatus(true)
                        }
                        1002, 2000 -> {
                            // Only the wording differs for an unpaid order; both branches show the
                            // same delete dialog.
                            val description = if (mOrderHistory != null && mOrderHistory?.status == 2000) "Your unpaid order will be removed." else "Your order will be removed."

                            (mContext as BaseActivity).promptDeleteAllDialog(
                                    mContext,
                                    "DELETE ORDER?",
                                    View.OnClickListener {
                                        (mContext as BaseActivity).dismissDoubleButtonDialog()

                                        // After deletion this page is popped and the dashboard
                                        // reloads its order history.
                                        requestDeleteOrder(mContext!!, mOrderHistory, object : DeleteOrderListener {
                                            override fun orderDeleted() {
                                                mContext?.onBackPressed()
                                                (mContext as DashboardActivity).refreshOrderHistory()
                                            }
                                        })
                                    },
                                    View.OnClickListener {
                                        (mContext as BaseActivity).dismissDoubleButtonDialog()
                                    },
                                    "Delete",
                                    "Cancel",
                                    description
                            )
                        }
                        else -> {
                            val description = if (mOrderHistory!!.status == 2000) "Your unpaid order will be removed." else "Your order will be removed."

                            (mContext as BaseActivity).promptDeleteAllDialog(
                                    mContext,
                                    "DELETE ORDER?",
                                    View.OnClickListener {
                                        (mContext as BaseActivity).dismissDoubleButtonDialog()

                                        requestDeleteOrder(mContext!!, mOrderHistory, object : DeleteOrderListener {
                                            override fun orderDeleted() {
                                                mContext?.onBackPressed()
                                                (mContext as DashboardActivity).refreshOrderHistory()
                                            }
                                        })
                                    },
                                    View.OnClickListener {
                                        (mContext as BaseActivity).dismissDoubleButtonDialog()
                                    },
                                    "Delete",
                                    "Cancel",
                                    description
                            )
                        }
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Forces an underline on top of the default link style.
                    ds.isUnderlineText = true
                }
            }, 0, action.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            mStatusActionTv?.text = spanString
            // Without LinkMovementMethod the TextView passes no taps to the ClickableSpan.
            mStatusActionTv?.movementMethod = LinkMovementMethod.getInstance()
        } else {
            status = getString(R.string.order_history_status_expired)

            // INVISIBLE keeps the action's space so the row layout does not shift.
            mStatusActionTv?.visibility = View.INVISIBLE
        }

        mStatusValueTv?.text = status
    }

    /**
     * Request current order status
     */
    fun requestPurchasedOrderStatus(shouldShowPopup: Boolean) {
        val request = ApiClient(object : ApiClient.onResponseListener {
            // This progress dialog is closed by showDeliveryStatus's delayed step on success or by
            // onFailure.
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                val responseObj = Gson().fromJson(response, Response::class.java)

                // The response must carry a status; a null status throws at this assertion.
                mOrderHistory?.status = responseObj.status!!
                showDeliveryStatus()

                if (shouldShowPopup) {
                    val title: String
                    val content: String

                    // 1001 and 1002 get their own dialogs, any code of 2001 or more reports
                    // success, and anything else, such as 2000, leaves both strings empty so no
                    // dialog shows.
                    when {
                        mOrderHistory?.status == 1001 -> {
                            title = "Payment Pending"
                            content = "Transaction is still being processed by the bank. Please try to check status again in a moment."
                        }
                        mOrderHistory?.status == 1002 -> {
                            title = "Payment Failed"
                            content = "Transaction with bank has failed. Please retry payment again or cancel the order."
                        }
                        mOrderHistory?.status!! >= 2001 -> {
                            title = "Payment Success"
                            content = "Transaction is finally completed! Your order has been received by the restaurant."
                        }
                        else -> {
                            title = ""
                            content = ""
                        }
                    }

                    if (!StringUtil.isNullOrEmpty(title) && !StringUtil.isNullOrEmpty(content)) {
                        (mContext as BaseActivity).promptSingleButtonDialog(
                                mContext,
                                title,
                                content,
                                View.OnClickListener {
                                    (mContext as BaseActivity).dismissSingleButtonDialog()
                                },
                                getString(R.string.OK)
                        )
                    }
                }
            }

            // On failure the stored status stays as it was; only the progress dialog is closed.
            override fun onFailure(response: String?) {
                if (mContext == null) {
                    return
                }

                (mContext as BaseActivity).dismissProgressDialog()
            }
        })

        // A newer call replaces this reference, so onDetach can cancel only the latest request.
        orderStatusRequest = request
        // The URL is the api_order_status format filled with the base URL and the order_id.
        request.callApiRequest(
                mContext,
                RequestController.GETRequest(requireContext().getString(R.string.api_order_status, requireContext().getString(R.string.api_base_url), mOrderHistory?.order_id))
        )
    }

    /**
     * Request to OB for payment
     */

    private fun requestObPayment() {
        // POSTs the order id with a token; on success the returned URL and bill id are stored and
        // the payment web view opens.
        val request = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                if (mContext == null) {
                    return
                }

                (mContext as BaseActivity).dismissProgressDialog()

                val responseObj = Gson().fromJson(response, BillPlz::class.java)
                // A null or empty body parses to null, in which case nothing is stored and no page
                // opens.
                responseObj?.let {
                    // Caching the URL lets later retries skip this request; the bill id is what
                    // the payment result poll asks about.
                    mPaymentUrl = responseObj.billplz_url
                    mBillId = responseObj.billplz_bill_id

                    openOrderNewFragmentPage(
                        PaymentWebViewFragment.newInstance(
                            mPaymentUrl
                        )
                    )
                }
            }

            override fun onFailure(response: String?) {
                if (mContext == null) {
                    return
                }

                (mContext as BaseActivity).dismissProgressDialog()

                // A readable error shows its message, and OK sends the user to the home tab and
                // refreshes it; any exception while parsing or showing it falls back to a generic
                // error dialog.
                try {
                    val error = Gson().fromJson(response, ErrorResponse::class.java)

                    (mContext as BaseActivity).promptSingleButtonDialog(
                        mContext,
                        getString(R.string.dialog_uh_oh),
                        error.message,
                        View.OnClickListener {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                            (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
                            (mContext as DashboardActivity).refreshHomeFragment()
                        },
                        getString(R.string.OK)
                    )
                } catch (e: Exception) {
                    (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.error), getString(R.string.error_desc),
                        View.OnClickListener { (mContext as BaseActivity).dismissSingleButtonDialog() }, getString(R.string.OK))
                }
            }
        })

        // The body is a fresh OrderHistory carrying only order_id, so every other field keeps its
        // default.
        val orderHistory = OrderHistory()
        orderHistory.order_id = mOrderHistory?.order_id

        request.callApiRequest(
            mContext,
            RequestController.POSTRequestWithToken(
                mContext!!,
                requireContext().getString(
                    R.string.api_order_payment_ob,
                    requireContext().getString(R.string.api_base_url)
                ),
                orderHistory
            )
        )
    }

    /**
     * Dialog, bar and animator that show progress while payment results are polled.
     */
    private var progressBarDialog: ProgressDialog? = null
    private var mProgressStatusTV: TextView? = null
    private var progressBar: ProgressBar? = null
    private var valueAnimator: ValueAnimator? = null

    /**
     * loopCounter counts failed poll attempts; one polling sequence makes at most three requests,
     * counted 0, 1 and 2.
     */
    private var isPolling = false
    private var loopCounter = 0

    /**
     * Replaces any dialog still showing with a new non-cancelable one built from
     * content_progress_bar; the bar and status text are then found inside it.
     */
    private fun showProgressBarDialog() {
        if (progressBarDialog != null && progressBarDialog!!.isShowing) {
            progressBarDialog?.dismiss()
        }

        progressBarDialog = ProgressDialog.show(mContext, "", "", true)
        progressBarDialog?.setContentView(R.layout.content_progress_bar)
        progressBar = progressBarDialog?.findViewById(R.id.progress_bar)
        mProgressStatusTV = progressBarDialog?.findViewById(R.id.textView_progress_status)

        progressBarDialog?.setCancelable(false)
        progressBarDialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * Safe to call when no dialog was ever shown.
     */
    fun dismissProgressBar() {
        if (progressBarDialog != null && progressBarDialog!!.isShowing) {
            progressBarDialog?.dismiss()
        }
    }

    /**
     * Entry point for polling. Trace: loopCounter 0 shows the dialog and animates 0 to PROGRESS_1;
     * after a failure, 1 animates PROGRESS_1 to PROGRESS_2; after another, 2 animates PROGRESS_2
     * to 100. If the bar is still animating and sits between those stops, no new animation starts
     * but the request is still sent.
     */
    fun requestPaymentResultLoops(requestDelay: Int) {
        isPolling = true

        // Stops the loop after three failed attempts.
        if (loopCounter < 3) {
            requestPaymentResult(requestDelay)

            if (progressBarDialog != null && progressBarDialog!!.isShowing) {
                if (progressBar?.progress == ConstantData.PROGRESS_1) {
                    updateProgressBar(ConstantData.PROGRESS_1, ConstantData.PROGRESS_2, requestDelay)
                } else if (progressBar?.progress == ConstantData.PROGRESS_2) {
                    updateProgressBar(ConstantData.PROGRESS_2, 100, requestDelay)
                }
            } else {
                showProgressBarDialog()
                updateProgressBar(0, ConstantData.PROGRESS_1, requestDelay)
            }
        }
    }

    /**
     * Request payment result
     */
    private fun requestPaymentResult(requestDelay: Int) {
        // Outside polling the generic progress dialog is shown instead. On the third attempt,
        // loopCounter 2, isPolling is cleared so this request's failure ends the loop rather than
        // retrying.
        if (!isPolling) {
            (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
        } else {
            if (loopCounter == 2) {
                isPolling = false
            }
        }

        val request = ApiClient(object : ApiClient.onResponseListener {
            // Nothing is shown here because the progress bar dialog already covers loading.
            override fun onLoading() {
            }

            // Any successful response counts as done without being parsed; the real outcome comes
            // from the status request with popup that runs after the bar finishes.
            override fun onSuccess(response: String?) {
                if (progressBar != null) {
                    // The bar runs from its current value to 100 in 500 ms, and the listener below
                    // is attached to that new animator.
                    updateProgressBar(
                        progressBar?.progress!!,
                        100,
                        500
                    )
                }

                valueAnimator?.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The two second wait lets the bar sit at 100 before the dialogs close and
                        // the order status is fetched again with a popup. Nothing runs once the
                        // page has gone.
                        Handler().postDelayed({
                            if (mContext == null || !isAdded) return@postDelayed
                            (mContext as BaseActivity).dismissProgressDialog()
                            (mContext as DashboardActivity).refreshOrderHistory()
                            // Resetting both lets a later polling sequence start again from its
                            // first attempt.
                            loopCounter = 0
                            isPolling = false
                            dismissProgressBar()
                            requestPurchasedOrderStatus(true)
                        }, 2000)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
            }

            override fun onFailure(response: String?) {
                // Outside polling, or on the third attempt, state is reset and the order status is
                // fetched with a popup; otherwise the attempt is counted and the loop runs again
                // with the same delay.
                if (!isPolling) {
                    (mContext as BaseActivity).dismissProgressDialog()
                    loopCounter = 0
                    dismissProgressBar()
                    requestPurchasedOrderStatus(true)
                } else {
                    loopCounter += 1
                    requestPaymentResultLoops(requestDelay)
                }
            }
        })

        // The request is only scheduled while the fragment is attached, and only sent if it still
        // is after the delay.
        if (mContext != null && isAdded) {
            Handler().postDelayed({
                if (mContext == null || !isAdded) return@postDelayed
                request.callApiRequest(
                    mContext,
                    RequestController.GETRequest(getString(R.string.api_order_payment_status, requireContext().getString(R.string.api_base_url), mBillId))
                )
            }, requestDelay.toLong())
        }
    }

    /**
     * Each call replaces valueAnimator, so a listener added right after a call attaches to this
     * animation.
     */
    private fun updateProgressBar(start: Int, end: Int, duration: Int) {
        valueAnimator = ValueAnimator.ofInt(start, end)
        valueAnimator?.duration = duration.toLong()
        valueAnimator?.addUpdateListener {
            // The label is chosen from the bar's value before this frame's value is applied, and
            // only changes at exactly 0, 20, 30, PROGRESS_1 or PROGRESS_2; other values keep the
            // last text. Example: the first frame of 0 to PROGRESS_1 sees 0 and shows Contacting
            // Bank.
            when (progressBar?.progress) {
                0 -> {
                    mProgressStatusTV?.text = "Contacting Bank"
                }
                20 -> {
                    mProgressStatusTV?.text = "Establishing Connection"
                }
                30 -> {
                    mProgressStatusTV?.text = "Verifying Payment"
                }
                ConstantData.PROGRESS_1 -> {
                    mProgressStatusTV?.text = "Authenticating"
                }
                ConstantData.PROGRESS_2 -> {
                    mProgressStatusTV?.text = "Finalizing"
                }
            }

            val progress = it.animatedValue as Int
            progressBar?.progress = progress
        }
        valueAnimator?.start()
    }

    /**
     * Both flags are ignored; any success report from PaymentFragment triggers a status fetch with
     * a popup.
     */
    override fun showSuccessPage(shouldShowLowCredit: Boolean, isGoingToNextTab: Boolean) {
        requestPurchasedOrderStatus(true)
    }

    /**
     * A silent refresh that updates the header without a dialog.
     */
    override fun updateOrderCount() {
        requestPurchasedOrderStatus(false)
    }

    companion object {

        @JvmStatic
        fun newInstance(orderHistory: OrderHistory, isActive: Boolean): Fragment {
            // The order travels as JSON in the arguments and is parsed back in onCreateView under
            // the same "order_obj" key.
            val orderHistoryData = Gson().toJson(orderHistory)
            val args = Bundle()
            args.putString("order_obj", orderHistoryData)
            args.putBoolean("is_active", isActive)

            val fragment = OrderDetailsFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
