/*
 * Robolectric tests of the order tab's Active and History lists and of an order's details page,
 * driven against a fresh BackendStub each test. setUp starts the stub, logs in and fixes its clock
 * to 09:00 tomorrow in Malaysia. Orders are created, confirmed, paid, cancelled or deleted by
 * calling the stub over HTTP, before start() launches the app or while it is open, so the UI's
 * reaction to server changes can be checked. Helpers read the text of adapter rows and details
 * headers, fire the swipe-refresh listener, tap the status link and dialog buttons, and settle the
 * looper after each action. Bill ids are read back from the stub's bills map to follow retries and
 * polling.
 */
package com.braravia.zhapfan

import com.braravia.zhapfan.AppDriver.http
import com.braravia.zhapfan.AppDriver.login
import android.app.Activity
import android.app.Dialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.BackendStub
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.fragment.OrderDetailsFragment
import com.braravia.zhapfan.views.fragment.OrderHistoryFragment
import com.braravia.zhapfan.views.fragment.PaymentFragment
import com.braravia.zhapfan.views.fragment.PaymentWebViewFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The Active and History lists and an order's details. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderHistoryTest {
    private lateinit var backend: BackendStub
    private lateinit var dash: DashboardActivity
    private val zone = ZoneId.of("Asia/Kuala_Lumpur")
    /**
     * Both days are worked out once in Malaysian time when the test object is built, so they agree
     * with the clock set by at().
     */
    private val today = LocalDate.now(zone)
    private val tomorrow = today.plusDays(1)

    /**
     * The clock is set to tomorrow so that orders created without an explicit at() fall on the
     * next menu day.
     */
    @Before fun setUp() { backend = AppDriver.startBackend(); login(); at(tomorrow) }
    @After fun tearDown() { backend.stop() }

    @Test
    fun activeAndHistoryListTheUsersOrdersAPageAtATime() {
        // Today's lunch is created and paid with credits while the clock is still on today, which
        // is what places it in History as delivered.
        at(today); val lunch = order(); http("POST", "orders/payment/credit", """{"order_id":"${lunch["order_id"].asString}"}""")
        // Eleven unpaid orders are one more than the ten rows the first page shows, so a second
        // page is needed.
        at(tomorrow); val unpaid = (1..11).map { order() }
        start()
        val active = list(true)
        AppDriver.idleUntil { rows(active) == 10 }
        // Row 0 is the newest order; 11.00 is the one plate's 8.50 plus 2.00 delivery plus 0.50
        // processing.
        assertEquals(listOf(unpaid[10]["order_number"].asString, "1 Plate", date(tomorrow), "RM", "11.00", "Unpaid"), row(active, 0))
        // Scrolling to the end loads page 2; the empty page 3 ends the list.
        scrollToEnd(active); AppDriver.idleUntil { rows(active) == 11 }
        scrollToEnd(active)
        // list.count includes any loading row, so 11 here means the empty third page removed it.
        assertEquals(11, active.count) // no loading row left
        // Yesterday's lunch, paid with credits and delivered, is in the History tab.
        dash.switchOrderTabPosition(2); AppDriver.settle(dash, 300)
        val history = list(false)
        AppDriver.idleUntil { rows(history) == 1 }
        assertEquals(listOf(lunch["order_number"].asString, "1 Plate", date(today), "Credits", "11", "Delivered"), row(history, 0))
        // Paid meanwhile: pulling the Active list down reloads it from page 1.
        dash.switchOrderTabPosition(1); AppDriver.settle(dash, 300)
        // The newest order is paid on the stub while the app still shows it as unpaid.
        http("POST", "orders/payment/credit", """{"order_id":"${unpaid[10]["order_id"].asString}"}""")
        pull(active)
        // Both conditions are needed: 10 rows proves the list restarted from page 1, and
        // "Preparing" proves the data is fresh.
        AppDriver.idleUntil { rows(active) == 10 && row(active, 0)[5] == "Preparing" }
        // Columns 3 and 4 now show credits and the whole amount instead of RM and the decimal
        // price.
        assertEquals(listOf("Credits", "11"), row(active, 0).subList(3, 5))
    }

    @Test
    fun unpaidOrderDetailsLeadToPaymentAndDelete() {
        order()
        start()
        // No past orders: the History tab's empty state.
        dash.switchOrderTabPosition(2); AppDriver.settle(dash, 300)
        // The History tab is entered with only an unpaid, active order, so it has nothing to show.
        val history = tab(false).requireView()
        AppDriver.idleUntil { history.find<View>(R.id.linearLayout_empty_state).visibility == View.VISIBLE }
        assertEquals("You have no past orders.", history.find<TextView>(R.id.textView_empty_state).text.toString())
        dash.switchOrderTabPosition(1); AppDriver.settle(dash, 300)
        val details = openOrder()
        val elv = details.requireView().find<ExpandableListView>(R.id.expandListView_order)
        // Children are summed over every group, so the single plate counts once whatever the
        // grouping is.
        assertEquals(1, (0 until elv.expandableListAdapter.groupCount).sumOf { elv.expandableListAdapter.getChildrenCount(it) })
        // The last adapter item is the footer holding the fee and total lines.
        val footer = elv.adapter.getView(elv.adapter.count - 1, null, elv)
        assertEquals(listOf("2.00", "0.50", "11.00"), listOf(R.id.textView_delivery_fee, R.id.textView_processing_fee, R.id.textView_order_total).map { footer.find<TextView>(it).text.toString() })
        assertEquals(listOf("Unpaid", "DELETE"), status(details))
        val pay = details.requireView().find<TextView>(R.id.textView_proceed_pay)
        assertEquals("Proceed To Pay", pay.text.toString())
        pay.performClick(); AppDriver.settle(dash, 300)
        // "ORDER_2" is the tag of the page opened over the details page, here the payment page.
        assertTrue(dash.supportFragmentManager.findFragmentByTag("ORDER_2") is PaymentFragment)
        // Back returns to the same details fragment, so its view and link are reused below.
        dash.onBackPressed(); AppDriver.settle(dash, 300)
        // Delete asks first, then removes the order on the backend, closes the page and refreshes the list.
        link(details)
        assertEquals("DELETE ORDER?", dialogTitle())
        dialogButton(1)
        // Both must hold: the stub marks the order deleted, and the details page under "ORDER_1"
        // is removed.
        AppDriver.idleUntil { backend.orders[0].deleted && dash.supportFragmentManager.findFragmentByTag("ORDER_1") == null }
        val active = tab(true).requireView()
        AppDriver.idleUntil { active.find<View>(R.id.linearLayout_empty_state).visibility == View.VISIBLE }
        assertEquals("You have no active orders.", active.find<TextView>(R.id.textView_empty_state).text.toString())
    }

    @Test
    fun failedOrderRetryOpensTheBillAndPollsItsStatus() {
        val id = order()["order_id"].asString
        // Asking for online payment makes a bill on the stub, and its id is kept to tell it apart
        // from the retry's bill.
        val first = json("POST", "orders/payment/online", """{"order_id":"$id"}""")["billplz_bill_id"].asString
        // The stub's completion URL with cancel=1 marks this bill as failed.
        http("GET", "bills/$first/completed?cancel=1") // cancelled at the bank: the payment failed
        start()
        val details = openOrder()
        assertEquals(listOf("Failed", "DELETE"), status(details))
        val pay = details.requireView().find<TextView>(R.id.textView_proceed_pay)
        assertEquals("Retry Payment", pay.text.toString())
        pay.performClick()
        AppDriver.idleUntil { dash.supportFragmentManager.findFragmentByTag("ORDER_2") is PaymentWebViewFragment }
        AppDriver.settle(dash, 300)
        // The newest key in the stub's bills map is the bill that the retry created.
        val bill = backend.bills.keys.last()
        assertNotEquals(first, bill)
        val web = dash.supportFragmentManager.findFragmentByTag("ORDER_2")!!.requireView().find<WebView>(R.id.webview)
        // The web view was sent to the stub's page for the new bill, not the cancelled one.
        assertEquals(backend.base + "bills/$bill", shadowOf(web).lastLoadedUrl)
        // Back from the bill page: the bill is polled three times, still unpaid, then the status popup.
        dash.onBackPressed(); AppDriver.settle(dash, 300)
        // Each 5000 ms step lets one status check run; three of them find the bill still unpaid.
        repeat(3) { AppDriver.passTime(5000); AppDriver.settle(dash, 300) }
        AppDriver.idleUntil { popup() == "Payment Pending" }
        // After the pending popup, the status link becomes REFRESH instead of DELETE.
        assertEquals(listOf("Pending", "REFRESH"), status(details))
        dialogButton(1)
        // Paid at the bank: "refresh" shows the success popup and the delivery steps.
        backend.markBillPaid(bill)
        link(details)
        AppDriver.idleUntil { popup() == "Payment Success" }
        assertEquals(View.VISIBLE, header(details).find<View>(R.id.linearLayout_delivery_status).visibility)
    }

    @Test
    fun aFailedOrEmptyRefreshStopsTheSpinnerAndHidesTheOldRows() {
        val id = order()["order_id"].asString
        start()
        val active = list(true)
        AppDriver.idleUntil { rows(active) == 1 }
        // Replacing the stored token makes the next refresh request fail.
        CacheManagerUtil.saveToken(dash, "expired") // the refresh is refused
        pull(active)
        // The spinner must stop even though the refresh failed.
        assertFalse((active.parent as SwipeRefreshLayout).isRefreshing)
        // The order is deleted directly on the stub, so the next pull returns an empty list.
        login(); http("POST", "orders/delete", """{"order_id":"$id"}""") // removed elsewhere meanwhile
        pull(active)
        // An empty reload hides the list with its old row and shows the empty state instead.
        assertEquals(View.GONE, active.visibility)
        assertEquals(View.VISIBLE, tab(true).requireView().find<View>(R.id.linearLayout_empty_state).visibility)
    }

    @Test
    fun detailsWhoseViewIsMadeAgainStillShowTheirFees() {
        order()
        start()
        val details = openOrder()
        // Detaching destroys the fragment's view and attaching builds a new one, so the fees must
        // be filled in again.
        dash.supportFragmentManager.beginTransaction().detach(details).commitNow() // its view goes, as under a page opened over it
        dash.supportFragmentManager.beginTransaction().attach(details).commitNow()
        AppDriver.settle(dash, 300)
        val elv = details.requireView().find<ExpandableListView>(R.id.expandListView_order)
        val footer = elv.adapter.getView(elv.adapter.count - 1, null, elv)
        assertEquals(listOf("2.00", "0.50", "11.00"), listOf(R.id.textView_delivery_fee, R.id.textView_processing_fee, R.id.textView_order_total).map { footer.find<TextView>(it).text.toString() })
    }

    @Test
    fun leavingTheDetailsBeforeTheBillComesOrWhileItIsPolledDoesNotCrash() {
        val id = order()["order_id"].asString
        val first = json("POST", "orders/payment/online", """{"order_id":"$id"}""")["billplz_bill_id"].asString
        http("GET", "bills/$first/completed?cancel=1") // the payment failed
        start()
        val details = openOrder()
        // The idleUntil inside the block waits until the details fragment has no context, which is
        // when it has left.
        synchronized(backend) { // the bank answers only once the page has gone
            details.requireView().find<TextView>(R.id.textView_proceed_pay).performClick()
            dash.onBackPressed(); AppDriver.idleUntil { details.context == null }
        }
        AppDriver.settle(dash, 300)
        assertNull(dash.supportFragmentManager.findFragmentByTag("ORDER_1"))
        // The bill made by the abandoned tap is cancelled, so the reopened order fails again and
        // offers a retry.
        http("GET", "bills/${backend.bills.keys.last()}/completed?cancel=1")
        openOrder().requireView().find<TextView>(R.id.textView_proceed_pay).performClick()
        AppDriver.idleUntil { dash.supportFragmentManager.findFragmentByTag("ORDER_2") is PaymentWebViewFragment }
        AppDriver.settle(dash, 300)
        dash.onBackPressed() // back from the bill page: its status is asked 5 s later
        // The second back press leaves the details page before the 5-second status check is due.
        dash.onBackPressed(); AppDriver.settle(dash, 300) // and the details page is left meanwhile
        AppDriver.passTime(5000); AppDriver.settle(dash, 300)
        // Once the check runs, no details page has come back under "ORDER_1".
        assertNull(dash.supportFragmentManager.findFragmentByTag("ORDER_1"))
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private fun at(day: LocalDate) { backend.clock = Clock.fixed(day.atTime(9, 0).atZone(zone).toInstant(), zone) }

    private fun json(method: String, path: String, body: String? = null): JsonObject = JsonParser.parseString(http(method, path, body)).asJsonObject


    /** A one-plate order for the backend's menu day (8.50 + 2.00 delivery + 0.50 processing), checked out unpaid. */
    private fun order(): JsonObject {
        // The cater date is taken from the stub's clock, so the last at() call decides the order's
        // day.
        val day = LocalDate.now(backend.clock)
        val o = json("POST", "orders/create", """{"cater_date":"$day","building_id":"11","plates":[{"rice_size":3,"dishes":[{"id":"101"},{"id":"201"},{"id":"202"}]}]}""")
        // Confirming the order checks it out unpaid; the return value still holds the created
        // order's fields.
        http("GET", "orders/${o["order_id"].asString}/confirm?confirm=true")
        return o
    }

    /** Launches the app and opens the order tab's Active sub-tab. */
    private fun start() {
        dash = AppDriver.launch() as DashboardActivity
        // Tab 1 is the order tab and order sub-tab 1 is Active.
        dash.switchTabPosition(1); dash.switchOrderTabPosition(1)
        AppDriver.settle(dash, 300)
    }

    /**
     * The two OrderHistoryFragment instances are told apart by their "is_active" argument.
     */
    private fun tab(active: Boolean) = dash.supportFragmentManager.fragments.filterIsInstance<OrderHistoryFragment>().first { it.requireArguments().getBoolean("is_active") == active }
    private fun list(active: Boolean): ListView = tab(active).requireView().find(R.id.listView_order_history)
    /**
     * Only OrderHistory items are counted, so a loading row at the end is skipped.
     */
    private fun rows(list: ListView) = (0 until list.count).count { list.getItemAtPosition(it) is OrderHistory }
    private fun row(list: ListView, i: Int): List<String> {
        val v = list.adapter.getView(i, null, list)
        return listOf(R.id.textView_order_number, R.id.textView_order_item, R.id.textView_order_date, R.id.textView_order_rm, R.id.textView_order_price, R.id.textView_order_status)
            .map { v.find<TextView>(it).text.toString() }
    }
    /**
     * Gives the English short weekday, two-digit day and short month used in the list rows.
     */
    private fun date(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("EEE, dd MMM", Locale.ENGLISH))

    /** Scrolls the list down to its last row, half a screen at a time. */
    private fun scrollToEnd(list: ListView) {
        // At most 20 half-screen steps are taken; each step runs only while the last row is not
        // yet visible.
        repeat(20) { if (list.lastVisiblePosition < list.count - 1) list.scrollListBy(list.height / 2) }
        AppDriver.settle(dash, 300)
    }

    /** What a pull-down on the list does: shows the spinner and calls its swipe-refresh listener. */
    private fun pull(list: ListView) {
        val srl = list.parent as SwipeRefreshLayout
        srl.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppDriver.settle(dash, 300)
    }

    /** Taps the first Active order; returns its details page once its status has loaded. */
    private fun openOrder(): OrderDetailsFragment {
        val list = list(true)
        AppDriver.idleUntil { rows(list) > 0 }
        // Clicking row 0 through the list fires the app's item-click listener as a tap would.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        AppDriver.settle(dash, 300)
        // A further second of fake time lets the status request that loads with the page finish.
        AppDriver.passTime(1000); AppDriver.settle(dash, 300)
        return dash.supportFragmentManager.findFragmentByTag("ORDER_1") as OrderDetailsFragment
    }

    private fun header(details: OrderDetailsFragment): View {
        val elv = details.requireView().find<ExpandableListView>(R.id.expandListView_order)
        return elv.adapter.getView(0, null, elv)
    }
    private fun status(details: OrderDetailsFragment) =
        listOf(R.id.textView_order_status, R.id.textView_order_status_action).map { header(details).find<TextView>(it).text.toString() }

    /** Taps the status row's underlined action link. */
    private fun link(details: OrderDetailsFragment) {
        val tv = header(details).find<TextView>(R.id.textView_order_status_action)
        (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java)[0].onClick(tv)
        AppDriver.settle(dash, 300)
    }

    /**
     * This returns null instead of throwing when no dialog or title exists yet, so idleUntil can
     * keep polling it.
     */
    private fun popup() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textView_dialog_title)?.text?.toString()
    private fun dialogTitle() = ShadowDialog.getLatestDialog().find<TextView>(R.id.textView_dialog_title).text.toString()
    private fun dialogButton(n: Int) {
        // n is 1 or 2 and picks the first or second dialog button; any other value throws.
        ShadowDialog.getLatestDialog().find<View>(listOf(R.id.textView_dialog_button_1, R.id.textView_dialog_button_2)[n - 1]).performClick()
        AppDriver.settle(dash, 300)
    }
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Dialog.find(id: Int): T = findViewById<T>(id)!!
}
