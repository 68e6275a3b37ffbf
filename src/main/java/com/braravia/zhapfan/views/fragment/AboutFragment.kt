/*
 * Shows the About screen with two text views filled from HTML string resources. Tapping the menu
 * link goes back and then asks DashboardActivity to switch to the home tab. mContext holds the
 * host from onAttach to onDetach, and the click handler relies on it.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.views.activity.DashboardActivity

class AboutFragment : BaseFragment(),
        View.OnClickListener {

    private var mView: View? = null
    private var mContext: FragmentActivity? = null
    private var mMenuLinkTV: TextView? = null
    private var mBraraviaLinkTV: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_about, container, false)
        // The title is a fixed literal, and the back lambda dereferences mContext only when it
        // runs.
        setupToolBar(requireContext(), mView!!, true, false, false, "", "About Us") { mContext!!.onBackPressed() }

        initializeComponent()
        return mView
    }

    private fun initializeComponent() {
        mMenuLinkTV = mView?.findViewById(R.id.textView_content_menu_link)
        mBraraviaLinkTV = mView?.findViewById(R.id.textView_content_braravia_link)
        // Html.fromHtml turns the markup in the resource into styled text rather than showing the
        // raw tags.
        mMenuLinkTV?.text = Html.fromHtml(requireContext().getString(R.string.order_now))
        mBraraviaLinkTV?.text = Html.fromHtml(requireContext().getString(R.string.braravia_link))
        // Only the menu link gets this click listener, so the Braravia link shows its text but
        // does not respond to taps here.
        mMenuLinkTV?.setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onClick(view: View) {
        // The identity check means that only the stored menu link view triggers the
        // back-then-switch sequence.
        if(view === mMenuLinkTV){
            // Going back comes before the tab switch, so the dashboard changes tabs after this
            // screen is popped.
            onBackPressed(mContext!!)
            // A null mContext skips the tab switch; a host other than DashboardActivity makes the
            // cast throw.
            val dashboardActivity = mContext as DashboardActivity?
            dashboardActivity?.switchTabPosition(ConstantData.EXTRA_TAB_HOME)
        }
    }
}
