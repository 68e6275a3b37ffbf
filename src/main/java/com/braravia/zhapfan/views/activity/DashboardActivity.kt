/*
 * Hosts a three-page dashboard (home, order, settings fragments) in a pager driven by a tab
 * layout, with a count badge on the order tab read from the cache. Other classes reach the running
 * screen through the static instance and call its public methods to refresh fragments, switch tabs
 * or start the credit flow. The tab layout, pager and isActive flag live in the companion, so they
 * are shared state and are cleared in onDestroy. On creation it builds the pages once, may show
 * the onboarding dialog and jump to the order tab after a notification, then fetches a server
 * dialog message. Back presses first pop child pages stacked inside the current tab, found by a
 * tag prefix plus a counter kept in SingletonUtil, before falling back to the default behavior.
 */
package com.braravia.zhapfan.views.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.ImageUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.widget.NonSwipeableViewPager
import com.braravia.zhapfan.viewmodels.model.Menu
import com.braravia.zhapfan.viewmodels.model.Message
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.adapter.WithoutTitleAdapter
import com.braravia.zhapfan.views.fragment.CreditPaymentFragment
import com.braravia.zhapfan.views.fragment.HomeFragment
import com.braravia.zhapfan.views.fragment.OrderDetailsFragment
import com.braravia.zhapfan.views.fragment.OrderFragment
import com.braravia.zhapfan.views.fragment.PaymentFragment
import com.braravia.zhapfan.views.fragment.PaymentWebViewFragment
import com.braravia.zhapfan.views.fragment.SettingFragment
import com.braravia.zhapfan.views.fragment.UserCreditFragment
import com.bugsnag.android.Bugsnag
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.onesignal.OneSignal

import qiu.niorgai.StatusBarCompat

class DashboardActivity : BaseActivity(), TabLayout.OnTabSelectedListener {

    /**
     * Set to this in onCreate; the many mContext!! calls throw if a method runs before onCreate.
     */
    private var mContext: Context? = null
    /**
     * Tab icon views come from the inflated custom tab views in setTabImage and are recolored by
     * switchTabIconColor.
     */
    private var mHomeImage: ImageView? = null
    private var mOrderImage: ImageView? = null
    private var mSettingImage: ImageView? = null
    /**
     * Badge views inside the custom view of tab index 1; they stay null until setupTabIcons runs,
     * so badge updates before then are silently skipped.
     */
    private var mOrderNumberRL: RelativeLayout? = null
    private var mOrderNumberText: TextView? = null
    /**
     * Being non-null also acts as the built-once guard in populateFragments, so the repeated
     * initializeComponent calls from onResume never rebuild the pager.
     */
    private var mFragmentList: MutableList<Fragment>? = null
    private var mHomeFragment: HomeFragment? = null
    private var mOrderFragment: OrderFragment? = null
    private var mSettingFragment: SettingFragment? = null
    private var mWithoutTitleAdapter: WithoutTitleAdapter? = null
    /**
     * Last selected tab position, set only in onTabSelected; onBackPressed and openUserCredit use
     * it to pick which stacked pages to act on.
     */
    private var mCurrentPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        mContext = this
        // Published so other classes can call the public refresh methods; onDestroy clears it only
        // if it still points at this activity.
        instance = this

        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(mContext!!, R.color.color_status_bar), 1)

        // Must come before updateAddToPlate, because the badge views only exist after the custom
        // tab views are inflated.
        initializeComponent()
        updateAddToPlate()

        if (!CacheManagerUtil.getIsWelcomeMessageShown(mContext!!)) {
            promptOnboardingDialog(mContext)
            // Saved right after showing, so the onboarding dialog appears only while the cached
            // flag is false.
            CacheManagerUtil.saveIsWelcomeMessageShown(mContext!!, true)
        }

        // Requires SingletonUtil.instance to be non-null; the flag is reset after use so later
        // creations do not jump to the order tab again.
        if (SingletonUtil.instance!!.isNotification) {
            switchTabPosition(ConstantData.EXTRA_TAB_ORDER)
            switchOrderTabPosition(0)
            SingletonUtil.instance?.isNotification = false
            OneSignal.clearOneSignalNotifications()
        }

        requestDialog()
    }

    override fun onStart() {
        super.onStart()
        // isActive is true between onStart/onResume and onStop/onDestroy, which lets other code
        // check whether the dashboard is visible.
        isActive = true
        OneSignal.clearOneSignalNotifications()
    }

    override fun onDestroy() {
        super.onDestroy()
        isActive = false
        // The identity check keeps a late-destroyed older instance from clearing the references of
        // a newer one.
        if (instance === this) {
            instance = null
            mDashboardTabLayout = null
            mDashboardViewPager = null
        }
    }

    override fun onStop() {
        super.onStop()
        isActive = false
    }

    override fun onResume() {
        super.onResume()
        isActive = true

        // The extra is removed once handled, so the matching branch runs on the first resume only.
        when (intent.getStringExtra("FROM_ACTIVITY")) {
            "A" -> {
                // Refreshes the settings list, then writes the cached user back unchanged and tags
                // error reports with it; with no cached user Bugsnag gets null fields.
                updateProfile()

                val user = CacheManagerUtil.getUser(mContext!!)
                CacheManagerUtil.saveUser(mContext!!, user)

                Bugsnag.setUser(user?.id, user?.email, user?.fullName)
            }

            "B" -> {
                switchTabPosition(ConstantData.EXTRA_TAB_SETTING)
            }
        }
        intent.removeExtra("FROM_ACTIVITY")

        OneSignal.clearOneSignalNotifications()
        // Looks up the tab layout and pager again; populateFragments skips its body because the
        // fragment list already exists.
        initializeComponent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK reloads the home location listing, whatever the request code.
        when (resultCode) {
            Activity.RESULT_OK -> mHomeFragment?.requestLocationListingForDashboard()
        }
    }

    private fun requestDialog() {
        val request = ApiClient(object : ApiClient.onResponseListener {

            override fun onLoading() {

            }

            override fun onSuccess(response: String?) {
                // A null or empty message field means there is nothing to show, so the callback
                // ends quietly.
                val messageResponse = Gson().fromJson(response, Message::class.java)
                val isDialogNull = StringUtil.isNullOrEmpty(messageResponse?.message)
                if (isDialogNull) {
                    return
                }

                // The response can arrive after the user has left, so the dialog is shown only on
                // a live activity.
                if (!isFinishing && !isDestroyed) {
                    promptAPIDialog(this@DashboardActivity, messageResponse)
                }
            }

            override fun onFailure(response: String?) {

            }

        })

        // The URL is the api_get_dialog string formatted with the base URL, then wrapped in a GET
        // request; if mContext is null the request argument is null.
        request.callApiRequest(mContext, mContext?.resources?.let {
            return@let it.getString(R.string.api_base_url).let {
                return@let it.let {
                    return@let mContext?.resources?.run {
                        return@let getString(R.string.api_get_dialog, it)
                    }
                }
            }
        }?.let {
            return@let RequestController.GETRequest(it)
        })
    }

    /**
     * Only when the order fragment exists: stores the new status in the cached purchase history,
     * refreshes the order count and shows the first order sub-tab on the order tab.
     */
    fun refreshPaymentStatus(status: Int) {
        if (mOrderFragment != null) {
            val orderPurchasedMessage = CacheManagerUtil.getOrderPurchasedHistory(mContext!!)
            orderPurchasedMessage.status = status
            CacheManagerUtil.saveOrderPurchasedHistory(mContext!!, orderPurchasedMessage)
            mOrderFragment!!.updateOrderCount()
            switchOrderTabPosition(0)
            switchTabPosition(ConstantData.EXTRA_TAB_ORDER)
        }
    }

    fun checkCountDown(menu: Menu?) {
        mOrderFragment?.checkCountDownTimer(menu)
    }

    fun closeOrderCountDown() {
        mOrderFragment?.finishCountdownTimer()
    }

    fun updateAddToPlate() {
        // Example: a cached count of 3 shows the badge with "3"; 0 or below hides the whole badge
        // container.
        val quantity = CacheManagerUtil.getOrderCount(mContext!!)
        if (quantity > 0) {
            mOrderNumberRL?.visibility = View.VISIBLE
            mOrderNumberText?.text = "$quantity"
            mOrderNumberText?.visibility = View.VISIBLE
        } else {
            mOrderNumberRL?.visibility = View.GONE
        }
    }

    fun updateOrderPage() {
        mOrderFragment?.updateOrderCount()
    }

    fun updateProfile() {
        // The isAdded check avoids rebuilding the settings list before the fragment is attached.
        if (mSettingFragment != null && mSettingFragment!!.isAdded) {
            mSettingFragment!!.setupMoreList()
        }
    }

    /**
     * Reloads the home listing, then lets the home fragment prompt when the building list is
     * empty.
     */
    fun refreshBaseFragmentListing() {
        if (mHomeFragment != null) {
            mHomeFragment?.refreshHomeFragment()
            mHomeFragment?.promptBuildingsEmpty()
        }
    }

    fun deleteOrder() {
        mOrderFragment?.removeOrders()
    }

    fun refreshHomeFragmentListing() {
        if (mHomeFragment != null) {
            mHomeFragment?.refreshHomeFragment()
            mHomeFragment?.promptBuildingsEmpty()
        }
    }

    /**
     * Besides reloading home, clears the orders held by the order fragment.
     */
    fun refreshHomeFragment() {
        if (mHomeFragment != null) {
            mHomeFragment?.refreshHomeFragment()
            deleteOrder()
        }
    }

    fun refreshHome() {
        if (mHomeFragment != null) {
            mHomeFragment?.refreshHomeFragment()
            // Passing null resets the selected location on the home page.
            mHomeFragment?.updateSelectedLocation(null)
        }
    }

    fun refreshOrderHistory() {
        mOrderFragment?.refreshOrderHistory()
    }

    fun switchTabPosition(position: Int) {
        // Selecting a tab fires onTabSelected, which recolors icons and updates mCurrentPosition;
        // an unknown position or missing layout does nothing.
        mDashboardTabLayout?.getTabAt(position)?.select()
    }

    fun switchOrderTabPosition(position: Int) {
        mOrderFragment?.switchTab(position)
    }

    private fun populateFragments() {
        if (mFragmentList == null) {
            mFragmentList = ArrayList()
            mHomeFragment = HomeFragment()
            mFragmentList?.add(mHomeFragment as HomeFragment)
            mOrderFragment = OrderFragment()
            mFragmentList?.add(mOrderFragment as OrderFragment)
            mSettingFragment = SettingFragment()
            mFragmentList?.add(mSettingFragment as SettingFragment)
            // A limit of 4 exceeds the three pages, so all pages stay alive and the fragment
            // fields remain usable by the public methods.
            mDashboardViewPager?.offscreenPageLimit = 4
            mWithoutTitleAdapter = WithoutTitleAdapter(supportFragmentManager, mFragmentList!!)
            mDashboardViewPager?.adapter = mWithoutTitleAdapter
            // setupWithViewPager recreates the tabs from the adapter, so the custom tab views must
            // be set afterwards, which setupTabIcons does.
            mDashboardTabLayout?.setupWithViewPager(mDashboardViewPager)
            mWithoutTitleAdapter?.notifyDataSetChanged()

            setupTabIcons()
        }
    }

    private fun setupTabIcons() {
        setTabImage(0)
        setTabImage(1)
        setTabImage(2)

        mDashboardTabLayout?.setOnTabSelectedListener(this)
        // The first tab is highlighted by hand because the initial selection happened before this
        // listener was registered.
        switchTabIconColor(0, true)
    }

    private fun setTabImage(index: Int) {
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent; the view becomes the tab's custom view below.
        val view: View = inflater.inflate(R.layout.content_tab, null)
        val tabIcon = view.findViewById<ImageView>(R.id.imageView_tab_icon)
        when (index) {
            0 -> mHomeImage = tabIcon
            1 -> {
                mOrderImage = tabIcon
                mOrderNumberRL = view.findViewById(R.id.relativeLayout_plate_added_number)
                mOrderNumberText = view.findViewById(R.id.textView_plate_added_number)
            }
            else -> mSettingImage = tabIcon
        }
        switchTabIconColor(index, false)
        val tab = mDashboardTabLayout?.getTabAt(index)
        tab?.customView = view
    }

    /**
     * Positions outside 0 to 2 leave every icon unchanged.
     */
    private fun switchTabIconColor(position: Int, isSelect: Boolean) {
        if (position == 0) {
            mHomeImage?.setImageDrawable(ImageUtil.getFilterDrawable(mContext!!, R.mipmap.img_icon_nav_dishes, switchTabIconColourOnly(isSelect)))
        } else if (position == 1) {
            mOrderImage?.setImageDrawable(ImageUtil.getFilterDrawable(mContext!!, R.mipmap.img_icon_nav_order, switchTabIconColourOnly(isSelect)))
        } else if (position == 2) {
            mSettingImage?.setImageDrawable(ImageUtil.getFilterDrawable(mContext!!, R.mipmap.img_icon_nav_menu, switchTabIconColourOnly(isSelect)))
        }
    }

    private fun switchTabIconColourOnly(isSelect: Boolean): Int {
        return if (isSelect) R.color.color_tab_selected_icon else R.color.color_tab_icon
    }

    fun openUserCredit() {
        if (mSettingFragment != null) {
            switchTabPosition(ConstantData.EXTRA_TAB_SETTING)

            // When the settings tab already has stacked pages, the top one is "SETTING_" plus the
            // counter; UserCreditFragment is pushed only if the top is not already a credit,
            // credit payment or payment web page, so the flow is not opened twice.
            if (mCurrentPosition == ConstantData.EXTRA_TAB_SETTING && SingletonUtil.instance!!.settingFragmentCount!! > 0) {
                val currentFragment = supportFragmentManager.findFragmentByTag("SETTING_" + SingletonUtil.instance!!.settingFragmentCount)
                if (currentFragment !is UserCreditFragment
                    && currentFragment !is CreditPaymentFragment
                    && currentFragment !is PaymentWebViewFragment
                ) {
                    mSettingFragment?.openSettingNewFragmentPage(UserCreditFragment())
                }
            } else {
                mSettingFragment?.openSettingNewFragmentPage(UserCreditFragment())
            }
        }
    }

    fun goBackToOrderPageAfterTopup() {
        switchTabPosition(ConstantData.EXTRA_TAB_ORDER)

        // Local broadcast so receivers registered for the payment list tag can reload after a
        // top-up.
        val paymentListIntent = Intent(ConstantData.PAYMENT_LIST_RECEIVER_TAG)
        LocalBroadcastManager.getInstance(this).sendBroadcast(paymentListIntent)

    }

    private fun initializeComponent() {
        mDashboardTabLayout = findViewById(R.id.tablayout_dashboard)
        mDashboardViewPager = findViewById(R.id.viewpager_dashboard)

        populateFragments()
    }

    override fun onBackPressed() {
        // Each tab keeps its own counter; the top stacked page has tag prefix plus counter and the
        // one below it prefix plus counter minus 1, e.g. a setting counter of 2 removes
        // "SETTING_2" and looks at "SETTING_1".
        if (mCurrentPosition == ConstantData.EXTRA_TAB_HOME && SingletonUtil.instance!!.mHomeFragmentCount!! > 0) {
            // If no fragment has that tag, nothing is removed and the counter stays, but the back
            // press is still consumed.
            if (supportFragmentManager.findFragmentByTag("HOME_" + SingletonUtil.instance!!.mHomeFragmentCount) != null) {
                val homeFragment = supportFragmentManager.findFragmentByTag("HOME_" + SingletonUtil.instance!!.mHomeFragmentCount)
                val ft = supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                ft.remove(homeFragment!!).commit()
                SingletonUtil.instance!!.minusHomeFragmentCount()
            }
        } else if (mCurrentPosition == ConstantData.EXTRA_TAB_SETTING && SingletonUtil.instance!!.settingFragmentCount!! > 0) {
            val currentFragment = supportFragmentManager.findFragmentByTag("SETTING_" + SingletonUtil.instance!!.settingFragmentCount)
            val previousFragment = supportFragmentManager.findFragmentByTag("SETTING_" + (SingletonUtil.instance!!.settingFragmentCount!! - 1))
            if (currentFragment is PaymentWebViewFragment
                && previousFragment is CreditPaymentFragment
            ) {
                // Leaving the payment web page makes the credit payment page below poll for the
                // payment result with a 5000 argument.
                previousFragment.requestPaymentResultLoops(5000)
            }

            if (currentFragment is CreditPaymentFragment
                && previousFragment is UserCreditFragment
            ) {
                previousFragment.refreshUserCurrentCredit()
                // The success message is shown only when a payment was both made and successful.
                if (currentFragment.isPaymentMade && currentFragment.isPaymentSuccess) {
                    previousFragment.showPaymentSuccess()
                }
            }

            mSettingFragment?.setupMoreList()

            // With no fragment under the tag, the settings counter is not decreased.
            if (currentFragment != null) {
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                    .remove(currentFragment)
                    .commit()
                SingletonUtil.instance!!.minusSettingFragmentCount()
            }
        } else if (mCurrentPosition == ConstantData.EXTRA_TAB_ORDER && SingletonUtil.instance!!.mOrderFragmentCount!! > 0) {

            // With a payment web page on top of the order tab, the page below starts polling for
            // the result before the web page is removed.
            if (supportFragmentManager.findFragmentByTag("ORDER_" + SingletonUtil.instance!!.mOrderFragmentCount) is PaymentWebViewFragment) {
                val fragment = supportFragmentManager.findFragmentByTag("ORDER_" + (SingletonUtil.instance!!.mOrderFragmentCount!! - 1))
                if (fragment is PaymentFragment) {
                    fragment.requestPaymentResultLoops(5000)
                } else if (fragment is OrderDetailsFragment) {
                    fragment.requestPaymentResultLoops(5000)
                }

                val fragmentRemovePayment = supportFragmentManager.findFragmentByTag("ORDER_" + SingletonUtil.instance!!.mOrderFragmentCount)

                val ft = supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                ft.remove(fragmentRemovePayment!!).commit()
                SingletonUtil.instance!!.minusOrderFragmentCount()
            } else if (supportFragmentManager.findFragmentByTag("ORDER_" + SingletonUtil.instance!!.mOrderFragmentCount) != null) {
                val fragment = supportFragmentManager.findFragmentByTag("ORDER_" + SingletonUtil.instance!!.mOrderFragmentCount)
                if (fragment is PaymentFragment) {
                    // A payment page clears its order before it is removed.
                    fragment.clearOrderBeforeBack()
                }
                val ft = supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                ft.remove(fragment!!).commit()
                SingletonUtil.instance!!.minusOrderFragmentCount()
            }
        } else {
            // Reached when the current tab has no stacked pages, so the default back handling
            // runs.
            super.onBackPressed()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Hide the keyboard when touching outside the focused EditText
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Raw screen coordinates are compared with the global visible rect of the field;
                // the touch is still dispatched normally afterwards.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        switchTabIconColor(tab.position, true)
        mCurrentPosition = tab.position
        // Entering the order tab refreshes its order count.
        if (tab.position == ConstantData.EXTRA_TAB_ORDER) {
            mOrderFragment?.updateOrderCount()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        switchTabIconColor(tab.position, false)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    /**
     * Static state shared with other classes: the current instance, the tab layout used for
     * switching tabs, the pager and the visibility flag.
     */
    companion object {

        @JvmField
        var instance: DashboardActivity? = null
        var mDashboardTabLayout: TabLayout? = null
        private var mDashboardViewPager: NonSwipeableViewPager? = null
        @JvmField
        var isActive = false

    }

}
