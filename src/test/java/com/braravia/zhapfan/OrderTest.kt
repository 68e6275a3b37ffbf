package com.braravia.zhapfan

import com.braravia.zhapfan.AppDriver.http
import com.braravia.zhapfan.AppDriver.login
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.widget.ProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ListView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.views.fragment.CreditPaymentFragment
import com.braravia.zhapfan.views.fragment.PaymentFragment
import com.braravia.zhapfan.views.fragment.PaymentWebViewFragment
import com.braravia.zhapfan.views.fragment.UserCreditFragment
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.BackendStub
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/** The order tab: open order, promo code, checkout, payment, success page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderTest {
    private lateinit var backend: BackendStub
    private lateinit var dash: DashboardActivity
    /**
     * Fixing the zone makes the backend read Malaysian hours, so the menu's cut-off checks give
     * the same answer on any test machine.
     */
    private val zone = ZoneId.of("Asia/Kuala_Lumpur")
    /**
     * Each name is matched against dish_name on the home grid; start() fails if a name is not on
     * the menu.
     */
    private val MEAT_2VEG = listOf("Ayam Goreng Berempah", "Kangkung Belacan", "Sayur Campur")

    @Before fun setUp() {
        backend = AppDriver.startBackend()
        // Tomorrow 09:00 in Malaysia, before the cut-off: the menu is a pre-order one whatever the real time is.
        at(LocalDate.now().plusDays(1), 9, 0)
    }
    @After fun tearDown() { backend.stop() }

    @Test
    fun openOrderListsPlatesEditsAndDeletesOnTheBackend() {
        start(MEAT_2VEG, listOf("Daging Rendang", "Telur Dadar"))
        val list = view<ExpandableListView>(R.id.expandListView_order)
        assertEquals("Checkout 2 plate(s)", text(R.id.textView_checkout_button))
        // Counts the children of every group, so the count holds however the list groups the
        // plates.
        assertEquals(2, (0 until list.expandableListAdapter.groupCount).sumOf { list.expandableListAdapter.getChildrenCount(it) })
        // 18.00 is 15.50 + 2.00 plus a 0.50 processing fee, which has no row of its own here.
        assertEquals(listOf("15.50", "2.00", "18.00"), listOf(R.id.textView_sub_total, R.id.textView_delivery_fee, R.id.textView_order_total).map { text(it) })
        // Invite friends creates the order on the backend (share dialog), then one plate is deleted in edit mode.
        click(view(R.id.relativeLayout_invite)); idle { backend.orders.size == 1 }
        // Closes the share dialog before edit mode. view() looks in the activity first and then in
        // the latest dialog.
        dialogButton(2)
        click(view(R.id.textView_edit))
        // In edit mode a click marks the plate, and the checkout button then deletes the marked
        // ones.
        click(list.expandableListAdapter.getChildView(0, 0, false, null, list))
        click(view(R.id.textView_checkout_button))
        idle { backend.orders[0].json.getAsJsonArray("plates").size() == 1 }
        // The pull reloads the order, so the plate count checked next comes from the backend, not
        // from the local edit.
        pull(R.id.refreshLayout_order_item)
        idle { !view<SwipeRefreshLayout>(R.id.refreshLayout_order_item).isRefreshing }
        assertEquals("Checkout 1 plate(s)", text(R.id.textView_checkout_button))
        // Select all and delete: the "CANCEL ORDER?" dialog, then the order is gone on the backend too.
        click(view(R.id.textView_edit)); click(view(R.id.textView_select_all)); click(view(R.id.textView_checkout_button))
        assertEquals("CANCEL ORDER?", dialogTitle())
        dialogButton(1)
        idle { backend.orders[0].deleted }
        assertEquals(View.VISIBLE, view<View>(R.id.linearLayout_empty_state).visibility)
    }

    @Test
    fun promoCodeIsCheckedOnTheBackendAndCanBeRemoved() {
        start(MEAT_2VEG, listOf("Daging Rendang", "Telur Dadar"))
        assertEquals("18.00", text(R.id.textView_order_total)) // 8.50 + 7.00, delivery 2.00, processing 0.50
        promo("nope")
        awaitDialog("The promo code is invalid."); dialogButton(1)
        // The field keeps the code trimmed but as typed, while the backend stores it trimmed and
        // lower-cased.
        promo(" Makan10 ")
        awaitDialog("SUCCESS!"); dialogButton(1)
        assertEquals("Makan10", text(R.id.textView_promo))
        // 18.00 - 1.55 = 16.45, where 1.55 is 10% of the 15.50 subtotal.
        assertEquals("16.45", text(R.id.textView_order_total)) // 10% of 15.50 off
        assertEquals("makan10", backend.orders[0].promo!!.get("code").asString)
        // Waits on the backend, not the screen, so the total checked next follows the removal.
        click(view(R.id.imageView_promo)); idle { backend.orders[0].promo == null }
        assertEquals("18.00", text(R.id.textView_order_total))
        assertEquals(View.GONE, view<View>(R.id.linearLayout_discount).visibility)
    }

    @Test
    fun checkoutConfirmsTheOrderAndOffersCreditOnlyWhenTheBalanceCoversIt() {
        backend.users[0].balance = 10 // the order costs 11 credits
        start(MEAT_2VEG)
        checkout()
        assertTrue(backend.orders[0].confirmed)
        assertEquals("11.00", text(R.id.textView_order_price))
        val credit = paymentRow(0)
        assertEquals("Balance: 10 credits", credit.findViewById<TextView>(R.id.payment_desc_tv)!!.text.toString())
        click(credit.findViewById<View>(R.id.payment_full_ll)!!)
        // With credit chosen and 10 credits against an 11-credit order, the place-order button
        // stays hidden.
        assertEquals(View.INVISIBLE, view<View>(R.id.textView_place_order_button).visibility)
        click(paymentRow(1).findViewById<View>(R.id.payment_full_ll)!!)
        // Row 1 is online banking. The choice is kept on the SingletonUtil instance, not on the
        // row.
        assertEquals("online_banking", SingletonUtil.getInstance()?.selectedPaymentMethod?.paymentMethodType)
        assertEquals(View.VISIBLE, view<View>(R.id.textView_place_order_button).visibility)
    }

    @Test
    fun payingByCreditTakesTheCredits() {
        start(MEAT_2VEG)
        checkout()
        payByCredit()
        // paidBy 2 marks a credit payment and 0 an unpaid order (see the refused-payment test).
        idle { backend.orders[0].paidBy == 2 }
        // 40 - 11 = 29, from the stub's starting balance of 40.
        assertEquals(29, backend.users[0].balance)
        idle { SingletonUtil.getInstance()?.userBalanceAmount == "29" }
        awaitDialog(dash.getString(R.string.credit_running_low_title))
        // Paying marks the order purchased and drops the cached order history.
        assertTrue(CacheManagerUtil.getOrderPurchased(dash) && CacheManagerUtil.getOrderHistoryWithNull(dash) == null)
    }

    @Test
    fun creditPaymentIsRefusedWhenTheBalanceFellShort() {
        start(MEAT_2VEG)
        checkout()
        backend.users[0].balance = 5 // spent elsewhere after the payment page opened
        payByCredit()
        // A refused payment returns the dashboard pager to page 0.
        idle { view<ViewPager>(R.id.viewpager_dashboard).currentItem == 0 }
        assertEquals(0, backend.orders[0].paidBy)
        assertEquals(5, backend.users[0].balance)
    }

    @Test
    fun onlineBankingOpensTheBillAndPollsItsStatus() {
        start(MEAT_2VEG)
        checkout()
        openBill()
        val bill = backend.bills.values.single()
        // The bill page loads the backend's bill address, base + "bills/" + id.
        idle { shadowOf(view<WebView>(R.id.webview)).lastLoadedUrl == backend.base + "bills/" + bill.id }
        dash.onBackPressed() // leaving the bill page starts the polling; the bill is unpaid
        awaitDialog(dash.getString(R.string.order_payment_failed_popup_title)); dialogButton(1)
        assertFalse(CacheManagerUtil.getOrderPurchased(dash))
        backend.markBillPaid(bill.id) // the bank confirms the payment
        // The status is asked again and is now paid, so the payment page closes and the order
        // counts as purchased.
        click(view(R.id.textView_refresh_payment_status))
        idle { frag<PaymentFragment>() == null && CacheManagerUtil.getOrderPurchased(dash) }
        idle { view<View>(R.id.linearLayout_success_purchase).visibility == View.VISIBLE }
    }

    @Test
    fun getCreditFromThePaymentListThenTheListComesBackRefreshed() {
        backend.users[0].balance = 10
        start(MEAT_2VEG)
        checkout()
        val more = paymentRow(0).findViewById<TextView>(R.id.payment_right_side_tv)!!
        assertEquals(dash.getString(R.string.get_more), more.text.toString())
        (more.text as Spanned).getSpans(0, more.text.length, ClickableSpan::class.java)[0].onClick(more)
        // Page 2 of the pager holds the credit page; page 1 is the order tab.
        idle { frag<UserCreditFragment>() != null && view<ViewPager>(R.id.viewpager_dashboard).currentItem == 2 }
        // buy the first package online and have the bank confirm it
        payFirstPackageOnline()
        backend.markBillPaid(backend.bills.keys.single())
        dash.onBackPressed()
        awaitDialog(dash.getString(R.string.credit_purchase_success_title)); dialogButton(1)
        // 10 + 30 = 40 credits. Once the balance covers the order, the "get more" link is gone.
        idle { view<ViewPager>(R.id.viewpager_dashboard).currentItem == 1 && paymentRow(0).findViewById<TextView>(R.id.payment_desc_tv)!!.text.toString() == "Balance: 40 credits" }
        assertEquals(View.GONE, paymentRow(0).findViewById<View>(R.id.payment_right_side_tv)!!.visibility)
    }

    @Test
    fun successPageFollowsTheDeliveryAndNamesTheCourier() {
        start(MEAT_2VEG)
        checkout()
        payByCredit()
        // The order number fills after the success page shows, so both are awaited.
        idle { view<View>(R.id.linearLayout_success_purchase).visibility == View.VISIBLE && text(R.id.textView_order_no).isNotEmpty() }
        assertEquals(backend.orders[0].json.get("order_number").asString, text(R.id.textView_order_no))
        assertEquals(dash.getString(R.string.order_details_assigning_courier), text(R.id.textView_courier))
        at(LocalDate.now().plusDays(1), 12, 10) // the delivery window at Menara Shell is 12:00-12:30
        pull(R.id.refreshLayout_success_purchase)
        // The courier's name and number share one view, joined by a newline.
        idle { text(R.id.textView_courier) == "Hafiz Ismail\n60127788123" }
        assertEquals(View.VISIBLE, view<View>(R.id.imageView_delivery).visibility)
        // The order code shares the order.
        view<View>(R.id.textView_order_no).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(dash).nextStartedActivity.action)
    }

    @Test
    fun aFailedLocationCheckLeavesNoProgressDialog() {
        start(MEAT_2VEG)
        // Every request to this path now fails on the stub.
        backend.down += "locations"
        click(view(R.id.textView_checkout_button))
        // No progress dialog may stay showing after the failed call.
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
        click(view(R.id.relativeLayout_invite)) // invite friends, with no share code yet
        assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
    }

    @Test
    fun aCreditPaymentCompletesThoughTheBalanceCannotBeReadAfterIt() {
        start(MEAT_2VEG)
        checkout()
        backend.down += "credit/balance" // the balance asked after the payment answers with a server error
        payByCredit()
        idle { frag<PaymentFragment>() == null && CacheManagerUtil.getOrderPurchased(dash) }
        assertEquals(2, backend.orders[0].paidBy)
    }

    @Test
    fun leavingThePaymentPageBeforeItsListOrStatusCheckComesDoesNotCrash() {
        start(MEAT_2VEG)
        checkout()
        click(view(R.id.textView_refresh_payment_status)) // the status is asked 5 s later
        // sendBroadcastSync delivers at once, so the 700 ms rebuild is already pending when the
        // page is left.
        LocalBroadcastManager.getInstance(dash).sendBroadcastSync(Intent("payment_list_receiver_tag")) // the list is rebuilt 700 ms later
        dash.onBackPressed(); AppDriver.settle(dash, 300)
        // Lets the delayed status check and list rebuild run after the fragment is gone.
        AppDriver.passTime(5000); AppDriver.settle(dash, 300)
        assertEquals(null, frag<PaymentFragment>())
    }

    @Test
    fun leavingTheBillPageClosesItsDialogAndLeavingRightAfterThePaymentDoesNotCrash() {
        start(MEAT_2VEG)
        checkout()
        openBill()
        // Read before leaving, because afterwards getLatestDialog may return another dialog.
        val loading = ShadowDialog.getLatestDialog() // the bill page's "loading" dialog; its page never finishes here
        backend.markBillPaid(backend.bills.keys.single())
        dash.onBackPressed(); AppDriver.settle(dash, 300) // leaving the bill page polls its status
        assertFalse(loading.isShowing)
        idle { CacheManagerUtil.getOrderPurchased(dash) } // the bar is full: the success page comes 2 s later
        dash.onBackPressed(); AppDriver.settle(dash, 300)
        AppDriver.passTime(2000); AppDriver.settle(dash, 300)
        assertEquals(null, frag<PaymentFragment>())
    }

    @Test
    fun leavingTheCreditPaymentWhileItsBillIsPolledDoesNotCrash() {
        creditBill()
        dash.onBackPressed() // leaving the bill page polls its status 5 s later
        dash.onBackPressed(); AppDriver.settle(dash, 300) // and the credit payment page is left meanwhile
        AppDriver.passTime(5000); AppDriver.settle(dash, 300)
        assertEquals(null, frag<CreditPaymentFragment>())
    }

    @Test
    fun leavingTheCreditPaymentRightAfterThePaymentDoesNotCrash() {
        creditBill()
        backend.markBillPaid(backend.bills.keys.single())
        dash.onBackPressed() // polls the status: paid, the bar fills and the page closes 2 s later
        // A full bar marks the paid state before the page is left.
        idle { ShadowDialog.getLatestDialog()?.findViewById<ProgressBar>(R.id.progress_bar)?.progress == 100 }
        dash.onBackPressed(); AppDriver.settle(dash, 300)
        AppDriver.passTime(2000); AppDriver.settle(dash, 300)
        assertEquals(null, frag<CreditPaymentFragment>())
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private fun at(day: LocalDate, h: Int, m: Int) { backend.clock = Clock.fixed(day.atTime(h, m).atZone(zone).toInstant(), zone) }


    /**
     * A logged-in user with a saved building, as the login and location pages leave them; then the app starts,
     * the plates are picked and added on the home tab, and "checkout" in the added-plate dialog opens the order tab.
     */
    private fun start(vararg plates: List<String>) {
        val ctx = AppDriver.context
        login()
        // Saves the first building of the first area, as the location page would.
        CacheManagerUtil.saveLocation(ctx, Gson().fromJson(http("GET", "locations"), Array<Location>::class.java)[0].list!![0])
        // the splash asks the profile, balance and details in turn before it opens the dashboard
        dash = generateSequence(AppDriver.launch()) { AppDriver.settle(it, 1500) }.take(10).first { it is DashboardActivity } as DashboardActivity
        val grid = view<GridView>(R.id.gridView_dish)
        // Waits until the grid holds more than one row of dishes.
        idle { (grid.adapter?.count ?: 0) > grid.numColumns }
        for ((i, plate) in plates.withIndex()) {
            for (name in plate) {
                val pos = (0 until grid.adapter.count).first { p -> (grid.adapter.getItem(p) as? Dishes)?.dish_name == name }
                click(grid.adapter.getView(pos, null, grid).findViewById<View>(R.id.linearLayout_dish_full)!!)
            }
            click(view(R.id.textView_add_button))
            // Button 3 (checkout) is used only after the last plate and button 2 otherwise. With
            // no plates, nothing is added.
            dialogButton(if (i == plates.size - 1) 3 else 2)
        }
        AppDriver.settle(dash)
    }

    /** The credit page from the settings tab: the first package, paid online; returns once the bill page shows. */
    private fun creditBill() {
        // With no plates, start() only logs in and reaches the dashboard.
        start()
        dash.openUserCredit(); AppDriver.settle(dash, 300)
        payFirstPackageOnline()
    }

    /** On the credit page: the first package, paid online; returns once the bill page shows. */
    private fun payFirstPackageOnline() {
        val packs = view<ViewGroup>(R.id.value_packs_credit_ll)
        idle { packs.childCount > 0 }
        click(packs.getChildAt(0)); click(view(R.id.proceed_button_tv))
        idle { frag<CreditPaymentFragment>() != null }
        click(frag<CreditPaymentFragment>()!!.requireView().findViewById<View>(R.id.textView_place_order_button)!!)
        idle { backend.bills.isNotEmpty() && frag<PaymentWebViewFragment>() != null }
    }

    /**
     * Each poll advances app time by 100 ms before checking, so posted and delayed work runs while
     * waiting.
     */
    private fun idle(done: () -> Boolean) = AppDriver.idleUntil { AppDriver.passTime(100); done() }
    private fun promo(code: String) { view<EditText>(R.id.editText_promo).setText(code); click(view(R.id.textView_apply)) }

    /** Checkout, the confirm dialog, then the payment page with its two methods. */
    private fun checkout() {
        click(view(R.id.textView_checkout_button))
        awaitDialog("Confirm Pre-Order"); dialogButton(1)
        // paymentRow() relies on this order: credit is row 0 and online banking row 1.
        idle { frag<PaymentFragment>() != null && (view<ListView>(R.id.listView_payment_method).adapter?.count ?: 0) == 2 }
    }

    private fun payByCredit() {
        click(paymentRow(0).findViewById<View>(R.id.payment_full_ll)!!)
        click(view(R.id.textView_place_order_button))
        awaitDialog(dash.getString(R.string.confirm_credit_payment_title)); dialogButton(1)
    }

    /** Online banking from the payment page; returns once the bill page shows. */
    private fun openBill() {
        click(paymentRow(1).findViewById<View>(R.id.payment_full_ll)!!)
        click(view(R.id.textView_place_order_button))
        idle { frag<PaymentWebViewFragment>() != null }
    }

    /**
     * Builds a fresh row from the adapter, whose click listeners are the ones the list rows get.
     */
    private fun paymentRow(i: Int): View = view<ListView>(R.id.listView_payment_method).let { it.adapter.getView(i, null, it) }
    /**
     * The most recently added fragment of type T, or null when none is attached.
     */
    private inline fun <reified T> frag(): T? = dash.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    /** Waits for a dialog whose title or text is [text]. */
    private fun awaitDialog(text: String) = idle {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            listOf(R.id.textView_dialog_title, R.id.textView_dialog_description).any { d.findViewById<TextView>(it)?.text?.toString() == text }
        } == true
    }

    /**
     * Searches the activity first, then the latest dialog; the !! fails the test when neither has
     * the id.
     */
    private fun <T : View> view(id: Int): T = dash.findViewById<T>(id) ?: ShadowDialog.getLatestDialog().findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(v: View) { v.performClick(); AppDriver.settle(dash, 300) }
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    private fun dialogTitle() = dialog().findViewById<TextView>(R.id.textView_dialog_title)!!.text.toString()
    /**
     * n is 1-based, counting button 1 to 3.
     */
    private fun dialogButton(n: Int) = click(dialog().findViewById<View>(listOf(R.id.textView_dialog_button_1, R.id.textView_dialog_button_2, R.id.textView_dialog_button_3)[n - 1])!!)

    /** What a pull-down on a swipe-refresh layout does: calls its refresh listener. */
    private fun pull(id: Int) {
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read; this depends on that field name.
        val l = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(view(id)) as SwipeRefreshLayout.OnRefreshListener
        l.onRefresh(); AppDriver.settle(dash, 300)
    }
}
