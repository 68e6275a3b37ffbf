/*
 * Gives app fragments shared helpers for toolbar setup, the soft keyboard, stacking new pages over
 * the home, login, order and setting containers, and the network calls behind sign-up and
 * ordering. Page opens share one debounce timestamp and number their tags from counters held in
 * SingletonUtil, which clearOrderStackedFragments walks back down. Each request builds an
 * ApiClient whose listener shows and dismisses a progress dialog on the host and turns the reply
 * into dialogs or further calls. The ordering path runs from the location list check, to create or
 * validate order, to the share or confirm dialog, and on to PaymentFragment, reading and writing
 * the order, menu, user and saved location through CacheManagerUtil. Most callbacks cast the
 * context to BaseActivity or DashboardActivity, so the host must be one of those.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.DateTimeUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.model.OrderHistoryData
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.ZhapfanApplication
import com.google.gson.Gson

/*
 * BaseFragment extends from androidx.fragment.app.Fragment.
 */
open class BaseFragment: Fragment() {

    /**
     * Elapsed-realtime stamp of the last page open that was let through. The four
     * open...NewFragmentPage methods share it, so a second open of any kind within 1000 ms of the
     * first is dropped. It starts at 0, so the first open passes once the device has been up for
     * at least a second.
     */
    private var mItemClickTime: Long = 0

    /**
     * Fills the toolbar found inside the given view. The title is set in every case. isImageShown
     * picks between wiring the image click listener and writing date into the top title.
     * isTextShown false hides the countdown text and timer layout. isPreOrder turns the blinking
     * pre-order label on, with a tap opening an info dialog, or turns it off. The context must be
     * a BaseActivity for the pre-order tap.
     */
    fun setupToolBar(context: Context, view: View, isImageShown: Boolean, isTextShown: Boolean, isPreOrder: Boolean, date: String?, title: String?, imageOnClickListener: View.OnClickListener?) {
       val text_view_title = view.findViewById<TextView>(R.id.textView_title)
        val text_view_count = view.findViewById<TextView>(R.id.textView_count_down)
        val text_view_pre_order = view.findViewById<TextView>(R.id.textView_pre_order)
        val relative_layout_countdown_timer = view.findViewById<RelativeLayout>(R.id.relativeLayout_countdown_timer)

        // textView_title is used without a null check in every call, and the countdown views
        // whenever isTextShown is false, so the passed layout needs them in those cases.
        text_view_title.text = title
        if (isImageShown) {
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            imageView.setOnClickListener(imageOnClickListener)
        } else {
            val text_view_title_top = view.findViewById<TextView>(R.id.textView_title_top)
            text_view_title_top.text = date
            if (!isTextShown) {
                // INVISIBLE keeps the empty date slot in the layout, while the countdown views
                // below use GONE and give up their space. With isImageShown true this text is left
                // as the layout has it.
                text_view_title_top.visibility = View.INVISIBLE
            }
        }
        // This check is separate from the one above, so the countdown views are hidden on both the
        // image branch and the date branch.
        if (!isTextShown) {
            text_view_count.visibility = View.GONE
            relative_layout_countdown_timer.visibility = View.GONE
        }

        if (isPreOrder) {
            if (text_view_pre_order != null) {
                text_view_pre_order.visibility = View.VISIBLE
            }
            // The blink animation and the tap dialog are attached whenever isPreOrder is true. The
            // else branch clears both, so a reused toolbar does not keep blinking.
            text_view_pre_order.startAnimation(ViewUtil.preOrderBlinkAnimation())
            // The dialog body reads cater_date from the cached menu at tap time, not at setup
            // time, and the !! makes a menu without a cater date throw when the label is tapped.
            // The single button only dismisses the dialog.
            text_view_pre_order.setOnClickListener {
                (context as BaseActivity).promptSingleButtonDialog(
                    context,
                    "PRE-ORDERS ARE OPEN",
                    context.resources.getString(R.string.dialog_pre_order_content_date, DateTimeUtil.convertDateToString(CacheManagerUtil.getMenu(context).cater_date!!)),
                    View.OnClickListener {
                        (context as BaseActivity).dismissSingleButtonDialog()
                    },
                    "PRE-ORDER NOW")
            }
        } else {
            // clearAnimation stops a running blink, and the animation field is then nulled so the
            // label holds no reference to it before being hidden.
            text_view_pre_order?.let {
                it.clearAnimation()
                it.animation = null
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Resets the login page counter before finishing, so the next login flow tags its first page
     * from a fresh count instead of continuing from the pages of this one.
     */
    fun closeLoginActivity(context: FragmentActivity) {
        SingletonUtil.getInstance()?.loginFragmentCount = 0
        context.finish()
    }

    /**
     * Does nothing when no view in the activity has focus. Otherwise the keyboard is hidden for
     * that view's window, with no flags.
     */
    fun hideKeyboard(context: FragmentActivity) {
        val view = context.currentFocus
        if (view != null) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Focus is requested first so that the keyboard brought up by toggleSoftInput types into
     * editText. The toggle call acts on the window's keyboard as a whole and is not tied to
     * editText itself.
     */
    fun showKeyboard(context: FragmentActivity, editText: EditText ) {
        editText.requestFocus()
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    /**
     * Stacks a new page on the home container. A call within 1000 ms of the previous accepted open
     * returns silently. For example, an open at 5000 ms blocks a call at 5800 ms (800 < 1000) but
     * not one at 6000 ms. The page is added, not replaced, so earlier pages stay beneath it.
     */
    fun openHomeNewFragmentPage(fragment: Fragment?) {
        if (SystemClock.elapsedRealtime() - mItemClickTime < 1000) {
            return
        }
        // The stamp is taken as soon as the call is accepted, before the counter and the
        // transaction.
        mItemClickTime = SystemClock.elapsedRealtime()
        SingletonUtil.getInstance()?.plusHomeFragmentCount()
        // The counter is advanced first and then read into the tag, so the new page is HOME_n,
        // with n being the count after the increment. A null fragment throws at fragment!! after
        // the counter has already moved.
        requireFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).add(R.id.frame_home_fragment, fragment!!, "HOME_" + SingletonUtil.getInstance()?.mHomeFragmentCount).commit()
    }

    /**
     * tag only chooses the container. Any value containing FIRST_LAST_MOBILE_ goes to
     * frame_first_last_mobile_fragment, and everything else goes to frame_login_fragment. The
     * fragment's own tag is rebuilt from the prefix and the login counter, so the passed string is
     * not stored. requestVerificationCode passes LOGIN and gets a page tagged LOGIN_n in the login
     * container.
     */
    fun openLoginNewFragmentPage(fragment: Fragment?, tag: String) {
        if (SystemClock.elapsedRealtime() - mItemClickTime < 1000) {
            return
        }
        mItemClickTime = SystemClock.elapsedRealtime()
        // Both containers draw their numbers from the same login counter, which closeLoginActivity
        // resets.
        SingletonUtil.getInstance()?.plusLoginFragmentCount()
        if (tag.contains("FIRST_LAST_MOBILE_")) {
            requireFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).add(R.id.frame_first_last_mobile_fragment, fragment!!, "FIRST_LAST_MOBILE_" + SingletonUtil.getInstance()?.loginFragmentCount).commit()
        } else {
            requireFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).add(R.id.frame_login_fragment, fragment!!, "LOGIN_" + SingletonUtil.getInstance()?.loginFragmentCount).commit()
        }
    }

    /**
     * Stacks a page on the order container, tagged ORDER_ plus the order counter after it is
     * advanced. These are the tags that clearOrderStackedFragments looks up, from the current
     * count downward.
     */
    fun openOrderNewFragmentPage(fragment: Fragment?) {
        if (SystemClock.elapsedRealtime() - mItemClickTime < 1000) {
            return
        }
        mItemClickTime = SystemClock.elapsedRealtime()
        SingletonUtil.getInstance()?.plusOrderFragmentCount()
        requireFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).add(R.id.frame_order_fragment, fragment!!, "ORDER_" + SingletonUtil.getInstance()?.getmOrderFragmentCount()).commit()
    }

    /**
     * Uses the same debounce and add-on-top pattern as the other open methods, for the setting
     * container with SETTING_ tags.
     */
    fun openSettingNewFragmentPage(fragment: Fragment?) {
        if (SystemClock.elapsedRealtime() - mItemClickTime < 1000) {
            return
        }
        mItemClickTime = SystemClock.elapsedRealtime()
        SingletonUtil.getInstance()?.plusSettingFragmentCount()
        requireFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).add(R.id.frame_setting_fragment, fragment!!, "SETTING_" + SingletonUtil.getInstance()?.settingFragmentCount).commit()
    }

    /**
     * Pages were tagged ORDER_1 to ORDER_n as they were opened, so this removes them from the
     * highest number down. The shared order count is decremented after each tag, whether or not a
     * page still holds it, until it reaches 0. For example, a count of 3 removes ORDER_3, then
     * ORDER_2, then ORDER_1.
     */
    fun clearOrderStackedFragments(context: Context) {
        // The !! makes a missing SingletonUtil instance throw here instead of skipping the loop.
        val fragment_count = SingletonUtil.getInstance()?.getmOrderFragmentCount()
        if (fragment_count!!>0) {
            while (SingletonUtil.getInstance()?.getmOrderFragmentCount() != 0) {
                // The lookup goes through the host activity's supportFragmentManager, so context
                // must be a FragmentActivity, while the open methods add pages through
                // requireFragmentManager.
                val previousFragment = (context as FragmentActivity).supportFragmentManager.findFragmentByTag("ORDER_" + SingletonUtil.getInstance()?.getmOrderFragmentCount())
                if (previousFragment != null) {
                    // Each page is removed in its own transaction with the reverse slide
                    // animation. commit only schedules the removal, so the pages leave after this
                    // loop has finished counting down.
                    val transaction = context.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                    transaction.remove(previousFragment).commit()
                }
                // The count is lowered for every tag, so the next lookup targets the next lower tag.
                SingletonUtil.getInstance()?.setmOrderFragmentCount(SingletonUtil.getInstance()?.getmOrderFragmentCount()!! - 1)
            }
        }
    }

    /**
     * The activity's back handling runs first, and then the keyboard is hidden for whatever holds
     * focus afterwards.
     */
    fun onBackPressed(context: FragmentActivity) {
        context.onBackPressed()
        hideKeyboard(context)
    }

    /**
     * Posts the cached user to the register endpoint. A reply with success true shows a
     * verify-email dialog whose button closes the login activity. A reply with success false shows
     * the text chosen by handleErrorRespond. A transport failure shows the same error dialog if
     * its body parses, and does nothing past dismissing the progress dialog if the body is null or
     * does not parse.
     */
    fun requestSignUp(context: FragmentActivity) {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (context as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (context as BaseActivity).dismissProgressDialog()
                // Gson returns null for a null or empty body, so such a success reply only
                // dismisses the progress dialog. Malformed JSON is not caught here, unlike in
                // onFailure.
                val parsedResponse = Gson().fromJson<Response>(response, Response::class.java)
                if (parsedResponse != null) {
                    if (parsedResponse.success) {
                        (context as BaseActivity).promptSingleButtonDialog(
                            context,
                            "VERIFY YOUR EMAIL",
                            parsedResponse.message,
                            View.OnClickListener {
                                (context as BaseActivity).dismissSingleButtonDialog()
                                // Closing resets the login page counter as well as finishing the
                                // host, so the login stack begins fresh on the next visit.
                                closeLoginActivity(context)
                            },
                            "OKAY"
                        )
                    } else {
                        val errorDetail = handleErrorRespond(context, parsedResponse)
                        (context as BaseActivity).promptSingleButtonDialog(
                            context,
                            "Sign Up Fail",
                            errorDetail,
                            View.OnClickListener {
                                (context as BaseActivity).dismissSingleButtonDialog()
                            },
                            context.getString(R.string.OK)
                        )

                    }
                }
            }

            override fun onFailure(response: String?) {
                (context as BaseActivity).dismissProgressDialog()
                if (response != null) {
                    try {
                        val parsedResponse = Gson().fromJson<Response>(response, Response::class.java)
                        val errorDetail = handleErrorRespond(context, parsedResponse)
                        (context as BaseActivity).promptSingleButtonDialog(
                            context,
                            "Sign Up Fail",
                            errorDetail,
                            View.OnClickListener {
                                (context as BaseActivity).dismissSingleButtonDialog()
                            },
                            context.getString(R.string.OK)
                        )
                    } catch (e: Exception) {
                        // An unparsable error response is ignored
                    }
                }
            }
        })
        // The body is the user read from cache when the request is built, so whatever was saved
        // into it before this call is what the server receives. The URL is the api_register format
        // filled with the base URL.
        apiClient.callApiRequest(
            context,
            RequestController.POSTRequest(
                context.getString(
                    R.string.api_register,
                    context.getString(R.string.api_base_url)
                ),
                CacheManagerUtil.getUser(context)
            )
        )
    }

    /**
     * Posts the cached user to the mobile verification endpoint. Success is decided by the reply
     * message equalling the OK string, not by a success flag. A match opens FourDigitCodeFragment
     * on the login stack, and any other message is shown as an error under the Sign Up Fail title.
     */
    fun requestVerificationCode(context: Context) {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (context as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (context as BaseActivity).dismissProgressDialog()
                val parsedResponse = Gson().fromJson<Response>(response, Response::class.java)
                if (parsedResponse != null) {
                    // This getString belongs to the fragment, so the fragment must still be
                    // attached when the reply arrives, or it throws IllegalStateException. The
                    // page open is also subject to the shared 1000 ms debounce.
                    if (parsedResponse.message == getString(R.string.OK)) {
                        openLoginNewFragmentPage(FourDigitCodeFragment(), "LOGIN")
                    } else {
                        val errorDetail = handleErrorRespond(context, parsedResponse)
                        (context as BaseActivity).promptSingleButtonDialog(
                            context,
                            "Sign Up Fail",
                            errorDetail,
                            View.OnClickListener {
                                (context as BaseActivity).dismissSingleButtonDialog()
                            },
                            getString(R.string.OK)
                        )
                    }
                }
            }

            override fun onFailure(response: String?) {
                (context as BaseActivity).dismissProgressDialog()
                if (response != null) {
                    try {
                        val parsedResponse = Gson().fromJson<Response>(response, Response::class.java)
                        val errorDetail = handleErrorRespond(context, parsedResponse)
                        (context as BaseActivity).promptSingleButtonDialog(
                            context,
                            "Sign Up Fail",
                            errorDetail,
                            View.OnClickListener {
                                (context as BaseActivity).dismissSingleButtonDialog()
                            },
                            getString(R.string.OK)
                        )
                    } catch (e: Exception) {
                        // An unparsable error response is ignored
                    }
                }
            }
        })
        apiClient.callApiRequest(
            context,
            RequestController.POSTRequest(
                context.getString(
                    R.string.api_mobile_verification,
                    context.getString(R.string.api_base_url)
                ),
                CacheManagerUtil.getUser(context)
            )
        )
    }

    /**
     * Shows an error dialog built from a raw error body and does nothing for null. Text that fails
     * to parse falls back to error_desc. An empty body parses to null, which fails the non-null
     * parameter check of handleErrorRespond and lands in the same fallback.
     */
    fun showHandledError(context: Context, response: String?) {
        if (response != null) {
            val errorTitle = context.getString(R.string.error)
            var errorDetail :String?
            try {
                val parsedResponse = Gson().fromJson<Response>(response, Response::class.java)
                errorDetail = handleErrorRespond(context, parsedResponse)
            } catch (e: Exception) {
                errorDetail = context.getString(R.string.error_desc)
            }
            (context as BaseActivity).promptSingleButtonDialog(
                context,
                errorTitle,
                errorDetail,
                View.OnClickListener {
                    (context as BaseActivity).dismissSingleButtonDialog()
                },
                getString(R.string.OK)
            )
        }
    }

    /**
     * Chooses one line to show for a failed Response: the message if present, else the first email
     * error, else the first mobile_number error, else the literal ERROR. For example, a reply with
     * no message and an error.email of [taken] gives taken, and one with neither a message nor
     * field errors gives ERROR.
     */
    fun handleErrorRespond(context: Context?, response: Response): String? {
        if (response.message != null) {
            return response.message
        } else {

            if (response.error?.email != null) {
                return response.error?.email!![0]
            } else if (response.error?.mobile_number != null) {
                return response.error?.mobile_number!![0]
            }
        }
        return "ERROR"
    }

    /**
     * Removes the cached order history and then asks the dashboard to redraw both the add-to-plate
     * state and the order page, so context must be the DashboardActivity.
     */
    fun clearAllOrder(context: Context) {
        CacheManagerUtil.clearOrderHistory(context)
        (context as DashboardActivity).updateAddToPlate()
        (context as DashboardActivity).updateOrderPage()
    }

    // Shown after a plate is added: invite friends, add more plates or checkout
    fun promptAddToPlateDialog(context: Context, homeFragment: HomeFragment?, orderingItem: List<Dishes>?) {
        (context as BaseActivity).promptTripleButtonDialog(
            context,
            getString(R.string.dialog_added_plate_title),
            null,
            null,
            View.OnClickListener {

                // A guest, meaning no cached user or a user without an id, is sent to login, and
                // the dialog stays open because this branch does not dismiss it. The else-if
                // re-reads the same cache and covers exactly the remaining case.
                if (CacheManagerUtil.getUser(context) == null || CacheManagerUtil.getUser(context)?.id == null) {
                    homeFragment?.startLoginActivity()
                } else if (CacheManagerUtil.getUser(context) != null && CacheManagerUtil.getUser(context)?.id != null) {
                    (context as BaseActivity).dismissTripleButtonDialog()

                    // Analytics - invite friends
                    this.sendEvent(context.resources.getString(R.string.ga_category_home), context.resources.getString(R.string.ga_event_plate_added_invite_friends), context)

                    // Invite friends continues through requestLocationList, which ends either in
                    // creating the order or in showing the share dialog.
                    requestLocationList(context)
                }
            },
            View.OnClickListener {
                // Analytics - add more plates
                this.sendEvent(context.resources.getString(R.string.ga_category_home), context.resources.getString(R.string.ga_event_plate_added_more_plates), context)

                (context as BaseActivity).dismissTripleButtonDialog()
            },
            View.OnClickListener {
                // Analytics - checkout
                this.sendEvent(context.resources.getString(R.string.ga_category_home), context.resources.getString(R.string.ga_event_plate_added_checkout), context)

                (context as BaseActivity).dismissTripleButtonDialog()
                (context as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_ORDER)
                (context as DashboardActivity).switchOrderTabPosition(0)
            },
            getString(R.string.dialog_added_plate_option_1),
            getString(R.string.dialog_added_plate_option_2),
            getString(R.string.dialog_added_plate_option_3),
            true,
            orderingItem,
            null
        )
        // The shared dishes list is cleared right after the dialog is built from orderingItem. The
        // plate counts that promptShareDialog and promptConfirmDialog read from it are therefore 0
        // until something sets the list again.
        SingletonUtil.getInstance()?.dishesList = null
    }

    /**
     * Offers to share the order's share code. Sharing opens the system chooser, marks the cached
     * order as shared and refreshes the order page. That shared flag later selects the analytics
     * event and the estimated-time text in promptConfirmDialog. The body gives the menu cut-off in
     * 12-hour form and says today or tomorrow depending on whether the cater date is the current
     * date.
     */
    fun promptShareDialog(context: Context) {
        (context as BaseActivity).promptDoubleButtonDialog(
            context,
            context.resources.getString(R.string.dialog_share_link_title),
            View.OnClickListener {

                // Analytics - share with friends
                this.sendEvent(context.resources.getString(R.string.ga_category_my_orders), context.resources.getString(R.string.ga_event_click_on_share_with_friends), context)

                // The share code is read from the cached order at tap time, so a code saved by
                // requestCreateOrder just before this dialog is the one sent.
                shareToOthers(CacheManagerUtil.getOrderHistory(context).share_code)
                (context as BaseActivity).dismissDoubleButtonDialog()

                // The flag is saved once the chooser has been launched, whether or not a target is
                // then picked.
                CacheManagerUtil.saveOrderShared(context, true)
                (context as DashboardActivity).updateOrderPage()
            },
            View.OnClickListener {
                (context as BaseActivity).dismissDoubleButtonDialog()
            },
            context.resources.getString(R.string.dialog_share_link_option_1),
            context.resources.getString(R.string.dialog_change_location_option_2),
            CacheManagerUtil.getOrderHistory(context).share_code?.substring(8),
            context.resources.getString(R.string.dialog_share_link_content,
                DateTimeUtil.convert24hrTo12hr(CacheManagerUtil.getMenu(context).cut_off_time),
                if (DateTimeUtil.isCurrentDate(CacheManagerUtil.getMenu(context).cater_date)) "today" else "tomorrow"),
            false,
            false,
            if (SingletonUtil.getInstance()?.dishesList != null) SingletonUtil.getInstance()?.dishesList!!.size else 0,
            null
        )
    }

    /**
     * Sends the checkout analytics event on every call, before the dialog appears. The title says
     * Confirm Order when the cater date is today and Confirm Pre-Order otherwise. The body fills
     * the estimated-time string with the cater date, the saved location's delivery window and a
     * building line. Proceed revalidates the location list and the order before payment, and Go
     * back only dismisses.
     */
    fun promptConfirmDialog(isCreate: Boolean, context: Context, openOrderFragment: OpenOrderFragment?, orderingItem: List<Dishes>?) {
        // Analytics - confirm order at checkout
        this.sendEvent(context.getString(R.string.ga_category_my_orders), context.getString(R.string.ga_event_click_on_checkout_confirm_order), context)


        val buildingLocation = CacheManagerUtil.getSavedLocation(context)
        val title = if (DateTimeUtil.isCurrentDate(CacheManagerUtil.getMenu(context).cater_date)) "Confirm Order" else "Confirm Pre-Order"
        // The building line is the location name plus unit_no, or plus pickup_location when
        // unit_no is null or empty. For example, name Tower A with unit_no 12-03 gives Tower A,
        // 12-03, and with no unit number and pickup_location Lobby it gives Tower A, Lobby. With
        // no saved location, the nullable parts print as null.
        val buildingName = buildingLocation?.name + ", " + if (StringUtil.isNullOrEmpty(buildingLocation?.unit_no)) buildingLocation?.pickup_location else buildingLocation?.unit_no
        (context as BaseActivity).promptDoubleButtonDialog(
            context,
            title,
            View.OnClickListener {
                // The shared flag set by promptShareDialog decides which of the two proceed events
                // is logged.
                if (CacheManagerUtil.getOrderShared(context)) {
                    // Analytics - proceed to pay in share mode
                    this.sendEvent(context.resources.getString(R.string.ga_category_my_orders),
                        context.resources.getString(R.string.ga_event_cfm__share_mode_click_on_proceed_to_pay), context)
                } else {
                    // Analytics - proceed to pay
                    this.sendEvent(context.resources.getString(R.string.ga_category_my_orders),
                        context.resources.getString(R.string.ga_event_cfm_click_on_proceed_to_pay), context)
                }
                // The location check runs asynchronously and shows no progress dialog of its own.
                // This dialog is therefore dismissed at once, and the next visible step is
                // whatever requestValidateOrder shows.
                requestLocationListUponConfirmation(context, openOrderFragment, orderingItem)
                (context as BaseActivity).dismissDoubleButtonDialog()
            },
            View.OnClickListener {
                (context as BaseActivity).dismissDoubleButtonDialog()
            },
            getString(R.string.dialog_change_location_option_1),
            getString(R.string.go_back),
            null,
            getString(
                if (CacheManagerUtil.getOrderShared(context)) R.string.estimated_time else R.string.estimated_time_without_share,
                DateTimeUtil.convertDateToString(CacheManagerUtil.getMenu(context).cater_date!!),
                CacheManagerUtil.getSavedLocation(context)?.delivery_time_start,
                CacheManagerUtil.getSavedLocation(context)?.delivery_time_end,
                buildingName),
            false,
            true,
            if (SingletonUtil.getInstance()?.dishesList != null) SingletonUtil.getInstance()?.dishesList!!.size else 0,
            null
        )
    }

    // Add new plate
    private fun requestLocationList(context: Context) {
        // Collects every area from the server's building list to check that the saved location is
        // still served. Areas are gathered only when a location is saved. With none, the list
        // stays empty, contains is false, and the order is deleted and the listing refreshed. An
        // empty building list instead clears the saved location.
        val locationListing = ArrayList<String?>()
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (context as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (context as BaseActivity).dismissProgressDialog()
                val buildings: Array<Location> = Gson().fromJson<Array<Location>>(response, Array<Location>::class.java)
                var buildingList: List<Location> = ArrayList(listOf(*buildings))
                if (buildingList.isNotEmpty()) {
                    if (CacheManagerUtil.getSavedLocation(context) != null) {
                        for (i in buildingList.indices) {
                            // Each building must carry a non-null list, or list!! throws.
                            for (j in buildingList[i].list!!.indices) {
                                locationListing.add(buildingList[i].list?.get(j)?.area)
                            }
                        }
                    }
                    // When the saved area is served, an order without a share code is created
                    // first, and requestCreateOrder shows the share dialog after it returns. An
                    // order that already has a share code goes straight to the share dialog.
                    if (locationListing.contains(CacheManagerUtil.getSavedLocation(context)?.area)) {
                        if (StringUtil.isNullOrEmpty(CacheManagerUtil.getOrderHistory(context).share_code))
                            requestCreateOrder(context,false, null, false)
                        else
                            promptShareDialog(context)
                    } else {
                        (context as DashboardActivity).deleteOrder()
                        (context as DashboardActivity).refreshBaseFragmentListing()
                    }
                } else {
                    CacheManagerUtil.saveLocation(context, null)
                }
            }

            // Failures are silent here, apart from dismissing the progress dialog shown in onLoading.
            override fun onFailure(response:String?) {
                (context as BaseActivity).dismissProgressDialog()
            }
        })
        apiClient.callApiRequest(
            context,
            RequestController.GETRequest(
                context.getString(
                    R.string.api_location_list,
                    context.getString(R.string.api_base_url)
                )
            )
        )
    }

    // Confirmation Flow
    private fun requestLocationListUponConfirmation(context: Context, openOrderFragment: OpenOrderFragment?, orderingItem: List<Dishes>?) {
        // Runs the same area check as requestLocationList, but silently: there is no progress
        // dialog and no reaction on failure, and a match leads to validation instead of creation.
        val locationListing = ArrayList<String?>()
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {
                val buildings: Array<Location> = Gson().fromJson<Array<Location>>(response, Array<Location>::class.java)
                var buildingList: List<Location> = ArrayList(listOf(*buildings))
                if (buildingList.isNotEmpty()) {
                    if (CacheManagerUtil.getSavedLocation(context) != null) {
                        for (i in buildingList.indices) {
                            for (j in buildingList[i].list!!.indices) {
                                locationListing.add(buildingList[i].list?.get(j)?.area)
                            }
                        }
                    }
                    // Here the saved location is dereferenced with !!, so a missing one throws,
                    // whereas requestLocationList treats it as not served. A match validates with
                    // isDelete false and isProceed true, which leads to the payment page when no
                    // guest plates need review.
                    if (locationListing.contains(CacheManagerUtil.getSavedLocation(context)!!.area)) {
                        requestValidateOrder(context, orderingItem, false, true, openOrderFragment, null)
                    } else {
                        (context as DashboardActivity).deleteOrder()
                        (context as DashboardActivity).refreshBaseFragmentListing()
                    }
                } else {
                    CacheManagerUtil.saveLocation(context, null)
                }
            }

            override fun onFailure(response:String?) {

            }
        })
        apiClient.callApiRequest(
            context,
            RequestController.GETRequest(
                context.getString(
                    R.string.api_location_list,
                    context.getString(R.string.api_base_url)
                )
            )
        )
    }

    // Add new plate and Confirmation Flow
    fun requestCreateOrder(context: Context, isCheckout: Boolean, openOrderFragment: OpenOrderFragment?, isValidatePromo:Boolean) {
        // Sends the cached order to the create endpoint with the user token. On a parsed reply it
        // saves the returned order, marks it created, refreshes the count on openOrderFragment and
        // then picks the follow-up by its flags. isCheckout shows the confirm dialog; otherwise
        // the share dialog is shown unless isValidatePromo is set. isValidatePromo also triggers
        // promo validation, so with both flags true the confirm dialog and the promo check both
        // run.
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (context as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (context as BaseActivity).dismissProgressDialog()

                val orderHistory = Gson().fromJson<OrderHistory>(response, OrderHistory::class.java)
                if (orderHistory != null) {
                    CacheManagerUtil.saveOrderHistory(context, orderHistory)
                    CacheManagerUtil.saveOrderCreatedBoolean(context, true)

                    openOrderFragment?.updateOrderCount()
                    // Confirmation Flow
                    if (isCheckout)
                        promptConfirmDialog(true, context, openOrderFragment, null)
                    else {
                        // Add new plate
                        if (!isValidatePromo)
                            promptShareDialog(context)
                    }
                    if (isValidatePromo)
                        openOrderFragment?.requestValidatePromoCode()
                }
            }

            override fun onFailure(response:String?) {
                (context as BaseActivity).dismissProgressDialog()
                try {
                    // A null or malformed failure body fails this typed assignment and is
                    // swallowed. A parsable one shows its message, and OK returns the user to a
                    // refreshed home tab.
                    val errorResponse: com.braravia.zhapfan.viewmodels.model.ErrorResponse = Gson().fromJson<com.braravia.zhapfan.viewmodels.model.ErrorResponse>(response, com.braravia.zhapfan.viewmodels.model.ErrorResponse::class.java)
                    (context as BaseActivity).promptSingleButtonDialog(
                        context,
                        getString(R.string.dialog_uh_oh),
                        errorResponse.message,
                        View.OnClickListener {
                            (context as BaseActivity).dismissSingleButtonDialog()
                            (context as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
                            (context as DashboardActivity).refreshHomeFragment()
                        },
                        context.getString(R.string.OK)
                    )
                } catch (e: Exception) {
                    // An unparsable error response is ignored
                }
            }
        })
        // The request body is the cached order, filled in before sending. A null or empty plates
        // or daily_specials list is set to a new empty list, so the server always gets an array.
        // building_id is filled from the saved location only when missing, and address is the
        // saved unit number or an empty string.
        val orderHistory = CacheManagerUtil.getOrderHistory(context)
        if (orderHistory.plates == null || orderHistory.plates?.isEmpty() == true)
            orderHistory.plates = mutableListOf()
        if (orderHistory.daily_specials == null || orderHistory.daily_specials?.isEmpty() == true)
            orderHistory.daily_specials = mutableListOf()
        if (StringUtil.isNullOrEmpty(orderHistory.building_id))
            orderHistory.building_id = CacheManagerUtil.getSavedLocation(context)?.id
        if (!StringUtil.isNullOrEmpty(CacheManagerUtil.getSavedLocation(context)?.unit_no))
            orderHistory.address = CacheManagerUtil.getSavedLocation(context)?.unit_no
        else
            orderHistory.address = ""
        // Every create takes its cater date from the cached menu and sends a fixed app_version
        // string. requestValidateOrder sets neither field.
        orderHistory.cater_date = CacheManagerUtil.getMenu(context).cater_date
        orderHistory.app_version = "android_66"
        // Latitude and longitude come from the saved location and are null when there is none.
        orderHistory.latitude = CacheManagerUtil.getSavedLocation(context)?.latitude
        orderHistory.longitude = CacheManagerUtil.getSavedLocation(context)?.longitude
        apiClient.callApiRequest(
            context,
            RequestController.POSTRequestWithToken(
                context,
                context.getString(
                    R.string.api_order_create,
                    context.getString(R.string.api_base_url)
                ),
                orderHistory
            )
        )
    }

    // Validates the cached order with the server
    fun requestValidateOrder(context: Context, orderingItem: List<Dishes>?, isDelete: Boolean, isProceed: Boolean, openOrderFragment: OpenOrderFragment?, homeFragment:HomeFragment?) {
        // Posts the cached order to the validate endpoint with the user token, and both success
        // paths route the reply the same way. The returned order is saved and the dashboard
        // refreshed. If guests added plates, the method stops with a review dialog; otherwise it
        // goes on by its flags. With openOrderFragment set, isDelete only saves again, isProceed
        // opens PaymentFragment, and neither flag shows the confirm dialog. Without
        // openOrderFragment, the add-to-plate dialog is shown.
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (context as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (context as BaseActivity).dismissProgressDialog()
                // The order screen's refresh state is cleared on both success and failure, before
                // any parsing.
                openOrderFragment?.setRefreshFalse()
                // The reply's form is chosen by a plain substring test on the raw body. Any reply
                // containing error is read as an OrderHistoryData wrapper with an error message
                // and optional data, and everything else as a bare OrderHistory.
                if (response != null && response.contains("error")) {
                    val orderHistoryData = Gson().fromJson<OrderHistoryData>(response, OrderHistoryData::class.java)
                    (context as BaseActivity).promptSingleButtonDialog(
                        context,
                        getString(R.string.dialog_uh_oh),
                        orderHistoryData.error,
                        View.OnClickListener {
                            (context as BaseActivity).dismissSingleButtonDialog()
                        },
                        context.getString(R.string.OK)
                    )
                    // After the error dialog, any returned data is still saved and routed, so a
                    // further dialog or page can follow the error.
                    if (orderHistoryData.data != null) {
                        CacheManagerUtil.saveOrderHistory(context, orderHistoryData.data)
                        (context as DashboardActivity).updateOrderPage()
                        (context as DashboardActivity).updateAddToPlate()
                        // data is nullable here, so the flag is compared with true, and a missing
                        // data object counts as no update.
                        if (orderHistoryData.data?.is_update_required == true) {
                            // Analytics - new plates added by guests
                            sendEvent(context.resources.getString(R.string.ga_category_my_orders), context.resources.getString(R.string.ga_event_click_on_checkout_new_plates), context)

                            (context as BaseActivity).promptSingleButtonDialog(
                                context,
                                "New Plates added from Guests",
                                "Please review the new plates in the order.",
                                View.OnClickListener {
                                    (context as BaseActivity).dismissSingleButtonDialog()
                                },
                                getString(R.string.OK)
                            )
                        } else {
                            if (openOrderFragment != null) {
                                if (!isDelete) {
                                    if (isProceed) {
                                        // openOrderFragment must implement
                                        // PaymentFragment.PaymentFragmentCallback for this cast.
                                        // The page goes through openOrderNewFragmentPage, so it is
                                        // dropped if another page was opened within the last 1000
                                        // ms.
                                        openOrderNewFragmentPage(PaymentFragment.newInstance(openOrderFragment as PaymentFragment.PaymentFragmentCallback?, orderHistoryData.data, true))
                                    } else {
                                        promptConfirmDialog(false, context, openOrderFragment, orderingItem)
                                    }
                                } else {
                                    CacheManagerUtil.saveOrderHistory(context, orderHistoryData.data)
                                }
                            } else {
                                // Without an order fragment, the flow ends in the add-to-plate
                                // dialog, which is handed homeFragment for the login redirect.
                                promptAddToPlateDialog(context, homeFragment, orderingItem)
                            }
                        }
                    }
                } else {
                    val orderHistory = Gson().fromJson<OrderHistory>(response, OrderHistory::class.java)
                    if (orderHistory != null) {
                        CacheManagerUtil.saveOrderHistory(context, orderHistory)
                        (context as DashboardActivity).updateOrderPage()
                        (context as DashboardActivity).updateAddToPlate()
                        // Follows the same routing as the error branch above, driven by the bare
                        // order.
                        if (orderHistory.is_update_required) {
                            // Analytics - new plates added by guests
                            sendEvent(context.resources.getString(R.string.ga_category_my_orders), context.resources.getString(R.string.ga_event_click_on_checkout_new_plates), context)

                            (context as BaseActivity).promptSingleButtonDialog(
                                context,
                                "New Plates added from Guests",
                                "Please review the new plates in the order.",
                                View.OnClickListener {
                                    (context as BaseActivity).dismissSingleButtonDialog()
                                },
                                getString(R.string.OK)
                            )
                        } else {
                            if (openOrderFragment != null) {
                                if (!isDelete) {
                                    if (isProceed) {
                                        openOrderNewFragmentPage(PaymentFragment.newInstance(openOrderFragment as PaymentFragment.PaymentFragmentCallback?, orderHistory, true))
                                    } else {
                                        promptConfirmDialog(false, context, openOrderFragment, orderingItem)
                                    }
                                } else {
                                    CacheManagerUtil.saveOrderHistory(context, orderHistory)
                                }
                            } else {
                                promptAddToPlateDialog(context, homeFragment, orderingItem)
                            }
                        }
                    }
                }
            }

            // Mirrors the failure handling of requestCreateOrder. A parsable ErrorResponse is
            // shown and OK sends the user back to a refreshed home tab, while a null or malformed
            // body is swallowed after the progress dialog closes.
            override fun onFailure(response:String?) {
                (context as BaseActivity).dismissProgressDialog()
                openOrderFragment?.setRefreshFalse()
                try {
                    val errorResponse: com.braravia.zhapfan.viewmodels.model.ErrorResponse = Gson().fromJson<com.braravia.zhapfan.viewmodels.model.ErrorResponse>(response, com.braravia.zhapfan.viewmodels.model.ErrorResponse::class.java)
                    (context as BaseActivity).promptSingleButtonDialog(
                        context,
                        getString(R.string.dialog_uh_oh),
                        errorResponse.message,
                        View.OnClickListener {
                            (context as BaseActivity).dismissSingleButtonDialog()
                            (context as DashboardActivity).switchTabPosition(ConstantData.EXTRA_TAB_HOME)
                            (context as DashboardActivity).refreshHomeFragment()
                        },
                        getString(R.string.OK)
                    )
                } catch (e: Exception) {
                    // An unparsable error response is ignored
                }
            }
        })
        // Body preparation matches requestCreateOrder, except that cater_date and app_version are
        // not set here and each plate has setDishesID called before sending.
        val orderHistory = CacheManagerUtil.getOrderHistory(context)
        if (orderHistory.plates == null || orderHistory.plates?.isEmpty() == true)
            orderHistory.plates = mutableListOf()
        if (orderHistory.daily_specials == null || orderHistory.daily_specials?.isEmpty() == true)
            orderHistory.daily_specials = mutableListOf()
        if (StringUtil.isNullOrEmpty(orderHistory.building_id))
            orderHistory.building_id = CacheManagerUtil.getSavedLocation(context)?.id
        if (!StringUtil.isNullOrEmpty(CacheManagerUtil.getSavedLocation(context)?.unit_no))
            orderHistory.address = CacheManagerUtil.getSavedLocation(context)?.unit_no
        else
            orderHistory.address = ""
        if (orderHistory.plates != null) {
            for (i in orderHistory.plates?.indices!!) {
                // setDishesID runs on the cached plate objects themselves, so the body carries
                // whatever it sets.
                orderHistory.plates!![i].setDishesID()
            }
        }
        orderHistory.latitude = CacheManagerUtil.getSavedLocation(context)?.latitude
        orderHistory.longitude = CacheManagerUtil.getSavedLocation(context)?.longitude
        apiClient.callApiRequest(
            context,
            RequestController.POSTRequestWithToken(
                context,
                context.getString(
                    R.string.api_order_validate,
                    context.getString(R.string.api_base_url)
                ),
                orderHistory
            )
        )
    }

    /**
     * Fire-and-forget delete of the cached order. No dialog is shown and the reply and any failure
     * are ignored, so callers cannot tell whether it succeeded.
     */
    fun requestDeleteOrder(context: Context) {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {
            }

            override fun onFailure(response:String?) {
            }
        })
        // The base URL is read through the fragment's getString, so the fragment must be attached
        // at call time, unlike the other requests, which read it from context.
        apiClient.callApiRequest(
            context,
            RequestController.POSTRequestWithToken(
                context,
                context.getString(
                    R.string.api_order_delete,
                    getString(R.string.api_base_url)
                ),
                CacheManagerUtil.getOrderHistory(context)
            )
        )
    }

    /**
     * Deletes the given order with a progress dialog and calls listener.orderDeleted only when the
     * request succeeds. A failure just closes the dialog, so the listener hears nothing.
     */
    fun requestDeleteOrder(context: Context, orderHistory: OrderHistory?, listener: DeleteOrderListener) {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (context as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (context as BaseActivity).dismissProgressDialog()
                listener.orderDeleted()
            }

            override fun onFailure(response:String?) {
                (context as BaseActivity).dismissProgressDialog()
            }
        })
        apiClient.callApiRequest(
            context,
            RequestController.POSTRequestWithToken(
                context,
                context.getString(
                    R.string.api_order_delete,
                    getString(R.string.api_base_url)
                ),
                orderHistory
            )
        )
    }

    /**
     * Opens the system share sheet with the text as EXTRA_TEXT and the same text as the chooser
     * title. It starts through the fragment, so the fragment must be attached, or startActivity
     * throws IllegalStateException.
     */
    fun shareToOthers(url: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(intent, url))
    }

    // Analytics
    fun sendScreen(context: Context, screen: String?) {
        // The application context must be ZhapfanApplication. A NullPointerException is caught and
        // printed, so the screen report is skipped without reaching the caller.
        try {
            val application = context.applicationContext as ZhapfanApplication
            application.sendScreen(context, screen)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    // Analytics
    fun sendEvent(category: String?, event: String?, context: Context) {
        // Follows the same pattern as sendScreen but does not pass the context on. Every event
        // logged in this class goes through here, with a category and an event string taken from
        // resources.
        try {
            val application = context.applicationContext as ZhapfanApplication
            application.sendEvent(category, event)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    // Facebook Sign-Up Method
    fun failFacebookRegister(context: Context) {
        (context as BaseActivity).failFacebookRegister(context)
    }

    /**
     * Callback for the three-argument requestDeleteOrder, fired once per successful delete.
     */
    interface DeleteOrderListener {
        fun orderDeleted()
    }
}
