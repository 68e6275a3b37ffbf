/*
 * Runs the home lunch-ordering screen by chaining three requests: the pickup location list, then
 * the menu for the saved location, then that location's delivery fee, and only after the fee
 * arrives is the menu drawn. setupDishMenu rebuilds the screen from a Menu, or from null to show
 * nine blank placeholder plates. A la carte choices live in the grid adapter and SingletonUtil's
 * dishesList, while a daily-special choice lives in isSpecialSelected and
 * lastSpecialSelectedPosition, and updateSelectedButton shows whichever is active on the add
 * button. Pressing that button writes the choice into the cached order history, resets the
 * selection and then either schedules a checkout reminder or validates the order. A countdown to
 * the cut-off time refetches the menu when it runs out.
 */
package com.braravia.zhapfan.views.fragment

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.DateTimeUtil
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.helpers.util.ImageUtil
import com.braravia.zhapfan.helpers.util.NotificationPublisherUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.helpers.widget.HeaderGridView
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.viewmodels.model.Menu
import com.braravia.zhapfan.viewmodels.model.Plates
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.LoginActivity
import com.braravia.zhapfan.views.adapter.DailySpecialLVAdapter
import com.braravia.zhapfan.views.adapter.DishGridViewAdapter
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.util.Locale

class HomeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Root view inflated in onCreateView. Every view lookup in initializeComponent goes through
     * it, so inflation must happen first.
     */
    private var mView: View? = null
    /**
     * Set in onAttach and cleared in onDetach. The many mContext!! calls below throw if they run
     * while the fragment is detached.
     */
    private var mContext: Context? = null
    /**
     * Holds nine null entries that stand in for dishes when there is no menu, so the grid still
     * draws empty plate slots.
     */
    private var mEmptyDishList: MutableList<Dishes?>? = null
    private var mDishGVAdapter: DishGridViewAdapter? = null
    private var mDailySpecialLVAdapter: DailySpecialLVAdapter? = null
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * Daily specials of the menu now shown. It is indexed by lastSpecialSelectedPosition and set
     * back to null at the start of every setupDishMenu.
     */
    private var mDailySpecialList: List<Dishes>? = null
    /**
     * Thumbnail of the chosen special. addSpecialDish treats non-null as proof that
     * lastSpecialSelectedPosition is a valid index, and the two are set and cleared together.
     */
    private var mLastSelectSpecialIV: ImageView? = null
    /**
     * Stays true until the first menu request returns or is skipped for lack of a location id.
     * While it is true, promptTmrOrderDialog shows nothing.
     */
    private var isFirstLaunchApp = true
    /**
     * True while a daily special, rather than a la carte dishes, is selected. It switches the
     * add-button wording to "order" and sends onClick down the daily_specials path.
     */
    var isSpecialSelected = false
    /**
     * The value 99 marks "no special selected". unselectDailySpecial checks for it before
     * indexing, and every other value is an index into mDailySpecialList.
     */
    private var lastSpecialSelectedPosition = 99
    private var timerWidth = 0
    /**
     * Rice size from 1 to 4, matching the tags on the four rice images. It starts at 3, is copied
     * into each new plate and is set back to 3 after every add.
     */
    private var riceAmountSize = 3
    /**
     * Holds the special's real id while onClick may overwrite it with "-1", so it can be written
     * back into mDailySpecialList once the order history is saved.
     */
    private var mLastSelectedID: String? = null  // save last selected id
    /**
     * Last non-empty location list from the server, handed to the pickup-location page. It stays
     * empty until a list request succeeds.
     */
    private var mLocationList: List<Location> = ArrayList()

    private var mTitleTopTV: TextView? = null
    private var mCountdownTimerTV: TextView? = null
    private var mCountdownTimerWidthTV: TextView? = null
    private var mCountdownTimerIV: ImageView? = null
    private var mLocationIV: ImageView? = null
    private var mLocationTV: TextView? = null
    private var mAddPlateTV: TextView? = null
    private var mClearIV: ImageView? = null
    private var mDishGV: HeaderGridView? = null
    private var mHeaderView: View? = null
    private var mLocationRL: RelativeLayout? = null
    private var mCountDownTimerRL: RelativeLayout? = null
    private var mDailySpecialLL: LinearLayout? = null
    private var mSpecialLL: LinearLayout? = null
    private var mHomeDishTitleTV: TextView? = null
    /**
     * The four rice images in tag order, so the list index plus one equals the rice size.
     */
    private var mRiceAmountImgList: ArrayList<ImageView>? = null
    private var mRiceAmountTV: TextView? = null

    /**
     * The order of steps matters: the toolbar and views must exist before requestLocationList,
     * whose callbacks end in setupDishMenu touching those views. onAttach has already set mContext
     * by this point.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_home, container, false)

        setupToolbar(false)

        initializeComponent()
        requestLocationList()
        return mView
    }

    /**
     * Only isPreOrder varies between calls; the title and other arguments stay fixed.
     * setupDishMenu calls this with true for a future-day menu and with false otherwise.
     */
    private fun setupToolbar(isPreOrder: Boolean) {
        setupToolBar(mContext!!, mView!!, false, true, isPreOrder,
                "", "Lunch Menu", null)
    }

    /**
     * The special-selection state is reset first because the special rows are rebuilt below, so
     * old indices and views would point at things that no longer exist. A null menu or a missing
     * cater_date takes the empty-state branch.
     */
    private fun setupDishMenu(dishesMenu: Menu?) {
        mLastSelectSpecialIV = null
        isSpecialSelected = false
        mDailySpecialList = null

        if (dishesMenu?.cater_date != null) {
            // The date check only runs when a cached order menu exists, because that menu is saved
            // only when something is added to the order.
            if (CacheManagerUtil.getOrderMenu(mContext!!).cater_date != null) {
                val newMenuDate = dishesMenu.cater_date + " " + dishesMenu.cut_off_time
                val oldMenuDate = CacheManagerUtil.getOrderMenu(mContext!!).cater_date + " " + CacheManagerUtil.getOrderMenu(mContext!!).cut_off_time
                // The cached order menu is compared against the incoming one by date plus cut-off
                // time. If the new menu is not on the day the order was built on, the pending order
                // is cleared.
                if (!DateTimeUtil.isSameDay(newMenuDate, oldMenuDate)) {
                    clearAllOrder(mContext!!)
                }
            }
            // The menu is saved before the branch below because promptTmrOrderDialog reads the
            // date back through CacheManagerUtil.getMenu.
            CacheManagerUtil.saveMenu(mContext!!, dishesMenu)
            // A menu dated other than today that has not timed out is handled as a pre-order, with
            // the countdown hidden. Otherwise a countdown to cut-off starts. If the SingletonUtil
            // instance is null, the comparison with false fails and the countdown branch is taken.
            if (!DateTimeUtil.isCurrentDate(dishesMenu.cater_date) && SingletonUtil.getInstance()?.isMenuTimeOut == false) { //Start pre-order
                setupToolbar(true)
                mCountDownTimerRL?.visibility = View.GONE
                (mContext as DashboardActivity).checkCountDown(null)
                promptTmrOrderDialog(false)
            } else {
                setupToolbar(false)
                // getCountDownTime returns seconds, which setCountDownTimer turns into
                // milliseconds.
                setCountDownTimer(DateTimeUtil.getCountDownTime(dishesMenu.cater_date!!, dishesMenu.cut_off_time!!)) //Start count down Timer
                (mContext as DashboardActivity).checkCountDown(dishesMenu)
            }
            CacheManagerUtil.saveOrderTemplate(mContext!!, dishesMenu.order_templates)
            // Starting from an empty a la carte list means the button shows a count of 0 and
            // updateSelectedButton hides the clear icon.
            SingletonUtil.getInstance()?.dishesList = ArrayList()
            updateSelectedButton(false, "", 0)
            if (mTitleTopTV != null) {
                mTitleTopTV?.setText(DateTimeUtil.convertDateToString(dishesMenu.cater_date!!))
            }
            //Setup Daily Special
            if (dishesMenu.daily_special_menu != null && dishesMenu.daily_special_menu!!.isNotEmpty()) {
                mDailySpecialList = dishesMenu.daily_special_menu
                if (mHomeDishTitleTV != null) {
                    // The a la carte section title shows only when the a la carte menu itself has
                    // dishes.
                    mHomeDishTitleTV?.visibility = if (dishesMenu.menu != null && dishesMenu.menu!!.isNotEmpty()) View.VISIBLE else View.GONE
                }
                mDailySpecialLL?.visibility = View.VISIBLE
                mSpecialLL?.removeAllViews()

                // Specials are laid out three to a row. i % 3 picks the column, and a new row is
                // inflated and added at column 0. For example, five specials give a full first row
                // and a second row filled in ll_1 and ll_2. The layout inflated on this line is
                // replaced at i = 0 and is never added.
                var topLevelLinearLayout: LinearLayout = layoutInflater.inflate(R.layout.list_item_horizontal, null).findViewById(R.id.linear_horizontal_item)
                for (i in dishesMenu.daily_special_menu!!.indices) {
                    val columnIndex = i % 3
                    if (columnIndex == 0) {
                        val row = layoutInflater.inflate(R.layout.list_item_horizontal, null)
                        topLevelLinearLayout = row.findViewById(R.id.linear_horizontal_item)
                        mSpecialLL?.addView(row)
                    }
                    val dishGridLayout = layoutInflater.inflate(R.layout.content_dish_grid_view, null)
                    // Column 1 goes to ll_2, column 2 to ll_3, and column 0 falls through to ll_1.
                    val localLinearLayout: LinearLayout = when (columnIndex) {
                        1 -> {
                            topLevelLinearLayout.findViewById(R.id.ll_2)
                        }
                        2 -> {
                            topLevelLinearLayout.findViewById(R.id.ll_3)
                        }
                        else -> {
                            topLevelLinearLayout.findViewById(R.id.ll_1)
                        }
                    }
                    val dishThumbnailIV = dishGridLayout.findViewById<ImageView>(R.id.imageView_dish_thumbnail)
                    val dishThumbnailBgIV = dishGridLayout.findViewById<ImageView>(R.id.imageview_selected_bg)
                    val textDishLL = dishGridLayout.findViewById<LinearLayout>(R.id.linearLayout_dish_full)
                    val emptyStateDishLL = dishGridLayout.findViewById<LinearLayout>(R.id.linearLayout_emptystate_text)
                    val titleDishTV = dishGridLayout.findViewById<TextView>(R.id.textView_dish_title)
                    val dishes = dishesMenu.daily_special_menu!![i]
                    titleDishTV.visibility = View.VISIBLE
                    emptyStateDishLL.visibility = View.GONE
                    titleDishTV.text = dishes.name
                    // Picasso is only called for a non-empty URL, so a dish without an image keeps
                    // the layout's default thumbnail.
                    dishes.image_url?.let { if (it.isNotEmpty()) Picasso.get().load(it).into(dishThumbnailIV) }
                    // The selected background is drawn to match the dish's isSelect flag, so a
                    // rebuilt row shows the state stored in the model.
                    DishesUtil.switchDishPlateSelected(dishes, dishThumbnailBgIV)
                    textDishLL.setOnClickListener {
                        // After the menu has timed out while payment is active, a tap only offers
                        // the renew dialog and does not change the selection.
                        if (SingletonUtil.getInstance()?.isMenuTimeOut == true  && SingletonUtil.getInstance()?.isPaymentActive == true) { //Prompt when menu is renewed/ menu time out
                            promptMenuRenewDialog()
                        } else {
                            // A special and a la carte dishes cannot both be selected. If the grid
                            // has any selected dish, the user must confirm, and the confirm button
                            // first deselects the grid and then selects this special.
                            if (mDishGVAdapter != null && mDishGVAdapter?.selectedDishNumber!! > 0) {//switch to daily special
                                (mContext as BaseActivity).promptDoubleButtonDialog(mContext, "Switch to a la carte",
                                        View.OnClickListener {
                                            (mContext as BaseActivity).dismissDoubleButtonDialog()
                                            mDishGVAdapter?.unselectAllDish()
                                            addSpecialDish(dishes, dishThumbnailIV, dishThumbnailBgIV, i) //Add special dish
                                        },
                                        View.OnClickListener { (mContext as BaseActivity).dismissDoubleButtonDialog() },
                                        getString(R.string.OK), requireContext().getString(R.string.dialog_change_location_option_2), null,
                                        "All selected zhapfan dishes will be deselected", false, false, SingletonUtil.getInstance()?.dishesList?.size
                                                ?: 0, null)
                            } else {
                                addSpecialDish(dishes, dishThumbnailIV, dishThumbnailBgIV, i) //Add special dish
                            }
                        }
                    }
                    localLinearLayout.addView(dishGridLayout)
                }
            } else {
                mDailySpecialLL?.visibility = View.GONE
            }
            // A new adapter is built on every rebuild, so any a la carte selection held by the old
            // adapter is dropped.
            mDishGVAdapter = DishGridViewAdapter(mContext!!, dishesMenu, this)
            if (mDishGV != null) mDishGV?.adapter = mDishGVAdapter
            SingletonUtil.getInstance()?.dishesList = ArrayList()
            mHomeDishTitleTV?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_dark_text))
            mAddPlateTV?.visibility = View.VISIBLE

        } else { //Setup on no menu date
            // Empty state. A null menu is cached, the countdown is stopped and hidden, and the add
            // button is hidden.
            setupToolbar(false)
            CacheManagerUtil.saveMenu(mContext!!, null)
            mHomeDishTitleTV?.visibility = View.VISIBLE
            mTitleTopTV?.text = ""
            mClearIV?.visibility = View.GONE
            mEmptyDishList = ArrayList() //Add empty dish plates
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            mEmptyDishList?.add(null)
            val menu = Menu()
            // The list holds only nulls, so the adapter receives null entries for all nine slots.
            menu.menu = mEmptyDishList as List<Dishes>?
            mDishGVAdapter = DishGridViewAdapter(mContext!!, menu, this)
            if (mDishGV != null) mDishGV?.adapter = mDishGVAdapter
            (mContext as DashboardActivity).checkCountDown(null)
            if (mCountDownTimer != null) mCountDownTimer?.cancel()
            mCountdownTimerTV?.setText("")
            mCountDownTimerRL?.visibility = View.GONE
            mDailySpecialLL?.visibility = View.GONE
            mHomeDishTitleTV?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_dish_empty_state_text))
            mAddPlateTV?.visibility = View.GONE
        }
        //Limit the countdown text width to the measured width of the second countdown view
        val vto = mCountdownTimerWidthTV?.viewTreeObserver
        // The listener removes itself on its first callback, so the width is measured once after
        // layout and then caps the live countdown text. Each call to setupDishMenu registers a
        // fresh listener.
        if (vto != null && vto.isAlive) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    mCountdownTimerWidthTV?.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                    timerWidth = mCountdownTimerWidthTV?.measuredWidth!!
                    mCountdownTimerTV?.maxWidth = timerWidth
                }
            })
        }
    }

    /**
     * Toggles a special. When a special is already selected and its id equals the tapped dish's id
     * (ignoring case), the tap deselects it. Otherwise the tapped special becomes the selection.
     * Example: special 0 is selected and special 2 is tapped, so 2 is marked selected, the
     * position becomes 2 and the button is enabled with its price.
     */
    private fun addSpecialDish(dishes: Dishes, dishThumbnailIV: ImageView, dishThumbnailBgIV: ImageView, position: Int) {
        var selectSameDishes = false
        if (mLastSelectSpecialIV != null) {
            // The index is safe here because mLastSelectSpecialIV is only non-null while
            // lastSpecialSelectedPosition holds a real index.
            val lastSelectedDish: Dishes? = mDailySpecialList?.get(lastSpecialSelectedPosition)
            selectSameDishes = lastSelectedDish?.id.equals(dishes.id, true)
        }
        val switchDish = mDailySpecialList?.get(position)
        switchDish?.isSelect = !selectSameDishes
        DishesUtil.switchDishPlateSelected(mDailySpecialList!![position], dishThumbnailBgIV)
        if (!selectSameDishes) {
            lastSpecialSelectedPosition = position
            mLastSelectSpecialIV = dishThumbnailIV
            isSpecialSelected = true
            // The count of 3 is passed so that updateSelectedButton's count > 2 test takes the
            // enabled branch for a single special.
            updateSelectedButton(true, if (dishes.price != null) StringUtil.returnPrice(dishes.price!!) else null, 3)
        } else {
            // The sentinel is set before unselectDailySpecial runs, so that method clears the
            // flags but skips its own list update, since isSelect was already set false above.
            lastSpecialSelectedPosition = 99
            unselectDailySpecial()
            updateSelectedButton(false, null, 0)
        }
    }

    /**
     * Builds the checkout-reminder notification. On Android 8 and later it is tied to the
     * "myChannelID" channel, which must already exist for the notification to appear.
     */
    private fun getNotification(content: String): Notification {
        val builder = Notification.Builder(mContext)
        builder.setContentTitle("Unfinished Order")
        builder.setContentText(content)
        builder.setSmallIcon(R.drawable.ic_stat_onesignal_default)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("myChannelID")
        }
        return builder.build()
    }

    /**
     * Posts a broadcast to NotificationPublisherUtil carrying notification id 1125 and the
     * notification itself. Because the request code and intent are always the same, the same
     * PendingIntent is reused, and a new call replaces any reminder already scheduled instead of
     * adding a second one.
     */
    private fun scheduleNotification(notification: Notification?, time: Long) {
        val notificationIntent = Intent(mContext, NotificationPublisherUtil::class.java)
        notificationIntent.putExtra(NotificationPublisherUtil.NOTIFICATION_ID, 1125)
        notificationIntent.putExtra(NotificationPublisherUtil.NOTIFICATION, notification)
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is added only from API 23, where the flag exists.
            PendingIntent.getBroadcast(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // The given time is in epoch seconds and already 10 minutes before the cut-off.
        val futureInMillis: Long = time * 1000
        val alarmManager = mContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The trigger is read on the RTC (wall) clock, in epoch milliseconds.
                // setExactAndAllowWhileIdle still fires while the device is in Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent)
            } else {
                // Before API 23 only setExact is available.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent)
            }
        }
    }

    /**
     * Tells the user the saved location no longer exists. The only button just closes the dialog.
     */
    fun promptBuildingsEmpty() {
        (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.dialog_uh_oh),
                "Oops! Looks like your location is not available anymore. Please select a new location again to order.",
                { (mContext as BaseActivity).dismissSingleButtonDialog() }, getString(R.string.OK))
    }

    /**
     * The dialog is suppressed during the first menu load after launch. Its date comes from the
     * cached menu, which setupDishMenu saves just before calling this, and a null cater_date
     * passes null into the string format.
     */
    private fun promptTmrOrderDialog(isPreorder: Boolean) {
        if (!isFirstLaunchApp) {
            (mContext as BaseActivity).promptSingleButtonDialog(mContext, "PRE-ORDER NOW!",
                    requireContext().getString(R.string.dialog_tmr_menu_renew_content_date,
                            CacheManagerUtil.getMenu(mContext!!).cater_date?.let { DateTimeUtil.convertDateToString(it) }),
                    { (mContext as BaseActivity).dismissSingleButtonDialog() }, "Okay")
        }
    }

    /**
     * The cut-off time is shown in 12-hour form, lowercased and with spaces removed, so an output
     * like "10:30 AM" would read "10:30am".
     */
    private fun promptCutOffTimeDialog() {
        val menu = CacheManagerUtil.getMenu(mContext!!)
        (mContext as BaseActivity).promptSingleButtonDialog(mContext, "CUT-OFF TIME",
                requireContext().getString(R.string.dialog_cut_off_time_desc,
                        DateTimeUtil.convert24hrTo12hr(menu.cut_off_time).toLowerCase(Locale.getDefault()).replace(" ", "")),
                { (mContext as BaseActivity).dismissSingleButtonDialog() }, "GOT IT")
    }

    /**
     * Logs an analytics event, then asks the user to start over on the new menu. Confirming clears
     * the order and its stacked fragments and resets isMenuTimeOut, so later special taps are
     * handled normally again.
     */
    fun promptMenuRenewDialog() {
        sendEvent(requireContext().getString(R.string.ga_category_home), requireContext().getString(R.string.ga_event_today_menu_expired_dialog), mContext!!)
        (mContext as BaseActivity).promptDoubleButtonDialog(mContext, requireContext().getString(R.string.dialog_menu_renew_title),
                View.OnClickListener {
                    clearAllOrder(mContext!!)
                    clearOrderStackedFragments(mContext!!)
                    SingletonUtil.getInstance()?.isMenuTimeOut = false
                    (mContext as BaseActivity).dismissDoubleButtonDialog()
                },
                View.OnClickListener { (mContext as BaseActivity).dismissDoubleButtonDialog() },
                requireContext().getString(R.string.dialog_proceed_option_1), "Cancel", null,
                requireContext().getString(R.string.dialog_menu_renew_content_date,
                        CacheManagerUtil.getMenu(mContext!!).cater_date?.let { DateTimeUtil.convertDateToString(it) }),
                false, false, SingletonUtil.getInstance()?.dishesList?.size
                ?: 0, null)
    }

    /**
     * Takes the remaining time in seconds, with one tick per second. For example, 90 becomes a
     * 90,000 ms timer. Each tick redraws the text and changes the icon color for the seconds left.
     */
    private fun setCountDownTimer(remainingTime: Int) {
        mCountDownTimerRL?.visibility = View.VISIBLE
        mCountdownTimerIV?.startAnimation(ViewUtil.preOrderBlinkAnimation())
        mCountDownTimer = object : CountDownTimer((remainingTime * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Milliseconds are cut down to whole seconds, so 59,400 ms shows as 59.
                val timerValue = (millisUntilFinished / 1000).toInt()
                mCountdownTimerTV?.visibility = View.VISIBLE
                mCountdownTimerTV?.text = DateTimeUtil.countDownTimerFormat(timerValue)
                mCountdownTimerIV?.setImageDrawable(DishesUtil.countdownTimerColor(mContext, timerValue))
            }

            override fun onFinish() {
                // onFinish can fire after the fragment has left its activity. Without this check,
                // requireContext would throw.
                if (isAdded) {
                    mCountdownTimerTV?.text = requireContext().getString(R.string.countdown_timer_finish)
                    mCountdownTimerIV?.animation = null
                    mCountdownTimerIV?.clearAnimation()
                    // Refetches the menu for the saved location. With no saved location,
                    // requestMenu goes straight to the empty state.
                    requestMenu(CacheManagerUtil.getSavedLocation(mContext!!)?.id)
                    // Without an active payment the order is dropped at once. Otherwise only the
                    // timeout flag is set, so the next special tap shows the renew dialog. A null
                    // isPaymentActive also takes the flag path.
                    if (SingletonUtil.getInstance()?.isPaymentActive == false) { //Clear order stacked fragments
                        clearAllOrder(mContext!!)
                        clearOrderStackedFragments(mContext!!)
                    } else {
                        SingletonUtil.getInstance()?.isMenuTimeOut = true
                    }
                }
            }
        }.start()
    }

    //Clear Daily Special selection
    fun unselectDailySpecial() {
        // Does nothing unless a special is selected. It clears the model's isSelect flag only when
        // the position is a real index, then returns the position to the sentinel.
        if (isSpecialSelected) {
            isSpecialSelected = false
            mLastSelectSpecialIV = null
            if (lastSpecialSelectedPosition != 99) {
                mDailySpecialList?.get(lastSpecialSelectedPosition)?.isSelect = false
            }
            lastSpecialSelectedPosition = 99
        }
    }

    /**
     * The button is enabled only when isSelect is true and count is above 2. For example, count 2
     * gives a disabled button with the clear icon shown, count 0 hides the clear icon, and count 3
     * with isSelect enables it. The enabled branch leaves the clear icon as it was.
     */
    fun updateSelectedButton(isSelect: Boolean, price: String?, count: Int): Unit? {
        return if (isSelect && count > 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAddPlateTV?.elevation = ViewUtil.convertDpToPx(1.8f, mContext!!).toFloat()
            }
            // The button text says "order" for a daily special and "plate" for a la carte, with
            // the price filled into the add_to_plate string.
            val text = if (isSpecialSelected) "order" else "plate"
            mAddPlateTV?.text = mContext?.getString(R.string.add_to_plate, text, price)
            mAddPlateTV?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_white))
            mAddPlateTV?.background = ContextCompat.getDrawable(requireContext(), R.drawable.selector_red_button)
            mAddPlateTV?.isEnabled = true
            Unit
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAddPlateTV?.elevation = 0f
            }
            mAddPlateTV?.isEnabled = false
            mClearIV?.visibility = if (count > 0) View.VISIBLE else View.GONE
            mAddPlateTV?.text = StringUtil.returnSelectMoreDishes(mContext!!, count)
            mAddPlateTV?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_red_add_plate))
            mAddPlateTV?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_select_dish_bg))
        }
    }

    /**
     * For a location, the name is shown only if it is not empty, and the location goes to the
     * singleton. The screen drops to the empty state until the fetched menu replaces it, then the
     * menu is requested and the location cached. For null, the prompt text turns red and
     * everything is cleared.
     */
    fun updateSelectedLocation(locationName: LocationName?) {
        if (locationName != null) {
            if (!StringUtil.isNullOrEmpty(locationName.name)) mLocationTV?.text = locationName.name
            mLocationTV?.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_dark_black))
            SingletonUtil.getInstance()?.setmSelectedLocation(locationName)
            setupDishMenu(null)
            sendEvent(requireContext().getString(R.string.ga_category_home), requireContext().getString(R.string.ga_event_select_pickup), mContext!!)
            requestMenu(locationName.id)
            CacheManagerUtil.saveLocation(mContext!!, locationName)
        } else {
            mLocationTV?.text = requireContext().getString(R.string.please_select)
            mLocationTV?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorZhapfanRed))
            SingletonUtil.getInstance()?.setmSelectedLocation(null)
            setupDishMenu(null)
            CacheManagerUtil.saveLocation(mContext!!, null)
        }
    }

    /**
     * An empty id skips the network and shows the empty state. A fetched menu is not shown here;
     * it is passed to requestDeliveryFee, and the screen updates only when that second call
     * finishes.
     */
    private fun requestMenu(id: String?) {
        if (StringUtil.isNullOrEmpty(id)) {
            setupDishMenu(null)
            isFirstLaunchApp = false
        } else {
            val apiClient = ApiClient(object : ApiClient.onResponseListener {
                override fun onLoading() {}
                override fun onFailure(response: String?) {
                    setupDishMenu(null)
                    isFirstLaunchApp = false
                }

                override fun onSuccess(response: String?) {
                    val postResult = Gson().fromJson(response, Menu::class.java)
                    requestDeliveryFee(postResult)
                    isFirstLaunchApp = false
                }
            })
            apiClient.callApiRequest(mContext, RequestController.GETRequest(requireContext().getString(R.string.api_menu, requireContext().getString(R.string.api_base_url), id)))
        }
    }

    /**
     * Only the URL template depends on whether the saved location has a unit_no; both templates
     * take just the location id. If the fee request fails, the whole menu is hidden.
     */
    private fun requestDeliveryFee(menu: Menu) {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {}
            override fun onFailure(response: String?) {
                setupDishMenu(null)
                isFirstLaunchApp = false
            }

            override fun onSuccess(response: String?) {
                val locationFee = Gson().fromJson(response, LocationName::class.java)
                CacheManagerUtil.saveOrderDelivery(mContext!!, locationFee.delivery_fee)
                // The location is checked again because it may have been cleared while the
                // requests were in flight. The cached menu is then set to the fetched menu even
                // when the screen shows the empty state.
                if (CacheManagerUtil.getSavedLocation(mContext!!) != null) setupDishMenu(menu) else setupDishMenu(null)
                CacheManagerUtil.saveMenu(mContext!!, menu)
            }
        })
        apiClient.callApiRequest(mContext, RequestController.GETRequest(
                if (StringUtil.isNullOrEmpty(CacheManagerUtil.getSavedLocation(mContext!!)?.unit_no))
                    requireContext().getString(R.string.api_delivery_fee, requireContext().getString(R.string.api_base_url), CacheManagerUtil.getSavedLocation(mContext!!)?.id)
                else
                    requireContext().getString(R.string.api_delivery_fee_with_custom, requireContext().getString(R.string.api_base_url), CacheManagerUtil.getSavedLocation(mContext!!)?.id)))
    }

    //Request building listing from dashboard - IF building is not available anymore, remove building, reset menu and disable the ability to order
    fun requestLocationListingForDashboard() {
        // Dashboard version of the location check, shown with a progress dialog the user cannot
        // cancel. Unlike requestLocationList, a found location is left as it is. A missing one
        // also rebuilds this fragment and deletes the order. An empty list changes nothing.
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }
            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
                val gson = Gson()
                val postResult = gson.fromJson(response, Array<Location>::class.java)
                val locList = ArrayList<Location>(postResult.toList())
                if (locList.isNotEmpty()) {
                    //Store buildings for the pick-up location page
                    mLocationList = locList
                    val allLocations: ArrayList<String?> = ArrayList()
                    //Save selected building
                    if (CacheManagerUtil.getSavedLocation(mContext!!) != null) {
                        var isLocationFound = false
                        for (i in locList.indices)
                            // Each Location in the response needs a non-null list, or the !!
                            // throws.
                            for (e in locList[i].list!!.indices) {
                                allLocations.add(locList[i].list?.get(e)?.area)
                                if (locList[i].list?.get(e)?.id == CacheManagerUtil.getSavedLocation(mContext!!)?.id) {
                                    isLocationFound = true
                                }
                            }
                        if (!isLocationFound) {
                            CacheManagerUtil.saveLocation(mContext!!, null)
                            setupDishMenu(null)
                            requestMenu(null)
                            refreshHomeFragment()
                            (mContext as DashboardActivity).deleteOrder()
                            promptBuildingsEmpty()
                        }
                    } else {
                        CacheManagerUtil.saveLocation(mContext!!, null)
                        setupDishMenu(null)
                        requestMenu(null)
                    }
                }
            }
        })
        apiClient.callApiRequest(mContext, RequestController.GETRequest(requireContext().getString(R.string.api_location_list, requireContext().getString(R.string.api_base_url))))
    }

    /**
     * Runs at startup from onCreateView. A failed request shows the empty state and the
     * location-unavailable dialog, while an empty list leaves the screen untouched.
     */
    private fun requestLocationList() {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {}
            override fun onFailure(response: String?) {
                setupDishMenu(null)
                promptBuildingsEmpty()
            }

            override fun onSuccess(response: String?) {
                val gson = Gson()
                val postResult = gson.fromJson(response, Array<Location>::class.java)
                val locList = ArrayList<Location>(postResult.toList())
                if (locList.isNotEmpty()) {
                    //Store buildings for the pick-up location page
                    mLocationList = locList
                    val allLocations: ArrayList<String?> = ArrayList()
                    //Save selected building
                    if (CacheManagerUtil.getSavedLocation(mContext!!) != null) {
                        var isLocationFound = false
                        for (i in locList.indices)
                            // The loop does not stop at the first match, so a location id
                            // appearing twice would call updateSelectedLocation, and request the
                            // menu, once for each match.
                            for (e in locList[i].list!!.indices) {
                                allLocations.add(locList[i].list!![e].area)
                                if (locList[i].list?.get(e)?.id == CacheManagerUtil.getSavedLocation(mContext!!)?.id) {
                                    val matchedLocation = locList[i].list?.get(e)
                                    val savedLocation = CacheManagerUtil.getSavedLocation(mContext!!)
                                    if (matchedLocation != null && savedLocation != null) {
                                        // The fresh server entry takes the user's saved unit_no
                                        // before being cached, so a custom unit number survives
                                        // the refresh. updateSelectedLocation then starts the menu
                                        // request.
                                        matchedLocation.unit_no = savedLocation.unit_no
                                    }
                                    CacheManagerUtil.saveLocation(mContext!!, matchedLocation) //Save user delivery address
                                    updateSelectedLocation(CacheManagerUtil.getSavedLocation(mContext!!))
                                    isLocationFound = true
                                }
                            }
                        if (!isLocationFound) {
                            CacheManagerUtil.saveLocation(mContext!!, null)
                            setupDishMenu(null)
                            requestMenu(null)
                            (mContext as DashboardActivity).deleteOrder()
                            promptBuildingsEmpty()
                        }
                    } else {
                        CacheManagerUtil.saveLocation(mContext!!, null)
                        setupDishMenu(null)
                        requestMenu(null)
                    }
                }
            }
        })
        apiClient.callApiRequest(mContext, RequestController.GETRequest(requireContext().getString(R.string.api_location_list, requireContext().getString(R.string.api_base_url))))
    }

    override fun onClick(view: View) {
        // Clicks are told apart by comparing view identity with the stored fields.
        when (view) {
            mAddPlateTV -> {
                // The text check is applied on top of the button's enabled state before any
                // ordering work.
                if (mAddPlateTV?.text != getString(R.string.select_plate)) {
                    // Needs splash details with a plate limit already loaded, or the !! throws.
                    // For example, with a limit of 5 and 5 plates already ordered, the full-order
                    // dialog is shown.
                    if (CacheManagerUtil.getOrderCount(mContext!!) < SingletonUtil.getInstance()?.splashDetails?.plate_limit!!) {
                        mDishGVAdapter?.unselectAllDish() // Deselect all dishes in Home Fragment

                        //Save order menu into cache
                        CacheManagerUtil.saveOrderMenu(mContext!!, CacheManagerUtil.getMenu(mContext!!))
                        // A shared order gets an empty plate code; otherwise a generated order
                        // number is used.
                        val orderID = if (CacheManagerUtil.getOrderShared(mContext!!)) { "" } else { DishesUtil.getOrderNO(mContext!!)!! }  //Get Order ID
                        CacheManagerUtil.saveOrderPurchased(mContext!!, false)
                        val orderHistory = CacheManagerUtil.getOrderHistory(mContext!!)
                        var dishesList: List<Dishes>? = SingletonUtil.getInstance()?.dishesList
                        orderHistory.delivery_fee = CacheManagerUtil.getOrderDelivery(mContext!!)
                        if (!isSpecialSelected) {
                            sendEvent(requireContext().getString(R.string.ga_category_home), requireContext().getString(R.string.ga_event_added_plate_dish, dishesList!!.size.toString()), mContext!!)
                            if (orderHistory.plates == null) {
                                orderHistory.plates = ArrayList()
                            }
                            val plate = Plates()
                            plate.rice_size = riceAmountSize
                            plate.dishes = dishesList
                            plate.id = "-1"
                            plate.plate_code = orderID
                            plate.is_delete = false
                            // Plates are numbered from 1 in the order they are added, so with 2
                            // plates already present the new one gets 3.
                            plate.toComparePosition = if (orderHistory.plates != null) orderHistory.plates!!.size + 1 else 1
                            plate.setDishesID()
                            orderHistory.plates?.add(plate)
                        } else {
                            // Special path: the whole specials list is used as dishesList, and
                            // only the selected entry is changed and appended.
                            dishesList = mDailySpecialList
                            if (orderHistory.daily_specials == null) {
                                orderHistory.daily_specials = ArrayList()
                                val plates = Plates()
                                dishesList?.get(lastSpecialSelectedPosition)?.quantity = 1
                                dishesList?.get(lastSpecialSelectedPosition)?.added = 1
                                plates.rice_size = riceAmountSize
                                plates.dishes = dishesList
                                plates.toComparePosition = 99
                                plates.plate_code = orderID
                                mLastSelectedID = dishesList?.get(lastSpecialSelectedPosition)?.id
                                // daily_special_id is copied from the id here because the id may
                                // be replaced with "-1" below.
                                dishesList?.get(lastSpecialSelectedPosition)?.daily_special_id = dishesList?.get(lastSpecialSelectedPosition)?.id
                            } else {
                                val plates = Plates()
                                dishesList?.get(lastSpecialSelectedPosition)?.quantity = 1
                                dishesList?.get(lastSpecialSelectedPosition)?.added = 1
                                plates.rice_size = riceAmountSize
                                plates.dishes = dishesList
                                plates.toComparePosition = 99
                                plates.plate_code = orderID
                                dishesList?.get(lastSpecialSelectedPosition)?.daily_special_id = dishesList?.get(lastSpecialSelectedPosition)?.id
                                mLastSelectedID = dishesList?.get(lastSpecialSelectedPosition)?.id
                            }
                            // Once an order has been created on the server, the special's id is
                            // set to "-1", the same marker given to new a la carte plates.
                            if (CacheManagerUtil.getOrderCreatedBoolean(mContext!!)) { //Assign new order id
                                dishesList?.get(lastSpecialSelectedPosition)?.id = "-1"
                            }
                            dishesList?.get(lastSpecialSelectedPosition)?.template_type = "special"
                            dishesList?.get(lastSpecialSelectedPosition)?.is_updated = false
                            dishesList?.get(lastSpecialSelectedPosition)?.is_delete = false
                            dishesList?.get(lastSpecialSelectedPosition)?.plate_code = orderID
                            dishesList?.get(lastSpecialSelectedPosition)?.plate_codes = dishesList?.get(lastSpecialSelectedPosition)?.plateCodes
                            // The selected special object itself is appended, with the quantity,
                            // type and plate code set above.
                            orderHistory.daily_specials?.add(dishesList!![lastSpecialSelectedPosition])
                            SingletonUtil.getInstance()?.dishesList = null
                        }
                        CacheManagerUtil.saveOrderHistory(mContext!!, orderHistory)
                        if (mDailySpecialList != null) {
                            if (mDailySpecialList?.size!! > 0 && isSpecialSelected) {
                                // mLastSelectedID puts back the real id, which may have been
                                // overwritten with "-1", so the on-screen special keeps it for the
                                // next add.
                                mDailySpecialList!![lastSpecialSelectedPosition].id = mLastSelectedID
                                unselectDailySpecial()
                            }
                        }
                        clearOrderStackedFragments(mContext!!)
                        (mContext as DashboardActivity?)!!.updateAddToPlate()
                        updateSelectedButton(false, null, 0)
                        setRiceAmountSelection(3)
                        // A new, unshared order that has not been created yet gets a cut-off
                        // reminder and the add-to-plate dialog. Otherwise the order is validated
                        // at once. Rescheduling replaces the earlier reminder because the
                        // PendingIntent is the same.
                        if (!CacheManagerUtil.getOrderShared(mContext!!) && !CacheManagerUtil.getOrderCreatedBoolean(mContext!!)) {
                            val alarmTime = CacheManagerUtil.getMenu(mContext!!).cut_off_time?.let {
                                DateTimeUtil.getAlarmTime(CacheManagerUtil.getMenu(mContext!!).cater_date!!, it).toLong()
                            }
                            if (alarmTime != null) {
                                scheduleNotification(getNotification("Hey! Just a gentle reminder that you have not checkout yet."), alarmTime)
                            }
                            promptAddToPlateDialog(mContext!!, this, dishesList)
                        } else {
                            requestValidateOrder(mContext!!, dishesList, false, false, null, this)
                        }
                    } else {
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, "Your Order is Full!",
                                "We currently support a maximum of ${SingletonUtil.getInstance()?.splashDetails?.plate_limit} plates per order.",
                                { (mContext as BaseActivity).dismissSingleButtonDialog() }, getString(R.string.OK))
                    }
                }
            }
            mLocationRL -> {
                // Opens the pickup page with the cached location list and this fragment, which
                // receives the chosen location through updateSelectedLocation.
                openHomeNewFragmentPage(PickUpLocationFragment.newInstance(this, mLocationList, 1))
            }
            mClearIV -> {
                // Clears both kinds of selection and returns the button to its zero-count state.
                SingletonUtil.getInstance()?.dishesList = ArrayList()
                mDishGVAdapter?.unselectAllDish()
                unselectDailySpecial()
                updateSelectedButton(false, null, 0)
            }
            mCountDownTimerRL -> {
                promptCutOffTimeDialog()
            }
        }
    }

    /**
     * Does nothing when the fragment is not attached. The result comes back to onActivityResult
     * under LOGIN_REQUEST.
     */
    fun startLoginActivity() {
        if (activity == null) {
            return
        }
        val intent = Intent(mContext, LoginActivity::class.java)
        startActivityForResult(intent, (mContext as BaseActivity).LOGIN_REQUEST)
        requireActivity().overridePendingTransition(R.anim.enter, 0)
    }

    /**
     * Selects exactly one rice image at index size - 1, so size 2 selects index 1, the "less"
     * image. A size outside 1 to 4 leaves every image unselected and the label empty. Needs
     * initializeComponent to have filled mRiceAmountImgList first.
     */
    private fun setRiceAmountSelection(selectedSize: Int) {
        val selectedIndex = selectedSize - 1
        mRiceAmountImgList!!.forEachIndexed { index, imageView ->
            imageView.isSelected = (index == selectedIndex)
        }
        riceAmountSize = selectedSize
        val riceAmountContent = when (riceAmountSize) {
            1 -> getString(R.string.rice_amount_header_title, getString(R.string.rice_amount_none))
            2 -> getString(R.string.rice_amount_header_title, getString(R.string.rice_amount_less))
            3 -> getString(R.string.rice_amount_header_title, getString(R.string.rice_amount_normal))
            4 -> getString(R.string.rice_amount_header_title, getString(R.string.rice_amount_extra))
            else -> ""
        }
        mRiceAmountTV?.text = riceAmountContent
        // The grid adapter receives the new size as well as this fragment.
        mDishGVAdapter?.setRiceAmountSize(riceAmountSize)
    }

    /**
     * The header is inflated on its own and added to the grid, so the location row, specials and
     * rice picker scroll with the dishes. The add button starts disabled until something is
     * selected.
     */
    fun initializeComponent() {
        mDishGV = mView?.findViewById(R.id.gridView_dish)
        mAddPlateTV = mView?.findViewById(R.id.textView_add_button)
        mTitleTopTV = mView?.findViewById(R.id.textView_title_top)
        mCountdownTimerTV = mView?.findViewById(R.id.textView_count_down)
        mCountdownTimerWidthTV = mView?.findViewById(R.id.textView_count_down2)
        mCountdownTimerIV = mView?.findViewById(R.id.imageView_timer)
        mClearIV = mView?.findViewById(R.id.imageView_clear)
        mCountDownTimerRL = mView?.findViewById(R.id.relativeLayout_countdown_timer)
        val inflater = (mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        mHeaderView = inflater.inflate(R.layout.header_home_gridview, null, false)
        mDailySpecialLL = mHeaderView?.findViewById(R.id.linearLayout_daily_special)
        mSpecialLL = mHeaderView?.findViewById(R.id.linear_special_item)
        mLocationIV = mHeaderView?.findViewById(R.id.imageView_location)
        mLocationRL = mHeaderView?.findViewById(R.id.relativeLayout_location)
        mLocationTV = mHeaderView?.findViewById(R.id.textView_select_location)
        mHomeDishTitleTV = mHeaderView?.findViewById(R.id.textView_home_dish_title)
        mRiceAmountTV = mHeaderView?.findViewById(R.id.textview_rice_amount)
        mLocationIV?.setImageDrawable(ImageUtil.getFilterDrawable(mContext!!, R.mipmap.img_icon_location, R.color.color_black))
        mDishGV?.addHeaderView(mHeaderView)
        mAddPlateTV?.setOnClickListener(this)
        mLocationRL?.setOnClickListener(this)
        mClearIV?.setOnClickListener(this)
        mCountDownTimerRL?.setOnClickListener(this)
        mAddPlateTV?.isEnabled = false

        // Rice Amount choice
        val riceAmountSelectListener = View.OnClickListener { view -> setRiceAmountSelection(view.tag as Int) }
        val ivNoRice = mHeaderView?.findViewById<ImageView>(R.id.img_no_rice)
        val ivLessRice = mHeaderView?.findViewById<ImageView>(R.id.img_less_rice)
        val ivNormalRice = mHeaderView?.findViewById<ImageView>(R.id.img_normal_rice)
        val ivExtraRice = mHeaderView?.findViewById<ImageView>(R.id.img_extra_rice)
        // Each image's tag holds its rice size, so one listener can serve all four through
        // setRiceAmountSelection.
        ivNoRice?.tag = 1
        ivLessRice?.tag = 2
        ivNormalRice?.tag = 3
        ivExtraRice?.tag = 4
        ivNoRice?.isSelected = false
        ivLessRice?.isSelected = false
        ivNormalRice?.isSelected = false
        ivExtraRice?.isSelected = false

        ivNoRice?.setOnClickListener(riceAmountSelectListener)
        ivLessRice?.setOnClickListener(riceAmountSelectListener)
        ivNormalRice?.setOnClickListener(riceAmountSelectListener)
        ivExtraRice?.setOnClickListener(riceAmountSelectListener)

        mRiceAmountImgList = ArrayList()
        ivNoRice?.let { mRiceAmountImgList?.add(it) }
        ivLessRice?.let { mRiceAmountImgList?.add(it) }
        ivNormalRice?.let { mRiceAmountImgList?.add(it) }
        ivExtraRice?.let { mRiceAmountImgList?.add(it) }
        //Set default selected image
        setRiceAmountSelection(riceAmountSize)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onResume() {
        super.onResume()
        sendScreen(requireContext(), getString(R.string.ga_screen_home))
    }

    /**
     * Detaching and reattaching rebuilds the fragment's view, which runs onCreateView again and so
     * requests the location list again.
     */
    fun refreshHomeFragment() {
        if (fragmentManager != null) {
            val ft = requireFragmentManager().beginTransaction()
            ft.detach(this).attach(this).commit()
        }
    }

    /**
     * A successful login closes the dialog, refreshes the profile and order history, and creates
     * the order without going to checkout. Any other result for the login request goes to the
     * failure handler, and other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == (mContext as BaseActivity).LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            (mContext as BaseActivity).dismissTripleButtonDialog()
            (mContext as DashboardActivity).updateProfile()
            (mContext as DashboardActivity).refreshOrderHistory()
            requestCreateOrder(mContext!!, isCheckout = false, null, false)
        } else {
            if (requestCode == (mContext as BaseActivity).LOGIN_REQUEST) {
                failFacebookRegister(mContext!!)
            }
        }
    }
}
