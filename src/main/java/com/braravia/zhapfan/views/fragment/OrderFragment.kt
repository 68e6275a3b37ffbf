/*
 * Hosts an order screen whose ViewPager holds three tabs (open orders, active orders and order
 * history) and shows a countdown to a menu's cut-off time above them. onCreateView inflates the
 * layout, sets the toolbar, binds views in initializeComponent and only then builds the tabs in
 * setupTab, so the child fragment fields stay null until the view exists. Outside callers drive
 * the child fragments and the timer through the public methods, most of which return early when
 * this fragment is not added. The activity stored in onAttach backs the cache and toolbar calls
 * and is cleared in onDetach, after the running timer is cancelled.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.DateTimeUtil
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.helpers.widget.SlidingTabLayout
import com.braravia.zhapfan.viewmodels.model.Menu
import com.braravia.zhapfan.views.adapter.WithTitleAdapter

class OrderFragment : BaseFragment(), View.OnClickListener {

    /**
     * Set in onAttach and nulled in onDetach, so every !! use assumes the fragment is attached.
     */
    private var mContext: FragmentActivity? = null

    private var mView: View? = null
    private var mViewPager: ViewPager? = null
    private var mPagerAdapter: WithTitleAdapter? = null
    /**
     * Created in setupTab; the active and history tabs are the same class, told apart by the
     * boolean passed to newInstance.
     */
    private var mOpenOrderFragment: OpenOrderFragment? = null
    private var mActiveOrderFragment: OrderHistoryFragment? = null
    private var mOrderHistoryFragment: OrderHistoryFragment? = null
    private var mPagerSlidingTabStrip: SlidingTabLayout? = null

    private var mCountdownTimerTV: TextView? = null
    private var mCountdownTimerIV: ImageView? = null
    /**
     * Holds one timer at a time; setCountDownTimer cancels the previous one before replacing it.
     */
    private var mCountDownTimer: CountDownTimer? = null

    private var mCountDownTimerLL: RelativeLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_order, container, false)

        // mContext is non-null here because onAttach runs before onCreateView.
        setupToolBar(
            mContext!!, mView!!,
            false,
            false,
            false,
            null,
            title = "My Order",
            null
        )

        // Must precede setupTab, which reads the tab strip and pager; if they were unbound, the !!
        // on the tab strip in setupTab would throw.
        initializeComponent()
        setupTab()

        return mView
    }

    /**
     * Reloads both history tabs when a cached user with a non-empty id exists, otherwise clears
     * both; does nothing before setupTab has created the tabs.
     */
    fun refreshOrderHistory() {

        if (!isAdded) return

        if (mActiveOrderFragment != null &&
            mOrderHistoryFragment != null &&
            CacheManagerUtil.getUser(mContext!!) != null
        ) {
            val user = CacheManagerUtil.getUser(mContext!!)
            // A user with a null or empty id falls through to the clearing branch below.
            if (!StringUtil.isNullOrEmpty(user?.id)) {
                mActiveOrderFragment?.requestOrderHistory(true)
                mOrderHistoryFragment?.requestOrderHistory(true)
                return
            }
        }
        if (mActiveOrderFragment != null && mOrderHistoryFragment != null) {
            mActiveOrderFragment?.clearOrderHistory()
            mOrderHistoryFragment?.clearOrderHistory()
        }
    }

    /**
     *
     * Setup Tab Layout
     *
     */
    private fun setupTab() {

        mPagerSlidingTabStrip?.setCustomTabView(R.layout.tab_order_text, R.id.textView_tab_order)

        mPagerSlidingTabStrip?.setSelectedIndicatorColors(
            ContextCompat.getColor(
                requireContext(),
                R.color.color_tab_selected_icon
            )
        )
        mPagerSlidingTabStrip?.setDistributeEvenly(true)

        val fragments = ArrayList<Fragment>()
        val tabTitles = ArrayList<String>()

        // Tab positions 0, 1 and 2 follow this insertion order (Open, Active, History), which
        // switchTab callers and onPageSelected rely on.
        if (fragments.size == 0) {
            // open order
            mOpenOrderFragment = OpenOrderFragment()
            fragments.add(mOpenOrderFragment!!)
            tabTitles.add("Open")

            mActiveOrderFragment =
                OrderHistoryFragment.newInstance(OrderHistoryFragment.from_orders, true)
            fragments.add(mActiveOrderFragment!!)
            tabTitles.add("Active")

            // order histories
            mOrderHistoryFragment =
                OrderHistoryFragment.newInstance(OrderHistoryFragment.from_orders, false)
            fragments.add(mOrderHistoryFragment!!)
            tabTitles.add("History")
        }

        // Titles and fragments are matched by index, so both lists must stay the same length and
        // order.
        mPagerAdapter =
            WithTitleAdapter(requireActivity().supportFragmentManager, tabTitles, fragments)
        mViewPager?.adapter = mPagerAdapter
        // With a limit equal to the page count (3), all tabs stay alive, so the refresh and update
        // calls can reach tabs that are not on screen.
        mViewPager?.offscreenPageLimit = fragments.size
        mPagerSlidingTabStrip?.setViewPager(mViewPager)
        ViewUtil.reduceMarginsInTabs(
            mPagerSlidingTabStrip!!,
            ViewUtil.convertDpToPx(20f, mContext!!)
        )

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Only position 0 logs the open-tab event; positions 1 and 2 both log the
                // history-tab event.
                if (position == 0) {
                    sendEvent(
                        getString(R.string.ga_category_my_orders),
                        getString(R.string.ga_event_click_on_open_tab),
                        requireContext()
                    )
                } else {
                    sendEvent(
                        getString(R.string.ga_category_my_history),
                        getString(R.string.ga_event_click_on_history_tab),
                        requireContext()
                    )
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

        })
    }

    /**
     *
     * Initiate Components
     *
     */
    private fun initializeComponent() {
        mPagerSlidingTabStrip = mView?.findViewById(R.id.tab_order_sliding)
        mViewPager = mView?.findViewById(R.id.viewpager_order)
        mCountdownTimerTV = mView?.findViewById(R.id.textView_count_down)
        mCountdownTimerIV = mView?.findViewById(R.id.imageView_timer)
        mCountDownTimerLL = mView?.findViewById(R.id.relativeLayout_countdown_timer)
    }

    /**
     *
     * Update Orders Count
     *
     */
    fun updateOrderCount() {

        if (!isAdded) return

        // Acts only once the Open tab fragment exists and is attached.
        if (mOpenOrderFragment != null && mOpenOrderFragment!!.isAdded)
            mOpenOrderFragment!!.showSuccessPage(false, false)
    }

    fun removeOrders() {

        // Both the cached history and the Open tab's order are cleared only when the cached count
        // is above zero; a count of 0 leaves everything untouched.
        if (CacheManagerUtil.getOrderCount(mContext!!) > 0) {
            CacheManagerUtil.clearOrderHistory(mContext!!)
            if (mOpenOrderFragment != null) {
                mOpenOrderFragment!!.deleteOrder()
            }
        }
    }

    fun switchTab(position: Int) {

        if (!isAdded) return
        // Switches only after the Open and Active tabs are both attached; position is passed
        // unchecked, so it should be 0 to 2.
        if (mActiveOrderFragment != null && mActiveOrderFragment!!.isAdded) {
            if (mOpenOrderFragment != null && mOpenOrderFragment!!.isAdded) {
                mViewPager?.currentItem = position
            }
        }
    }

    /**
     *
     * Check Countdown Timer
     *
     */
    fun checkCountDownTimer(menu: Menu?) {

        if (!isAdded) return

        // A null menu stops any running timer and hides the countdown bar.
        if (menu == null) {
            if (mCountDownTimer != null) {
                mCountDownTimer!!.cancel()
            }
            mCountDownTimerLL?.visibility = View.GONE
        } else {
            setupToolBar(
                mContext!!, mView!!,
                false,
                false,
                false,
                null,
                title = "My Order",
                null
            )

            // The countdown shows only for a menu catered today; for any other date the bar is
            // hidden, but a running timer is not cancelled here.
            if (!DateTimeUtil.isCurrentDate(menu.cater_date)) {
                mCountDownTimerLL?.visibility = View.GONE
                return
            }

            // Both fields are force-unwrapped, so a menu for today missing either value throws.
            setCountDownTimer(
                DateTimeUtil.getCountDownTime(
                    menu.cater_date!!,
                    menu.cut_off_time!!
                )
            )
        }
    }

    /**
     *
     * finishCountdownTimer
     *
     */
    fun finishCountdownTimer() {

        if (!isAdded) return

        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()
        }
        mCountDownTimerLL?.visibility = View.GONE
        setupToolBar(
            mContext!!, mView!!,
            false,
            false,
            false,
            null,
            title = "My Order",
            null
        )
    }

    /**
     *
     * setCountDownTimer
     *
     *
     * @param remainingTime      remainingTime duration in seconds
     */
    private fun setCountDownTimer(remainingTime: Int) {

        // The bar is made visible before the timer starts, so it also appears for a zero or
        // negative duration.
        mCountDownTimerLL?.visibility = View.VISIBLE

        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()

            mCountdownTimerIV?.animation = null
            mCountdownTimerIV?.clearAnimation()
        }

        // Previous animation is cleared above so the blink restarts cleanly for the new timer.
        mCountdownTimerIV?.startAnimation(ViewUtil.preOrderBlinkAnimation())

        // Seconds become milliseconds with one tick per second; for example 90 gives 90000 ms, and
        // the first tick falls just under 90000 ms.
        mCountDownTimer = object : CountDownTimer((remainingTime * 1000).toLong(), 1000) {

            override fun onTick(millisUntilFinished: Long) {

                // Integer division truncates, so 89500 ms shows as 89 seconds.
                val second = (millisUntilFinished / 1000).toInt()
                mCountdownTimerTV?.visibility = View.VISIBLE
                mCountdownTimerTV?.text = DateTimeUtil.countDownTimerFormat(second)
                // The icon drawable is chosen from the remaining seconds on every tick.
                mCountdownTimerIV?.setImageDrawable(
                    DishesUtil.countdownTimerColor(
                        mContext,
                        second
                    )
                )
            }

            override fun onFinish() {
                // getString needs an attached fragment, so the finish handler bails out once
                // detached.
                if (!isAdded) return
                mCountdownTimerTV?.text = getString(R.string.countdown_timer_finish)
                mCountDownTimerLL?.visibility = View.GONE
            }
        }.start()
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        // Cancelled here so no later tick touches the views after mContext becomes null.
        mCountDownTimer?.cancel()
        mContext = null
    }


    /**
     *
     * Override onResume
     *
     */
    override fun onResume() {
        super.onResume()
        // mContext is non-null here because onResume runs between onAttach and onDetach.
        sendScreen(mContext!!, getString(R.string.ga_screen_open))
    }

    override fun onClick(view: View) {
    }
}
