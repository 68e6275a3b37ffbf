package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.views.activity.BaseActivity

class HelpInfoFragment : BaseFragment() {

    /**
     * Set in onAttach and cleared in onDetach; onCreateView and the trouble link's fallback depend
     * on it being non-null.
     */
    private var mContext: FragmentActivity? = null
    private var mView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_help_info, container, false)
        setupToolBar(
            mContext!!, mView!!, true, false, false,
            "", getString(R.string.help)
        ) { onBackPressed(mContext!!) }
        initView()
        return mView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    private fun initView() {

        setupFaqLink()
        setupTroubleLink()

    }

    private fun setupFaqLink() {
        val faqLinkTextView = mView?.findViewById<TextView>(R.id.help_faq_link_tv)
        faqLinkTextView?.setOnClickListener {
            // Example: a base_url of X gives X/faqs?app.
            val faqUrl = getString(R.string.base_url) + "/faqs?app"
            openSettingNewFragmentPage(
                SettingWebViewFragment.newInstance(
                    faqUrl, requireContext().getString(R.string.help_faq_title)
                )
            )
        }
    }

    private fun setupTroubleLink() {
        val troubleLinkTextView =
            mView?.findViewById<TextView>(R.id.help_have_trouble_link_tv)

        troubleLinkTextView?.setOnClickListener {
            val facebookIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/123456789012345"))
            if (activity != null && facebookIntent.resolveActivity(requireActivity().packageManager) != null) {
                startActivity(facebookIntent)
            } else {
                (mContext as BaseActivity).promptSingleButtonDialog(
                    mContext, "Error",
                    "There is no Facebook app in your device.",
                    { view: View? ->
                        (mContext as BaseActivity).dismissSingleButtonDialog()
                    },
                    getString(R.string.OK)
                )
            }
        }
    }
}
