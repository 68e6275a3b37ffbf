/*
 * Runs the payment step for one order: it fills in the order's delivery location, item text and
 * price, builds a two-row list of payment methods (credits and online banking), starts an
 * eight-minute countdown and, on view creation, sends an order confirm request. Place order
 * branches on the method kept in SingletonUtil: credits go through a confirm dialog, a credit
 * payment POST and a balance GET, while online banking POSTs for a bill and opens
 * PaymentWebViewFragment with its URL. The refresh button and the status link start a delayed
 * status poll, at most three polls per series, behind an animated progress dialog. After a credit
 * payment and after a successful poll, the order is stored as purchased in CacheManagerUtil, the
 * cached order is cleared, the pending notification alarm is cancelled and the callback shows the
 * success page. mContext is set in onAttach before onCreateView uses it and is cleared in
 * onDetach, which the delayed work checks before touching the page.
 */
package com.braravia.zhapfan.views.fragment

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.DateTimeUtil
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.helpers.util.NotificationPublisherUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.helpers.widget.ExpandableHeightListView
import com.braravia.zhapfan.viewmodels.model.BillPlz
import com.braravia.zhapfan.viewmodels.model.ErrorResponse
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.model.PaymentMethod
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.adapter.PaymentLVAdapter
import com.facebook.FacebookSdk
import com.google.gson.Gson

import java.util.Locale

/**
 * Implements View.OnClickListener so a single onClick serves the place-order button, the refresh
 * button and the check-payment-status link; the fragment's own fields carry the order, timer and
 * poll state between the asynchronous callbacks.
 */
class PaymentFragment : BaseFragment(), View.OnClickListener {

    /**
     * Root view inflated in onCreateView; every view lookup, including the one in the delayed
     * setupPaymentList, goes through it.
     */
    private var mView: View? = null
    /**
     * Host activity, stored in onAttach and set to null in onDetach. The code casts it to
     * BaseActivity for dialogs and to DashboardActivity for navigation, so each cast throws if the
     * host is not that type; delayed work checks it for null before running.
     */
    var mContext: FragmentActivity? = null

    private var mOrderItemTV: TextView? = null
    /**
     * Place-order button: made invisible when the page is set up, shown once any payment row is
     * clicked, and hidden through ViewUtil.hideButton when the countdown ends.
     */
    var mPlaceOrderTV: TextView? = null
    private var mRefreshPaymentStatusTV: TextView?= null

    private var mLocationTV: TextView? = null
    private var mPriceTV: TextView? = null
    private var mCheckPaymentStatusTV: TextView? = null
    private var mOrderItemLl: LinearLayout? = null

    private var mCountdownTimerTV: TextView? = null
    private var mCountdownIV: ImageView? = null
    /**
     * Seconds left on the countdown, updated on each tick and handed to
     * PaymentWebViewFragment.newInstance whenever the web view page is opened.
     */
    private var mRemainingSeconds: Int = 0
    private var mCountDownTimerLL: RelativeLayout? = null
    /**
     * Started by setCountDownTimer; the toolbar back path and the poll success path cancel it.
     */
    var mCountDownTimer: CountDownTimer? = null

    /**
     * Order being paid, set through newInstance. Its order_id goes into the confirm, credit and
     * online-banking requests; requestConfirmPayment dereferences it with !!, so onCreateView
     * needs it non-null.
     */
    var currentOrderHistory: OrderHistory? = null
    var callback: PaymentFragmentCallback? = null

    /**
     * Both start as empty strings and are filled from the bill returned by requestObPayment. A
     * non-empty mPaymentUrl makes place order reopen the same URL instead of requesting a new
     * bill; mBillId is formatted into the payment status URL.
     */
    private var mBillId : String? = ""
    private var mPaymentUrl: String? = ""

    private var progressBar: ProgressBar?= null
    /**
     * Dialog that hosts the poll progress bar; progressBar and mProgressStatusTV are taken from
     * its custom layout in showProgressBarDialog, and requestPaymentResultLoops checks whether it
     * is showing to choose the next bar segment.
     */
    private var progressBarDialog: ProgressDialog?= null
    private var mProgressStatusTV: TextView?= null
    /**
     * Latest animator created by updateProgressBar. The poll success path starts a fresh animation
     * to 100 and then attaches its end listener to this field, so the cached order is cleared only
     * when that animation ends.
     */
    var valueAnimator : ValueAnimator? = null
    /**
     * Set by requestPaymentResultLoops, and reset to false after a success, after the final
     * failure, and by requestPaymentResult before the last poll.
     */
    var isPolling : Boolean = false
    /**
     * Failed polls in the current series; incremented in onFailure before each retry and reset to
     * 0 when the series ends either way.
     */
    var loopCounter : Int = 0
    companion object {
        /**
         * Sets the callback, order and origin flag on a new instance before it is shown;
         * onCreateView reads the order at once, so these must be in place before the view is
         * created.
         */
        fun newInstance(callback: PaymentFragmentCallback?, currentOrderHistory: OrderHistory?, isFromCurrentOrder: Boolean): Fragment {
            val paymentFragment = PaymentFragment()
            paymentFragment.callback = callback
            paymentFragment.currentOrderHistory = currentOrderHistory
            paymentFragment.isFromCurrentOrder = isFromCurrentOrder
            return paymentFragment
        }
    }
    /**
     * True when the page was opened from the current order. A finished payment then leaves through
     * the one-argument onBackPressed directly, and clearOrderBeforeBack also clears the cached
     * order history.
     */
    var isFromCurrentOrder = false

    /**
     * Order matters here: the toolbar and receiver use mContext from onAttach, initializeComponent
     * must find the views before setupPaymentPage writes to them, and the confirm request goes out
     * last.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_payment, container, false)

        // Back button handler on the toolbar. When the menu has timed out, leaving discards the
        // whole order, so the user confirms first in a two-button dialog; otherwise it just
        // navigates back.
        setupToolBar(mContext!!, mView!!, true, true, false, "", "Payment", View.OnClickListener {
            if (SingletonUtil.getInstance()?.isMenuTimeOut == true) {
                sendEvent(
                        requireContext().getString(R.string.ga_category_payment),
                        requireContext().getString(R.string.ga_event_timer_expired_dialog),
                        requireContext()
                )
                (mContext as BaseActivity).promptDoubleButtonDialog(mContext,
                        "NEW MENU AVAILABLE",
                        View.OnClickListener {
                            sendEvent(
                                    requireContext().getString(R.string.ga_category_payment),
                                    requireContext().getString(R.string.ga_event_confirm_clear_dish),
                                    requireContext()
                            )
                            // Proceed clears every order and resets the timeout flag, then
                            // navigates back through clearOrderBeforeBack.
                            clearAllOrder(mContext!!)
                            SingletonUtil.getInstance()?.isMenuTimeOut = false
                            onBackPressed()
                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                        },
                        View.OnClickListener {
                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                        }, getString(R.string.dialog_proceed_option_1), getString(R.string.go_back),
                        null, "If you proceed, all plates in your current order will be removed!", false,
                        false,
                        SingletonUtil.getInstance()?.dishesList?.let { SingletonUtil.getInstance()?.dishesList?.size }
                                ?: 0,
                        null)
            } else {
                // Cancelling stops further ticks and the onFinish dialog for a page that has been
                // left.
                onBackPressed()
                mCountDownTimer?.cancel()
            }
        })

        // Registered on each view creation and unregistered when the view is destroyed.
        LocalBroadcastManager.getInstance(mContext!!).registerReceiver(
            updatePaymentListReceiver, IntentFilter("payment_list_receiver_tag")
        )

        // If setupPaymentPage ran first, its ?. writes would do nothing and its paintFlags!! would
        // throw on the still-null status link.
        initializeComponent()
        setupPaymentPage()
        // Sends the confirm request with "true"; with that value, both outcomes only dismiss the
        // progress dialog.
        requestConfirmPayment("true")
        return mView
    }

    /**
     * Rebuilds the payment list whenever a payment_list_receiver_tag broadcast arrives, so a
     * balance change announced elsewhere shows in the credit row.
     */
    private val updatePaymentListReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setupPaymentList()
        }
    }

    /**
     * Fills the order summary once per view. The place-order button starts invisible so nothing
     * can be placed before a method is chosen.
     */
    private fun setupPaymentPage() {
        mPlaceOrderTV?.visibility = View.INVISIBLE
        setupPaymentList()

        val currentOrderHistory = this.currentOrderHistory
        val location = CacheManagerUtil.getSavedLocation(mContext!!)
        val locationName : LocationName? =  currentOrderHistory?.building
        // Uses the order's own unit when it has one, else the saved location's unit; e.g. unit
        // "A-1" in a building named "B" gives "A-1, B".
        val deliveryLocation = if(StringUtil.isNullOrEmpty(currentOrderHistory?.unit_no)) "${location?.unit_no}, ${locationName?.name}" else "${currentOrderHistory?.unit_no}, ${locationName?.name}"
        mCheckPaymentStatusTV?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorZhapfanBlue))
        mCheckPaymentStatusTV?.text = Html.fromHtml(requireContext().getString(R.string.check_payment_status))
        // ORs the underline flag onto the existing paint flags so the other flags are kept.
        mCheckPaymentStatusTV?.paintFlags = mCheckPaymentStatusTV?.paintFlags!! or Paint.UNDERLINE_TEXT_FLAG
        // This view is handled by onClick's fallback branch, so tapping it starts a status poll.
        mCheckPaymentStatusTV?.setOnClickListener (this)
        mLocationTV?.text = deliveryLocation
        mOrderItemTV?.text = currentOrderHistory?.plateSpecialNumberText
        mPriceTV?.text = currentOrderHistory?.let { StringUtil.returnPrice(it.order_total_amount) }
        mOrderItemLl?.background = ContextCompat.getDrawable(requireContext(), R.drawable.grey_border_grey_square)

        // 480 seconds is an eight-minute payment window.
        setCountDownTimer(480)
    }

    fun setupPaymentList(){
        // Delayed 700 ms and posted on the main looper. The list is rebuilt from the current
        // singleton balance each time: on resume and on each payment_list_receiver_tag broadcast.
        // Any previous selection highlight is lost. Nothing is built once the page has gone.
        Handler(Looper.getMainLooper()).postDelayed({
            if (mContext == null || !isAdded) return@postDelayed
            val currentOrderHistory = this.currentOrderHistory
            val balance = SingletonUtil.getInstance()?.userBalanceAmount
            // Rounds the credit total to a whole-number string; e.g. 12.4 becomes "12" and 12.5
            // becomes "13" under Java's half-up formatting.
            val totalPrice = String.format(Locale("en"), "%.0f", currentOrderHistory?.order_total_credit)
            var paymentListView = mView?.findViewById<ExpandableHeightListView>(R.id.listView_payment_method)

            val paymentMethodList = ArrayList<PaymentMethod>()
            val paymentCreditMethod = PaymentMethod()
            // No balance, or a balance of exactly "0", shows the row as unselectable with a prompt
            // to get credits.
            if(balance.isNullOrEmpty() || balance == "0"){
                paymentCreditMethod.isAllowedSelection = false
                paymentCreditMethod.title = getString(R.string.credits)
                paymentCreditMethod.subtitle = getString(R.string.save_up_credits)
                paymentCreditMethod.rightSideTitle = getString(R.string.get_now)
            }else{
                paymentCreditMethod.title = getString(R.string.pay_with_credits, totalPrice)
                paymentCreditMethod.desc = getString(R.string.balance_amount, balance)
                // Compares whole credits: balance "15" against total "12" makes the row
                // selectable, while balance "10" keeps it unselectable, adds the get-more label
                // and marks credits insufficient.
                if(balance?.toInt()!! >= totalPrice.toInt()){
                    paymentCreditMethod.isAllowedSelection = true
                }else{
                    paymentCreditMethod.isAllowedSelection = false
                    paymentCreditMethod.rightSideTitle = getString(R.string.get_more)
                    paymentCreditMethod.isCreditsSufficient = false
                }
            }
            paymentCreditMethod.imageId = R.mipmap.img_icon_credits
            // The type strings "credit" and "online_banking" are what onClick matches to choose
            // the payment path.
            paymentCreditMethod.paymentMethodType = "credit"
            paymentMethodList.add(paymentCreditMethod)

            val paymentObMethod = PaymentMethod()
            paymentObMethod.title = getString(R.string.online_banking)
            paymentObMethod.imageId = R.mipmap.img_icon_onlinebank
            paymentObMethod.paymentMethodType = "online_banking"
            paymentMethodList.add(paymentObMethod)

            val adapter = PaymentLVAdapter(mContext!!, paymentMethodList)

            adapter.setPaymentItemClickedListener(object : PaymentLVAdapter.PaymentItemClickedListener {
                override fun onItemClicked(index: Int) {
                    mPlaceOrderTV?.visibility = View.VISIBLE

                    // One row ends up selected: the clicked index is flagged and stored as the
                    // singleton's selectedPaymentMethod, which onClick reads, and every other row
                    // is cleared before the adapter redraws.
                    for (i in paymentMethodList.indices){
                        val payment = paymentMethodList[i]
                        if (i == index){
                            payment?.isSelected = true
                            SingletonUtil.getInstance()?.selectedPaymentMethod = payment
                        } else {
                            payment?.isSelected = false
                        }
                    }
                    adapter.refreshData(paymentMethodList)
                }

                // Sets isFromPaymentToCredit before the dashboard opens the credit page.
                override fun onGoToCreditPageClicked() {
                    SingletonUtil.getInstance()?.isFromPaymentToCredit = true
                    (mContext as DashboardActivity).openUserCredit()
                }
            })

            paymentListView?.adapter = adapter
            paymentListView?.setExpanded(true)
        }, 700)
    }

    /**
     * Shows the countdown row, starts the blinking icon animation and runs a CountDownTimer for
     * the given seconds.
     */
    private fun setCountDownTimer(second: Int){
        mCountDownTimerLL?.visibility = View.VISIBLE
        mCountdownIV?.startAnimation(ViewUtil.preOrderBlinkAnimation())

        // Converts seconds to milliseconds and ticks every 1000 ms; 480 becomes 480000 ms.
        mCountDownTimer = object : CountDownTimer((second * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds are truncated; e.g. 479600 ms left gives 479.
                val remainingSecond = (millisUntilFinished / 1000).toInt()
                mRemainingSeconds = remainingSecond

                mCountdownTimerTV?.visibility = View.VISIBLE
                mCountdownTimerTV?.text = DateTimeUtil.countDownTimerFormat(remainingSecond)
                // The icon drawable is picked by DishesUtil from the remaining seconds and
                // refreshed on every tick.
                mCountdownIV?.setImageDrawable(DishesUtil.countdownTimerColor(mContext, remainingSecond))
            }

            // Runs only while the fragment is added, since it needs the context for strings and
            // dialogs.
            override fun onFinish() {
                if(isAdded){
                    mCountdownTimerTV?.text =
                            requireContext().getString(R.string.countdown_timer_finish)
                    ViewUtil.hideButton(mContext, mPlaceOrderTV!!)

                    // If the menu timed out meanwhile, the order is cleared and the page left
                    // before the timed-out dialog is shown.
                    if(SingletonUtil.getInstance()?.isMenuTimeOut == true){
                        clearAllOrder(mContext!!)
                        SingletonUtil.getInstance()?.isMenuTimeOut = false
                        onBackPressed()
                    }

                    sendEvent(
                            requireContext().getString(R.string.ga_category_payment),
                            requireContext().getString(R.string.ga_event_timer_expired_dialog),
                            requireContext()
                    )
                    (mContext as BaseActivity).promptSingleButtonDialog(mContext,
                            getString(R.string.dialog_uh_oh),
                            "Payment timed out. Please try again.",
                            View.OnClickListener {
                                (mContext as BaseActivity).dismissSingleButtonDialog()
                            }, getString(R.string.OK))
                }
            }
        }.start()
    }

    /**
     * Sends the order confirm GET with the given "true" or "false" inserted into the URL. With
     * "false", success and failure alike clear the stacked order fragments; with any other value
     * only the progress dialog is dismissed. Both callbacks do nothing once the fragment is no
     * longer added.
     */
    private fun requestConfirmPayment(confirm: String){
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                if (isAdded) {
                    (mContext as BaseActivity).dismissProgressDialog()

                    if(confirm == "false"){
                        clearOrderStackedFragments(mContext!!)
                    }
                }
            }

            override fun onFailure(response: String?) {
                if (isAdded) {
                    (mContext as BaseActivity).dismissProgressDialog()

                    if(confirm == "false"){
                        clearOrderStackedFragments(mContext!!)
                    }
                }
            }
        })

        // The order is dereferenced with !!, so a null order throws here.
        apiClient.callApiRequest(mContext!!, RequestController.GETRequestWithToken(mContext!!,
                requireContext().getString(R.string.api_order_confirm, requireContext().getString(R.string.api_base_url), currentOrderHistory!!.order_id, confirm)))
    }

    /**
     * Creates an online-banking bill for the order. On success the bill's URL and id are kept for
     * reuse and for status polls, and the web view page opens with the remaining countdown.
     */
    private fun requestObPayment() {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()

                // Gson returns null for a null or empty body; then nothing opens and only the
                // progress dialog is dismissed.
                val billPlz = Gson().fromJson(response, BillPlz::class.java)
                if(billPlz != null) {
                    mPaymentUrl = billPlz.billplz_url
                    mBillId = billPlz.billplz_bill_id

                    openOrderNewFragmentPage(
                        PaymentWebViewFragment.newInstance(billPlz.billplz_url,
                        this@PaymentFragment,
                        mRemainingSeconds))
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()

                // A body mentioning "expired" is parsed as ErrorResponse and its message shown; OK
                // returns to the home tab and refreshes it. If parsing or showing the dialog
                // throws, the exception is swallowed and the page stays put. Any other failure
                // goes home at once.
                if(response?.contains("expired") == true){
                    try {
                        val errorResponse = Gson().fromJson(response, ErrorResponse::class.java)
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext,
                                getString(R.string.dialog_uh_oh),
                                errorResponse.message,
                                View.OnClickListener {
                                    (mContext as BaseActivity).dismissSingleButtonDialog()
                                    (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
                                    (mContext as DashboardActivity).refreshHomeFragment()
                                }, getString(R.string.OK))
                    }catch (e : Exception){}
                }else{
                    (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
                    (mContext as DashboardActivity).refreshHomeFragment()
                }
            }
        })

        // Only order_id is set on the body object.
        val aPayment = OrderHistory()
        aPayment.order_id = currentOrderHistory?.order_id
        apiClient.callApiRequest(mContext!!, RequestController.POSTRequestWithToken(mContext!!,
                requireContext().getString(R.string.api_order_payment_ob, requireContext().getString(R.string.api_base_url)), aPayment))
    }

    /**
     * Pays the order with credits. Success goes straight to getUserCreditBalance, which finishes
     * the purchase; failure is handled the same way as in requestObPayment.
     */
    private fun requestCreditPayment() {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()

                getUserCreditBalance()
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()

                if(response?.contains("expired") == true){
                    try {
                        val errorResponse = Gson().fromJson(response, ErrorResponse::class.java)
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext,
                                getString(R.string.dialog_uh_oh),
                                errorResponse.message,
                                View.OnClickListener {
                                    (mContext as BaseActivity).dismissSingleButtonDialog()
                                    (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
                                    (mContext as DashboardActivity).refreshHomeFragment()
                                }, getString(R.string.OK))
                    }catch (e : Exception){}
                }else{
                    (mContext as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
                    (mContext as DashboardActivity).refreshHomeFragment()
                }
            }
        })

        val aOrder = OrderHistory()
        aOrder.order_id = currentOrderHistory?.order_id
        apiClient.callApiRequest(mContext!!, RequestController.POSTRequestWithToken(mContext!!,
                requireContext().getString(R.string.api_order_payment_credit, requireContext().getString(R.string.api_base_url)), aOrder))
    }

    /**
     * Refreshes the stored balance after a credit payment and then completes the purchase locally.
     * Its failure path calls onSuccess(null), so the order is finished even when the balance
     * cannot be fetched.
     */
    private fun getUserCreditBalance() {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {}

            override fun onSuccess(response: String?) {
                // Null when the balance could not be read: the payment is complete all the same.
                if (response != null) SingletonUtil.updateUserCreditBalance(response)

                // Mark the order as purchased and clear the cached order
                CacheManagerUtil.saveOrderPurchased(mContext!!, true)
                CacheManagerUtil.saveOrderPurchasedHistory(mContext!!, currentOrderHistory)

                // Clears the cached order, its history and the order menu, then lets the dashboard
                // recheck its countdown against the cached menu and refresh the plate count.
                CacheManagerUtil.saveOrderHistory(mContext!!, null)
                CacheManagerUtil.clearOrderHistory(mContext!!)
                CacheManagerUtil.saveOrderMenu(mContext!!, null)
                (mContext as DashboardActivity).checkCountDown(CacheManagerUtil.getMenu(mContext!!))

                (mContext as DashboardActivity).updateAddToPlate()
                // Passes shouldShowLowCredit true on this credit path; the poll success path
                // passes false.
                callback?.showSuccessPage(true, true)

                // From the current order, the one-argument back skips clearOrderBeforeBack;
                // otherwise this class's onBackPressed runs it first.
                if(isFromCurrentOrder){
                    onBackPressed(mContext!!)
                }else{
                    onBackPressed()
                }

                // Cancels the alarm whose broadcast targets NotificationPublisherUtil.
                // AlarmManager.cancel matches by Intent.filterEquals, so this intent and request
                // code 0 must match the ones used when scheduling; extras take no part in the
                // match.
                val notificationIntent: Intent =
                    Intent(
                        mContext,
                        NotificationPublisherUtil::class.java
                    )
                // FLAG_IMMUTABLE exists from API 23, so it is added only there; below that
                // FLAG_UPDATE_CURRENT is used alone.
                val pending: PendingIntent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        PendingIntent.getBroadcast(
                            FacebookSdk.getApplicationContext(),
                            0,
                            notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    else PendingIntent.getBroadcast(
                        FacebookSdk.getApplicationContext(),
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )

                (mContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
            }

            override fun onFailure(response: String?) {
                onSuccess(null)
            }
        })
        apiClient.callApiRequest(mContext!!, RequestController.GETRequestWithToken(mContext!!,
                requireContext().getString(R.string.api_credit_balance, requireContext().getString(R.string.api_base_url))))

    }

    /**
     * Polls the bill's payment status after requestDelay ms. On the first call (isPolling false)
     * it shows the blocking progress dialog. During a retry loop, once loopCounter reaches 2 it
     * clears isPolling, so that attempt is the last: its failure shows the failure dialog
     * instead of scheduling another poll.
     */
    private fun requestPaymentResult(requestDelay: Int) {

        if (!isPolling) {
            (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
        } else {
            if (loopCounter == 2) {
                isPolling = false
            }
        }

        // Poll client: success animates the bar to full and finishes the purchase; failure either
        // retries or ends the series.
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {

                // Animates from the current progress to 100 in 500 ms. updateProgressBar stores
                // the new animator in valueAnimator, so the listener below attaches to this final
                // animation even though it has already started.
                progressBar?.let { updateProgressBar(it.progress, 100, 500) }
                valueAnimator?.addListener(object : Animator.AnimatorListener{
                    override fun onAnimationStart(animator: Animator) {

                    }

                    override fun onAnimationEnd(animator: Animator) {

                        // Everything below runs once the bar reaches 100, not when the response
                        // arrives.
                        sendEvent(requireContext().getString(R.string.ga_category_payment), requireContext().getString(R.string.ga_event_payment_success), requireContext())

                        // Mark the order as purchased and clear the cached order
                        CacheManagerUtil.saveOrderPurchased(mContext!!, true)
                        CacheManagerUtil.saveOrderPurchasedHistory(mContext!!, currentOrderHistory)

                        CacheManagerUtil.saveOrderHistory(mContext!!, null)
                        CacheManagerUtil.clearOrderHistory(mContext!!)
                        CacheManagerUtil.saveOrderMenu(mContext!!, null)
                        (mContext as DashboardActivity).checkCountDown(CacheManagerUtil.getMenu(mContext!!))

                        (mContext as DashboardActivity).updateAddToPlate()

                        // The 2 s delay leaves the full bar on screen before the success page and
                        // back navigation. The loop state is reset here so a later refresh starts
                        // from a fresh loop. Nothing runs once the page has gone.
                        val handler = Handler()
                        handler.postDelayed({
                            if (mContext == null || !isAdded) return@postDelayed
                            (mContext as DashboardActivity).refreshOrderHistory()
                            mCountDownTimer?.cancel()
                            callback?.showSuccessPage(false, true)
                            if(isFromCurrentOrder){
                                onBackPressed(mContext!!)
                            }else{
                                onBackPressed()
                            }

                            loopCounter = 0
                            isPolling = false
                            dismissProgressBar()
                        }, 2000)


                        // Same alarm cancel as in getUserCreditBalance; the intent and request
                        // code must stay identical between both places and wherever the alarm is
                        // scheduled.
                        val notificationIntent: Intent =
                            Intent(
                                mContext,
                                NotificationPublisherUtil::class.java
                            )
                        val pending: PendingIntent =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                PendingIntent.getBroadcast(
                                    FacebookSdk.getApplicationContext(),
                                    0,
                                    notificationIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                )
                            else PendingIntent.getBroadcast(
                                FacebookSdk.getApplicationContext(),
                                0,
                                notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )

                        (mContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }

                })
            }

            // With isPolling false this is the last attempt of the series: it logs the failure,
            // shows the failure popup and closes the bar dialog.
            override fun onFailure(response: String?) {
                if (!isPolling) {
                    sendEvent(requireContext().getString(R.string.ga_category_payment), requireContext().getString(R.string.ga_event_payment_fail), requireContext())
                    (mContext as BaseActivity).dismissProgressDialog()
                    (mContext as BaseActivity).promptSingleButtonDialog(mContext,
                        getString(R.string.order_payment_failed_popup_title),
                        getString(R.string.order_payment_failed_popup_desc),
                        View.OnClickListener {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))

                    // Resetting lets the next refresh start a fresh series from 0.
                    loopCounter = 0
                    isPolling = false
                    dismissProgressBar()
                } else {
                    // Retry path: count this failure and poll again. requestPaymentResultLoops
                    // stops at loopCounter 3, but isPolling was already cleared at 2, so at most
                    // three polls run per refresh tap.
                    loopCounter += 1
                    requestPaymentResultLoops(requestDelay)
                }
            }
        })

        // The request is skipped when the fragment is detached, now or by the end of the delay.
        // In that case no callback fires, and any progress dialog shown above stays up.
        if(mContext != null && isAdded) {
            Handler().postDelayed({
                if (mContext == null || !isAdded) return@postDelayed
                // Uses the plain GETRequest built from the stored mBillId.
                apiClient.callApiRequest(
                    mContext, RequestController.GETRequest(
                        getString(
                            R.string.api_order_payment_status,
                            requireContext().getString(
                                R.string.api_base_url
                            ),
                            mBillId
                        )
                    )
                )
            }, requestDelay.toLong())
        }
    }

    /**
     * Looks up every view this fragment writes to; must run after inflation and before
     * setupPaymentPage.
     */
    private fun initializeComponent() {
        mOrderItemLl = mView?.findViewById(R.id.order_item_layout)
        mLocationTV = mView?.findViewById(R.id.textView_order_number)
        mOrderItemTV = mView?.findViewById(R.id.textView_order_item)
        mPriceTV = mView?.findViewById(R.id.textView_order_price)
        // mCheckPaymentStatusTV is bound to the textView_order_date id.
        mCheckPaymentStatusTV = mView?.findViewById(R.id.textView_order_date)

        mPlaceOrderTV = mView?.findViewById(R.id.textView_place_order_button)
        mRefreshPaymentStatusTV = mView?.findViewById(R.id.textView_refresh_payment_status)

        mCountdownTimerTV = mView?.findViewById(R.id.textView_count_down)
        mCountdownIV = mView?.findViewById(R.id.imageView_timer)
        mCountDownTimerLL = mView?.findViewById(R.id.relativeLayout_countdown_timer)

        // Both clicks land in onClick; the refresh button reaches its polling branch.
        mPlaceOrderTV?.setOnClickListener (this)
        mRefreshPaymentStatusTV?.setOnClickListener (this)
    }

    /**
     * Routes clicks. Nothing happens while SingletonUtil reports a request in flight, so taps in
     * that window are dropped rather than queued.
     */
    override fun onClick(view: View) {
        if(SingletonUtil.getInstance()?.isRequesting == true) return

        if(view == mPlaceOrderTV){
            val selectedPayment = SingletonUtil.getInstance()?.selectedPaymentMethod

            if(selectedPayment?.paymentMethodType == "online_banking"){
                sendEvent(requireContext().getString(R.string.ga_category_payment), requireContext().getString(R.string.ga_event_click_on_place_order), requireContext())

                // The first online-banking tap requests a bill; later taps reuse the stored URL so
                // no second bill is requested.
                if(mPaymentUrl.isNullOrEmpty()) {
                    requestObPayment()
                }else{
                    openOrderNewFragmentPage(
                        PaymentWebViewFragment.newInstance(mPaymentUrl,
                            this,
                            mRemainingSeconds))
                }
            }else if(selectedPayment?.paymentMethodType == "credit"){
                val currentOrderHistory = this.currentOrderHistory
                val totalPrice = String.format(Locale("en"), "%.0f", currentOrderHistory?.order_total_credit)

                // A total that formats to "0" makes the tap do nothing, so no zero-credit payment
                // is sent; e.g. 0.4 formats to "0".
                if(!totalPrice.isNullOrEmpty() && totalPrice.toInt() > 0) {
                    (mContext as BaseActivity).promptDoubleButtonDialog(mContext,
                        getString(R.string.confirm_credit_payment_title),
                        View.OnClickListener {
                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                            // The payment request is sent only after the user confirms and the
                            // dialog is closed.
                            requestCreditPayment()
                        },
                        View.OnClickListener {
                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                        }, getString(R.string.confirm_credit_payment_confirm), getString(R.string.cancel),
                        null, getString(R.string.confirm_credit_payment_desc, totalPrice),
                        false,
                        false,
                        0,
                        null)
                }
            }
        }else{
            // Any other clicked view falls through to polling the payment status. This includes
            // the refresh button and the check-payment-status link registered in setupPaymentPage.
            requestPaymentResultLoops(5000)
        }
    }

    /**
     * Keeps the activity for later use and raises isPaymentActive in the singleton; onDetach
     * lowers it. The cast throws ClassCastException for a host that is not a FragmentActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
        SingletonUtil.getInstance()?.isPaymentActive = true
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
        SingletonUtil.getInstance()?.isPaymentActive = false
    }

    /**
     * Runs clearOrderBeforeBack before the one-argument back navigation, so the dashboard state is
     * updated first.
     */
    fun onBackPressed(){
        clearOrderBeforeBack()
        onBackPressed(mContext!!)
    }

    /**
     * Always updates the order count through the callback and refreshes the dashboard order
     * history; only when opened from the current order does it also clear the cached order history
     * and refresh the countdown and plate count.
     */
    fun clearOrderBeforeBack(){
        if(isFromCurrentOrder){
            CacheManagerUtil.clearOrderHistory(mContext!!)
            (mContext as DashboardActivity).checkCountDown(CacheManagerUtil.getMenu(mContext as DashboardActivity))
            (mContext as DashboardActivity).updateAddToPlate()
        }
        callback?.updateOrderCount()
        (mContext as DashboardActivity).refreshOrderHistory()
    }

    /**
     * Rebuilds the payment list on each resume, so the credit row reflects the singleton balance
     * on return, for example from the credit page; it also logs the screen.
     */
    override fun onResume() {
        super.onResume()
        setupPaymentList()
        sendScreen(mContext!!, requireContext().getString(R.string.ga_screen_payment))
    }

    /**
     * Unregisters the receiver registered in onCreateView, keeping one registration per view.
     */
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(mContext!!).unregisterReceiver(updatePaymentListReceiver)
        super.onDestroyView()
    }

    /**
     * Implemented by the host of this page. showSuccessPage is called after a purchase with
     * shouldShowLowCredit true for credits and false for a successful poll, both with
     * isGoingToNextTab true; updateOrderCount is called on every clearOrderBeforeBack.
     */
    interface PaymentFragmentCallback {
        fun showSuccessPage(shouldShowLowCredit : Boolean, isGoingToNextTab: Boolean)
        fun updateOrderCount()
    }

    /**
     * Entry point for the status poll loop. It sets isPolling so failures retry instead of
     * alerting. With the default 5000 ms delay the bar animates 0→80 over 5 s on the first poll,
     * then 80→90 and 90→100 on the next polls.
     */
    fun requestPaymentResultLoops(requestDelay: Int){
        isPolling = true
        if (loopCounter < 3) {
            requestPaymentResult(requestDelay)

            // On retries the dialog is already up, so the bar continues from the segment it
            // reached: PROGRESS_1 moves on to PROGRESS_2, and PROGRESS_2 moves on to 100. Any
            // other value, such as a segment still mid-animation, starts no new animation.
            if (progressBarDialog != null && progressBarDialog!!.isShowing) {

                if (progressBar?.progress == ConstantData.PROGRESS_1) {
                    updateProgressBar(ConstantData.PROGRESS_1, ConstantData.PROGRESS_2, requestDelay)
                } else if (progressBar?.progress == ConstantData.PROGRESS_2) {
                    updateProgressBar(ConstantData.PROGRESS_2, 100, requestDelay)
                }
            } else {
                // First poll of a series: a fresh dialog and the first segment from 0, timed to
                // the request delay so the segment ends as the request is sent.
                showProgressBarDialog()
                updateProgressBar(0, ConstantData.PROGRESS_1, requestDelay)
            }
        }
    }

    /**
     * Replaces any showing bar dialog with a new one so only one is up at a time.
     * ProgressDialog.show displays it before setContentView swaps in the custom layout holding the
     * bar and status label.
     */
    private fun showProgressBarDialog() {
        progressBarDialog?.let {
            if (it.isShowing) {
                progressBarDialog?.dismiss()
            }
        }

        progressBarDialog = ProgressDialog.show(mContext, "", "", true)
        progressBarDialog?.setContentView(R.layout.content_progress_bar)
        progressBar = progressBarDialog?.findViewById(R.id.progress_bar)
        mProgressStatusTV = progressBarDialog?.findViewById(R.id.textView_progress_status)
        progressBarDialog?.setCancelable(false)
        progressBarDialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * Does nothing when no bar dialog exists or it is already hidden.
     */
    fun dismissProgressBar() {
        if (progressBarDialog != null && progressBarDialog!!.isShowing) {
            progressBarDialog?.dismiss()
        }
    }

    /**
     * Animates the bar from start to end over duration ms and replaces valueAnimator with the new
     * animator.
     */
    private fun updateProgressBar(start: Int, end: Int, duration: Int) {
        valueAnimator = ValueAnimator.ofInt(start, end)

        valueAnimator?.duration = duration.toLong()
        // The label is chosen from the bar's value before this frame is applied, and only on exact
        // matches; since an int animation can skip values between frames, a stage label may never
        // show, and the last matched one stays.
        valueAnimator?.addUpdateListener { animator ->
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

            progressBar?.progress = animator.animatedValue as Int
        }
        valueAnimator?.start()
    }
}
