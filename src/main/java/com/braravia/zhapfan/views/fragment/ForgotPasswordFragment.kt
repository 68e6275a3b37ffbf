/*
 * Shows the forgot-password confirmation and sends the reset request as soon as the view is built.
 * onCreateView sets up the toolbar, finds the views, fills the message from the cached user's
 * email, and then fires a GET through ApiClient. The request listener shows and hides a progress
 * dialog. mContext is held from onAttach to onDetach; the callbacks cast it to BaseActivity and
 * the back button casts it to LoginActivity, so the host must support both casts.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.LoginActivity

class ForgotPasswordFragment : BaseFragment() {
    private var mView: View? = null
    private var mContext: FragmentActivity? = null
    private var mBackTV: TextView? = null
    private var mEmailSentTV: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        // mContext!! requires onAttach to have run before the view is created.
        setupToolBar(mContext!!, mView!!, true, false, false, "", "Forgot Password") { mContext?.onBackPressed() }

        initializeComponent()
        setupForgotPassword()
        // The request runs inside onCreateView, so every view creation sends another reset
        // request.
        requestForgotPassword()
        return mView
    }

    private fun initializeComponent() {
        mBackTV = mView?.findViewById(R.id.textView_back_button)
        mEmailSentTV = mView?.findViewById(R.id.textView_email_sent)
    }

    private fun setupForgotPassword() {
        mEmailSentTV?.let {
            // A missing cached user leaves the email argument null when the message is formatted.
            val user = CacheManagerUtil.getUser(mContext!!)
            it.text = getString(R.string.forget_password_email_sent, user?.email)
        }

        // Back clears all stacked login fragments through the activity instead of popping only
        // this one.
        mBackTV?.setOnClickListener { (mContext as LoginActivity).clearLoginStackedFragments() }
    }

    private fun requestForgotPassword() {
        // onLoading shows a dialog with an empty message. Success and failure both just dismiss
        // it, and the response text is ignored.
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }
        })
        val baseUrl = requireContext().getString(R.string.api_base_url)
        val user = CacheManagerUtil.getUser(mContext!!)
        // The URL is built from the base URL resource and the same cached email that is shown in
        // the message.
        val url = requireContext().getString(R.string.api_forgot_password, baseUrl, user?.email)
        client.callApiRequest(mContext, RequestController.GETRequest(url))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }
}
