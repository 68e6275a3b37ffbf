/*
 * Shows the selected credit top-up package with its price and a single online-banking option,
 * starts a payment for it, then polls the server for that payment's result. The pay button posts
 * the purchase id, stores the returned bill id and URL, and opens the payment page in a web view
 * fragment. The payment-status link runs a chain of delayed status requests and moves a progress
 * dialog forward in stages while they are pending. The request callbacks and animation listeners
 * share the polling fields (isPolling, loopCounter, dialog, bar and animator), reading and
 * resetting them.
 */
package com.braravia.zhapfan.views.fragment

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.widget.ExpandableHeightListView
import com.braravia.zhapfan.viewmodels.model.BillPlz
import com.braravia.zhapfan.viewmodels.model.CreditPackage
import com.braravia.zhapfan.viewmodels.model.PaymentMethod
import com.braravia.zhapfan.viewmodels.model.PurchaseCreditPackage
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.adapter.PaymentLVAdapter
import com.google.gson.Gson

/**
 * Lint would otherwise flag the hard-coded progress stage labels set in updateProgressBar.
 */
@SuppressLint("SetTextI18n")
class CreditPaymentFragment : BaseFragment() {

    /**
     * Read from SingletonUtil in initView; its id is the only value the payment request sends.
     */
    private var purchaseCreditPackage: PurchaseCreditPackage? = null
    /**
     * Looked up from the singleton's package list by the stored selected index; stays null when
     * the singleton, the list or the index is missing.
     */
    private var selectedCreditPackage: CreditPackage? = null

    private var mProgressStatusTV: TextView? = null
    private var packDesc: TextView? = null
    private var packValueTv: TextView? = null
    private var oriPriceTv: TextView? = null
    private var finalPriceTv: TextView? = null
    private var payBtnTv: TextView? = null
    private var checkPaymentStatusTv: TextView? = null

    private var paymentMethodEhlv: ExpandableHeightListView? = null

    private var topupCreditsLl: LinearLayout? = null

    private var mView: View? = null
    var mContext: FragmentActivity? = null

    private var gson: Gson? = null
    /**
     * Filled from the payment response and put into every status-request URL, so polling checks
     * the bill most recently created here.
     */
    private var mBillId = ""
    private var mPaymentUrl = ""

    /**
     * Polling dialog, separate from BaseActivity's progress dialog used around the payment call;
     * created by showProgressBarDialog and closed by dismissProgressBar.
     */
    private var progressBarDialog: ProgressDialog? = null
    private var progressBar: ProgressBar? = null
    /**
     * Holds only the animator most recently created by updateProgressBar, and a status success
     * attaches its completion listener to that one.
     */
    private var valueAnimator: ValueAnimator? = null
    /**
     * True while a failed status request may still be retried; requestPaymentResult clears it when
     * loopCounter reaches 2, so the next failure ends polling instead of retrying.
     */
    var isPolling = false
    /**
     * Failed status requests in the current polling run; reset to 0 when the run ends in success
     * or in final failure.
     */
    var loopCounter = 0
    /**
     * Set together with isPaymentMade when polling ends: true after a successful status, false
     * after the final failure.
     */
    var isPaymentSuccess = false
    var isPaymentMade = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_credit_payment, container, false)
        // The lambda needs the attached activity; mContext is set in onAttach, which the lifecycle
        // runs before onCreateView, so the !! holds here.
        setupToolBar(
            mContext!!,
            mView!!,
            true,
            false,
            false,
            "",
            getString(R.string.credit_payment)
        ) {
            onBackPressed(mContext!!)
        }

        // Must exist before the payment response arrives, since onSuccess parses through gson?.
        // and would skip the parse if it were null.
        gson = Gson()

        // Runs after inflation because every lookup in initView goes through mView?.findViewById.
        initView()

        return mView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not a FragmentActivity; the callbacks further
        // cast it to BaseActivity.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so delayed callbacks can tell that the fragment has gone; the polling dialog
        // goes with it.
        mContext = null
        dismissProgressBar()
    }

    private fun initView() {

        checkPaymentStatusTv = mView?.findViewById(R.id.payment_status_tv)
        topupCreditsLl = mView?.findViewById(R.id.packs_full_ll)

        packDesc = mView?.findViewById(R.id.packs_desc_tv)
        packValueTv = mView?.findViewById(R.id.packs_value_tv)
        oriPriceTv = mView?.findViewById(R.id.packs_ori_price_tv)
        finalPriceTv = mView?.findViewById(R.id.packs_final_price_tv)
        paymentMethodEhlv = mView?.findViewById(R.id.listView_payment_method)
        payBtnTv = mView?.findViewById(R.id.textView_place_order_button)

        val creditPackageList = SingletonUtil.getInstance()?.creditPackageList
        selectedCreditPackage =
            SingletonUtil.getInstance()?.selectedCreditPackageIndex?.let { creditPackageList?.get(it) }

        purchaseCreditPackage = SingletonUtil.getInstance()?.purchaseCreditPackage


        checkPaymentStatusTv?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorZhapfanBlue
            )
        )
        checkPaymentStatusTv?.text =
            Html.fromHtml(mContext?.resources?.getString(R.string.check_payment_status))

        // ORs the underline flag into the existing flags so the other paint flags stay set.
        checkPaymentStatusTv?.paintFlags =
            checkPaymentStatusTv!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        topupCreditsLl?.background =
            ContextCompat.getDrawable(requireContext(), R.drawable.grey_border_grey_square)

        packDesc?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.color_light_grey
            )
        )
        packDesc?.text = getString(R.string.credit_top_up)
        packValueTv?.text =
            getString(R.string.credits_data, selectedCreditPackage?.value)

        // Only one price is shown, so the original-price view is hidden.
        oriPriceTv?.visibility = View.GONE
        // A promo price of exactly "0.00" means no promotion: promo "0.00" with normal "10.00"
        // shows "10.00", while promo "8.00" shows "8.00".
        finalPriceTv?.text = if (selectedCreditPackage?.promo_price != "0.00") {
            selectedCreditPackage?.promo_price
        } else {
            selectedCreditPackage?.normal_price
        }

        // One preselected online-banking entry; the payment request itself sends no method, only
        // the purchase id.
        val paymentList = ArrayList<PaymentMethod>()
        val paymentMethod = PaymentMethod()
        paymentMethod.title = getString(R.string.online_banking)
        paymentMethod.imageId = R.mipmap.img_icon_onlinebank
        paymentMethod.isSelected = true
        paymentList.add(paymentMethod)

        val paymentLVAdapter = PaymentLVAdapter(mContext!!, paymentList)
        paymentMethodEhlv?.adapter = paymentLVAdapter
        paymentMethodEhlv?.setExpanded(true)

        checkPaymentStatusTv?.setOnClickListener {
            // Each click starts polling with 5000 ms before each status request.
            requestPaymentResultLoops(5000)
        }

        payBtnTv?.setOnClickListener {
            // Uses the package read in initView, so later changes to the singleton are not picked
            // up.
            creditPackagePayment(purchaseCreditPackage)
        }
    }

    /**
     * Needs an attached fragment because of mContext!!. On failure only the loading dialog is
     * dismissed, with no message shown.
     */
    private fun creditPackagePayment(purchaseCreditPackage: PurchaseCreditPackage?) {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
                // Gson returns null for a null response, so nothing opens; malformed JSON makes it
                // throw.
                val billPlz = gson?.fromJson(response, BillPlz::class.java)
                if (billPlz != null) {
                    mPaymentUrl = billPlz.billplz_url
                    // Stored before the web view opens, because the status link reads mBillId when
                    // the user returns to this screen.
                    mBillId = billPlz.billplz_bill_id
                    openSettingNewFragmentPage(PaymentWebViewFragment.newInstance(billPlz.billplz_url))
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }
        })

        val params = HashMap<String, String>()
        params["purchase_credit_id"] = purchaseCreditPackage?.id.toString()

        apiClient.callApiRequest(
            mContext!!,
            RequestController.POSTRequestWithToken(
                mContext!!,
                getString(R.string.api_credit_package_payment, getString(R.string.api_base_url)),
                params
            )
        )
    }

    /**
     * Sends one payment-status request after requestDelay ms, and its callbacks decide whether
     * polling ends or repeats. The only caller here is requestPaymentResultLoops, which sets
     * isPolling first.
     */
    private fun requestPaymentResult(requestDelay: Int) {
        if (!isPolling) {
            (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
        } else {
            // With no success, requests 1 and 2 fail and raise loopCounter to 1 and then 2. The
            // third call sees 2 and clears isPolling, so its failure takes the final branch. One
            // run sends at most three requests.
            if (loopCounter == 2) {
                isPolling = false
            }
        }

        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            // Left empty: the polling dialog gives the loading feedback.
            override fun onLoading() {

            }

            override fun onSuccess(response: String?) {
                if (progressBar != null) {
                    // Moves the bar from wherever it stands to 100 over 500 ms; progressBar is
                    // null only if the polling dialog was never shown.
                    updateProgressBar(progressBar!!.progress, 100, 500)
                }

                // Added to the animator just created by updateProgressBar, so the wait below
                // starts once the bar reaches 100.
                valueAnimator?.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) = Unit

                    override fun onAnimationEnd(animation: Animator) {
                        val handler = Handler()
                        // After a 2 s pause with the full bar, polling state is reset and the
                        // dialog closed. The fragment goes back only if still attached, since
                        // onBackPressed needs the activity.
                        handler.postDelayed({
                            loopCounter = 0
                            isPolling = false
                            isPaymentMade = true
                            isPaymentSuccess = true
                            dismissProgressBar()
                            if (mContext != null && isAdded) onBackPressed(mContext!!)
                        }, 2000)
                    }

                    override fun onAnimationCancel(animation: Animator) = Unit

                    override fun onAnimationRepeat(animation: Animator) = Unit

                })
            }

            override fun onFailure(response: String?) {
                // isPolling is false here only on the last request of a run: the activity dialog
                // is dismissed, state reset and the failure dialog shown.
                if (!isPolling) {
                    (mContext as BaseActivity).dismissProgressDialog()
                    loopCounter = 0
                    isPolling = false
                    isPaymentMade = true
                    isPaymentSuccess = false
                    dismissProgressBar()
                    showPaymentFailed()
                } else {
                    // Counts the failure and schedules the next request with the same delay, which
                    // also moves the bar forward one stage.
                    loopCounter++

                    requestPaymentResultLoops(requestDelay)
                }
            }
        })

        // The request is posted, and sent after the delay, only while attached; after detach the
        // context is null and getString would throw.
        if (mContext != null && isAdded) {
            val handler = Handler()
            handler.postDelayed({
                // Checked again because the fragment may detach during the delay.
                if (mContext == null || !isAdded) return@postDelayed
                val paymentStatusUrl = getString(
                    R.string.api_order_payment_status,
                    requireContext().getString(R.string.api_base_url),
                    mBillId
                )
                apiClient.callApiRequest(
                    mContext,
                    RequestController.GETRequest(
                        paymentStatusUrl
                    )
                )
            }, requestDelay.toLong())
        }
    }

    /**
     * Sets isPolling even when loopCounter is already 3 or more, in which case nothing is sent.
     */
    fun requestPaymentResultLoops(requestDelay: Int) {
        isPolling = true
        if (loopCounter < 3) {
            requestPaymentResult(requestDelay)
            // The first call shows the dialog and animates 0 to PROGRESS_1 over the delay. Later
            // calls move PROGRESS_1 to PROGRESS_2, then PROGRESS_2 to 100, each only if the bar
            // sits exactly on the earlier end value. Otherwise it is left as is.
            if (progressBarDialog != null && progressBarDialog!!.isShowing) {
                if (progressBar != null && progressBar!!.progress == ConstantData.PROGRESS_1) {
                    updateProgressBar(ConstantData.PROGRESS_1, ConstantData.PROGRESS_2, requestDelay)
                } else if (progressBar != null && progressBar!!.progress == ConstantData.PROGRESS_2) {
                    updateProgressBar(ConstantData.PROGRESS_2, 100, requestDelay)
                }
            } else {
                showProgressBarDialog()
                updateProgressBar(0, ConstantData.PROGRESS_1, requestDelay)
            }
        }
    }

    private fun showProgressBarDialog() {
        // A dialog still showing is dismissed before being replaced, so only one polling dialog is
        // on screen.
        if (progressBarDialog != null && progressBarDialog!!.isShowing) {
            progressBarDialog!!.dismiss()
        }
        progressBarDialog = ProgressDialog.show(
            mContext,
            "",
            "",
            true
        )
        // The bar and status text come from this custom layout. The dialog can't be cancelled by
        // back or an outside touch, so only the status callbacks or detaching close it.
        progressBarDialog!!.setContentView(R.layout.content_progress_bar)
        progressBar = progressBarDialog!!.findViewById(R.id.progress_bar)
        mProgressStatusTV = progressBarDialog!!.findViewById(R.id.textView_progress_status)
        progressBarDialog!!.setCancelable(false)
        progressBarDialog!!.setCanceledOnTouchOutside(false)
    }

    fun dismissProgressBar() {
        // Does nothing when no dialog exists or it is already closed, so onDetach can call it
        // whether or not polling ran.
        if (progressBarDialog != null && progressBarDialog!!.isShowing) {
            progressBarDialog!!.dismiss()
        }
    }

    private fun updateProgressBar(start: Int, end: Int, duration: Int) {
        // Replaces the field with a new animator from start to end over duration ms.
        valueAnimator = ValueAnimator.ofInt(start, end)
        valueAnimator!!.duration = duration.toLong()
        valueAnimator!!.addUpdateListener {
            // The label is picked from the bar's value before this frame's update and only on
            // exact matches, so frames that skip 0, 20, 30, PROGRESS_1 and PROGRESS_2 keep the
            // earlier label.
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
            val animatedValue = it.animatedValue as Int
            progressBar?.progress = animatedValue
        }
        valueAnimator!!.start()
    }

    /**
     * Shown after the final failed status check; OK only closes the dialog and leaves the user on
     * this screen.
     */
    private fun showPaymentFailed() {
        (mContext as BaseActivity).promptSingleButtonDialog(
            mContext,
            getString(R.string.credit_purchase_no_payment_title),
            getString(R.string.credit_purchase_no_payment_desc),
            {
                (mContext as BaseActivity).dismissSingleButtonDialog()
            },
            getString(R.string.OK)
        )
    }


}
