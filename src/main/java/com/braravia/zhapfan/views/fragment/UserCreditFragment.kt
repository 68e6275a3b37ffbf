/*
 * Hosts a two-tab pager showing current credit and credit history. setupView creates both child
 * fragments, keeps references to them and binds them to the pager and the sliding tab strip, so
 * refreshUserCurrentCredit can later reload both. showPaymentSuccess reads the chosen package from
 * SingletonUtil for its success dialog. The singleton's isFromPaymentToCredit flag decides whether
 * closing that dialog sends the dashboard back to the order page, and the toolbar back action
 * clears the flag.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.helpers.widget.SlidingTabLayout
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.adapter.WithTitleAdapter

class UserCreditFragment : BaseFragment() {

    /**
     * Held from onAttach to onDetach. It must be a BaseActivity for the dialogs, and a
     * DashboardActivity whenever isFromPaymentToCredit is true.
     */
    private var mContext : FragmentActivity? = null
    private var mView : View? = null
    private var mPagerSlidingTabStrip : SlidingTabLayout? = null
    private var mViewPager : ViewPager? = null

    private var mPagerAdapter : WithTitleAdapter? = null

    private var userCurrentCreditFragment : UserCurrentCreditFragment? = null
    private var userCreditHistoryFragment : UserCreditHistoryFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_user_credit, container, false)
        setupToolBar(mContext!!, mView!!, true, false, false, "", getString(R.string.credit_title), {
            // Clearing the flag on back means a later showPaymentSuccess will not redirect to the
            // order page.
            SingletonUtil.getInstance()?.isFromPaymentToCredit = false
            onBackPressed(mContext!!)
        })

        setupView()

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

    /**
     * @info Name: setupView
     *       Method to setup the tab strip and view pager of the fragment
     */
    private fun setupView() {
        mPagerSlidingTabStrip = mView?.findViewById<SlidingTabLayout>(R.id.credit_stl)
        mViewPager = mView?.findViewById<ViewPager>(R.id.credit_vp)

        mPagerSlidingTabStrip?.setCustomTabView(R.layout.tab_order_text, R.id.textView_tab_order)
        mPagerSlidingTabStrip?.setSelectedIndicatorColors(ContextCompat.getColor(requireContext(), R.color.color_tab_selected_icon))
        mPagerSlidingTabStrip?.setDistributeEvenly(true)

        val fragmentList = ArrayList<Fragment>()
        val fragmentListName = ArrayList<String>()

        // The references are kept so that refresh reaches these exact instances. Names and
        // fragments are added in parallel, so each title stays at the same index as its page.
        userCurrentCreditFragment = UserCurrentCreditFragment()
        fragmentList.add(userCurrentCreditFragment!!)
        fragmentListName.add(getString(R.string.credit_current))

        userCreditHistoryFragment = UserCreditHistoryFragment()
        fragmentList.add(userCreditHistoryFragment!!)
        fragmentListName.add(getString(R.string.credit_history))


        mPagerAdapter = WithTitleAdapter(requireActivity().supportFragmentManager, fragmentListName, fragmentList)
        mViewPager?.adapter = mPagerAdapter
        // The limit equals the page count, 2, so with only two pages neither fragment is destroyed
        // when the other tab is shown.
        mViewPager?.offscreenPageLimit = fragmentList.size
        mPagerSlidingTabStrip?.setViewPager(mViewPager)

        mPagerSlidingTabStrip?.let { ViewUtil.reduceMarginsInTabs(it, ViewUtil.convertDpToPx(52f, mContext!!)) }

    }

    /**
     * Both calls are skipped through the null-safe operator if setupView has not created the
     * fragments yet.
     */
    fun refreshUserCurrentCredit() {
        userCurrentCreditFragment?.getUserCreditBalance(false)
        userCreditHistoryFragment?.getCreditHistoryData()
    }

    fun showPaymentSuccess() {
        val creditPackageList = SingletonUtil.getInstance()?.creditPackageList
        // With no stored index the package is null, and toString puts the word null into the
        // message. An index outside the list throws from get.
        val selectedCreditPackage = SingletonUtil.getInstance()?.selectedCreditPackageIndex?.let { creditPackageList?.get(it) }

        (mContext as BaseActivity).promptSingleButtonDialogWithoutCancelable(mContext!!, getString(R.string.credit_purchase_success_title), getString(R.string.credit_purchase_success_desc, selectedCreditPackage?.value.toString()), {
            (mContext as BaseActivity).dismissSingleButtonDialog()

            // The flag is reset before navigating, so the redirect happens once for each purchase
            // that came from payment. The cast below throws unless mContext is a
            // DashboardActivity.
            if (SingletonUtil.getInstance()?.isFromPaymentToCredit == true) {
                SingletonUtil.getInstance()?.isFromPaymentToCredit = false

                val activity = mContext as DashboardActivity
                activity.goBackToOrderPageAfterTopup()
            }

        }, getString(R.string.OK))
    }
}
