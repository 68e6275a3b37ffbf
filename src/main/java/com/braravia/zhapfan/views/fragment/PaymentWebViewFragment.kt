/*
 * Shows a payment page in a WebView, with an optional on-screen countdown that leaves the screen
 * when it runs out. newInstance stores the URL and a duration in seconds on a new instance.
 * onCreateView then binds the views, sets up the WebView with a loading dialog that the page
 * client shares, and starts the timer only for a positive duration. The client shows the dialog
 * while pages load. When a finished page URL contains "completed", it hides the WebView and goes
 * back after 100 ms. onDetach cancels the timer and dismisses the dialog so neither outlives the
 * fragment.
 */
package com.braravia.zhapfan.views.fragment

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.DateTimeUtil

class PaymentWebViewFragment : BaseFragment() {

    private var mContext: FragmentActivity? = null
    private var mUrl: String? = null
    private var mView: View? = null

    private var mWebView: WebView? = null
    private var mProgressDialog: ProgressDialog? = null

    private var mPaymentFragment: PaymentFragment? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Countdown length in seconds, set only by newInstance; zero or less hides the timer views and
     * starts no timer.
     */
    private var countDownTimeDuration = 0

    private var mCountdownTimerTV: TextView? = null
    private var mCountDownImg: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mView = inflater.inflate(R.layout.fragment_webview, container, false)

        setupToolBar(
            mContext!!, mView!!, true, true,
            false, "", title = "Payment"
        ) { mContext?.onBackPressed() }

        // Views must be bound before setupWebView and the timer run, because both reach them
        // through null-safe calls that would otherwise do nothing.
        initializeComponent()
        setupWebView()

        //Show the countdown only when a duration was given.
        if(countDownTimeDuration > 0){
            setCountDownTimer(countDownTimeDuration)
        }else{
            mCountdownTimerTV?.visibility = View.INVISIBLE
            mCountDownImg?.visibility = View.INVISIBLE
        }

        return mView
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
        // Cancelling here stops pending ticks from touching views and context after detach; the
        // loading dialog of a page still loading goes with the fragment.
        countDownTimer?.cancel()
        mProgressDialog?.dismiss()
    }

    private fun setCountDownTimer(remainingTime:Int) {
        // Seconds become milliseconds with one tick per second; for example, 90 gives a 90000 ms
        // timer with about 90 ticks.
        countDownTimer = object : CountDownTimer((remainingTime*1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the value, so 89400 ms left shows as 89 seconds.
                val remainingSecond: Int = (millisUntilFinished / 1000).toInt()

                mCountdownTimerTV?.visibility =View.VISIBLE
                mCountdownTimerTV?.text =
                    DateTimeUtil.countDownTimerFormat(remainingSecond)
            }

            override fun onFinish() {
                // The timer can finish after the fragment is removed; without this check
                // requireContext would throw.
                if (isAdded) {
                    mCountdownTimerTV?.text= requireContext().getString(R.string.countdown_timer_finish)
                    onBackPressed(mContext!!)
                }
            }
        }.start()

    }

    private fun setupWebView() {
        mWebView?.visibility = View.VISIBLE
        // The indeterminate dialog is shown at once and also handed to HomeClient, so every later
        // page load reuses this one instance.
        val dialog = ProgressDialog.show(mContext, "", getString(R.string.msg_loading_please_wait), true)
        mProgressDialog = dialog
        dialog.setContentView(R.layout.content_data_loading_horizontal)

        mWebView?.settings?.builtInZoomControls = false
        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.settings?.allowContentAccess =true
        mWebView?.settings?.domStorageEnabled=true
        mWebView?.settings?.pluginState = WebSettings.PluginState.ON
        mWebView?.webViewClient = HomeClient(dialog)

        // Without a URL nothing is loaded.
        if (null != mUrl) mWebView?.loadUrl(mUrl!!)
    }

    companion object {
        /**
         * Single-argument variant; its zero duration means no countdown.
         */
        fun newInstance(url: String?): Fragment {
            val fragment = PaymentWebViewFragment()
            fragment.mUrl = url
            fragment.countDownTimeDuration=0
            return fragment

        }

        fun newInstance(url: String?, paymentFragment : PaymentFragment?,countDownTimeDuration : Int): Fragment {
            val fragment = PaymentWebViewFragment()
            fragment.mUrl = url
            fragment.mPaymentFragment = paymentFragment
            fragment.countDownTimeDuration=countDownTimeDuration
            return fragment

        }
    }

    /**
     * Drives the loading dialog from page events and spots the URL that ends the payment flow.
     */
    private inner class HomeClient(dialog: ProgressDialog) : WebViewClient() {
        private val progDialog: ProgressDialog = dialog

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            progDialog.show()
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, webURL: String?) {
            if (progDialog.isShowing) progDialog.dismiss()

            var url = webURL
            if (url != null) {
                // The literal "[id]" is rewritten before the check, so ".../[id]/completed"
                // becomes ".../_id/completed".
                if (url.contains("[id]")) url = url.replace("[id]", "_id")
            }

            // Leave the page shortly after the payment flow reports completion
            val handler = Handler(Looper.getMainLooper())
            if (url != null) {
                // This is a plain substring test, so "completed" anywhere in the URL, query
                // included, triggers the exit.
                if (url.contains("completed")) {
                    progDialog.show()
                    mWebView?.visibility = View.GONE
                    // The dialog stays up over the hidden WebView for 100 ms on the main thread
                    // before the fragment backs out.
                    handler.postDelayed( {

                        progDialog.dismiss()
                        onBackPressed(mContext!!)

                    }, 100)
                }
            }
        }
    }

    private fun initializeComponent(){
        mWebView = mView?.findViewById(R.id.webview)
        mCountdownTimerTV = mView?.findViewById(R.id.textView_count_down)
        mCountDownImg = mView?.findViewById(R.id.imageView_timer)
    }
}
