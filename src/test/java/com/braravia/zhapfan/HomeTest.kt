/*
 * Exercises the dashboard's home tab under Robolectric against a fresh BackendStub for each test.
 * setUp fixes the server's clock at 09:00 Malaysian time tomorrow, so the menu is a pre-order menu
 * whatever the real time is. start saves the first building from the server's locations list,
 * launches the app and waits for the dish grid; the helpers then read the grid's adapter, the
 * special tiles in its header view and the latest dialog. Each click runs settle until 300 ms pass
 * quietly, so the app's reaction and any request it starts are finished before the next assertion.
 * Order state is read back through CacheManagerUtil and the server's orders list.
 */
package com.braravia.zhapfan

import com.braravia.zhapfan.AppDriver.http
import com.braravia.zhapfan.AppDriver.login
import android.app.AlarmManager
import android.app.Dialog
import android.app.ProgressDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import backend.BackendStub
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.DateTimeUtil
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.LoginActivity
import com.braravia.zhapfan.views.fragment.HomeFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The home tab: today's menu, choosing dishes, adding plates, inviting friends, the reminder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * Set in setUp; at() replaces its clock.
     */
    private lateinit var backend: BackendStub
    /**
     * Set by launch, and every view helper reads through it.
     */
    private lateinit var dash: DashboardActivity
    private val zone = ZoneId.of("Asia/Kuala_Lumpur")
    /**
     * Captured before any test changes the default zone, so tearDown can restore it.
     */
    private val deviceZone = TimeZone.getDefault()
    /**
     * Computed once per test instance from the real date in Kuala Lumpur.
     */
    private val tomorrow = LocalDate.now(zone).plusDays(1)

    @Before fun setUp() {
        backend = AppDriver.startBackend()
        // Tomorrow 09:00 in Malaysia, before the cut-off: a pre-order menu for tomorrow whatever the real time is.
        at(tomorrow)
    }
    @After fun tearDown() { backend.stop(); TimeZone.setDefault(deviceZone) }

    @Test
    fun homeShowsTheMenuOfTheSavedLocation() {
        start()
        val grid = view<GridView>(R.id.gridView_dish)
        // mapNotNull drops header positions, whose items are not Dishes, leaving the 10 dishes.
        assertEquals(10, dishes().size)
        assertEquals("Ayam Goreng Berempah", dishes()[0].dish_name)
        // Picasso draws each dish from the image the backend serves (one solid colour a dish).
        val thumb = dishView("Daging Rendang").findViewById<ImageView>(R.id.imageView_dish_thumbnail)!!
        idle { thumb.drawable is BitmapDrawable }
        // The pixel at (5, 5) must have the colour the server gave this dish, which shows the
        // thumbnail is the loaded image.
        assertEquals(Color.parseColor("#6E2C00"), (thumb.drawable as BitmapDrawable).bitmap.getPixel(5, 5))
        assertEquals(listOf("Nasi Lemak Ayam Rendang", "Char Kuey Teow", "Mee Goreng Mamak"), specialTitles())
        // After the menu loads, the cached delivery fee is 2.0.
        assertEquals(2.0f, CacheManagerUtil.getOrderDelivery(dash))
        assertEquals("Menara Shell Cyberjaya", text(R.id.textView_select_location))
        // The menu is tomorrow's: pre-order mode, no countdown.
        assertEquals("PRE-ORDER NOW!", dialogTitle())
        assertEquals(View.VISIBLE, view<View>(R.id.textView_pre_order).visibility)
        assertEquals(View.GONE, view<View>(R.id.relativeLayout_countdown_timer).visibility)
        assertTrue(grid.isShown)
        AppDriver.screenshot(dash, "home")
    }

    @Test
    fun countdownOnTodaysMenuAndALocationNoLongerServed() {
        // A device clock 23 hours ahead of UTC: its date is the menu's date, before the cut-off whatever the real time is.
        // (Named "UTC" as java.time takes no offset above 18 hours: only the app's Calendar reads the offset.)
        TimeZone.setDefault(SimpleTimeZone(23 * 3600_000, "UTC"))
        // The server's date is the UTC date 23 hours from now, which matches the device's shifted
        // date.
        at(Instant.now().plus(Duration.ofHours(23)).atZone(ZoneOffset.UTC).toLocalDate())
        start()
        assertEquals(10, dishes().size)
        assertEquals(View.VISIBLE, view<View>(R.id.relativeLayout_countdown_timer).visibility)
        assertEquals(View.GONE, view<View>(R.id.textView_pre_order).visibility)
        // The countdown shows hours, minutes and seconds with two digits each.
        assertTrue(text(R.id.textView_count_down).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        click(view(R.id.relativeLayout_countdown_timer))
        assertEquals("CUT-OFF TIME", dialogTitle())
        // Finishing this dashboard lets the next launch build a new one.
        dash.finish()

        // A saved building the backend no longer serves is cleared with its dialog.
        CacheManagerUtil.saveLocation(AppDriver.context, LocationName(id = "81", name = "The Horizon Tower 8"))
        launch()
        // The app clears the saved building once the server's list no longer contains it.
        idle { CacheManagerUtil.getSavedLocation(dash) == null }
        assertTrue(dialog().findViewById<TextView>(R.id.textView_dialog_description)!!.text.contains("not available anymore"))
        // The location label falls back to the please_select text.
        assertEquals(dash.getString(R.string.please_select), text(R.id.textView_select_location))
    }

    @Test
    fun choosingDishesFollowsThePlateRules() {
        start()
        // Two dishes are not enough: the add button stays disabled and counts what is still
        // missing.
        pick("Ayam Goreng Berempah", "Kangkung Belacan")
        assertFalse(view<View>(R.id.textView_add_button).isEnabled)
        assertEquals("Just 1 More to Go", text(R.id.textView_add_button))
        pick("Sayur Campur")
        assertTrue(view<View>(R.id.textView_add_button).isEnabled)
        assertEquals("Add to plate · RM 8.50", text(R.id.textView_add_button)) // 1 meat + 2 vegetables
        click(view(R.id.img_extra_rice))
        // Extra rice adds 0.50, taking 8.50 to 9.00.
        assertEquals("Add to plate · RM 9.00", text(R.id.textView_add_button))
        // A second meat takes 9.00 to 12.50, so it adds 3.50.
        pick("Daging Rendang")
        assertEquals("Add to plate · RM 12.50", text(R.id.textView_add_button)) // 2 meats + 2 vegetables + rice
        pick("Telur Dadar")
        // A fifth dish is refused; the first button closes the dialog and the four chosen dishes
        // stay selected.
        assertEquals("Your Plate is Full!", dialogTitle())
        dialogButton(1)
        assertEquals(4, dishes().count { it.isSelect })
        // A daily special replaces the chosen dishes once the switch is confirmed.
        click(special("Char Kuey Teow"))
        assertEquals("Switch to a la carte", dialogTitle())
        dialogButton(1)
        assertEquals(0, dishes().count { it.isSelect })
        assertEquals(View.VISIBLE, special("Char Kuey Teow").findViewById<View>(R.id.imageview_selected_bg)!!.visibility)
        // The button now prices the special alone at 10.50 and says "order" instead of "plate".
        assertEquals("Add to order · RM 10.50", text(R.id.textView_add_button))
        // ... and a dish back again.
        pick("Ayam Masak Merah")
        assertEquals("Switch to Zhapfan", dialogTitle())
        dialogButton(1)
        // Confirming clears the special, and the one new dish leaves 2 more to choose.
        assertFalse(home().isSpecialSelected)
        assertEquals("2 More to Go", text(R.id.textView_add_button))
    }

    @Test
    fun addingPlatesKeepsTheOrderUpToThePlateLimit() {
        start()
        addPlate("Ayam Goreng Berempah", "Kangkung Belacan", "Sayur Campur")
        assertEquals("Plate added!", dialogTitle())
        // The dialog lists the plate's dishes in the reverse of the order they were picked.
        assertEquals("Sayur Campur\nKangkung Belacan\nAyam Goreng Berempah", dialog().findViewById<TextView>(R.id.textView_dialog_items)!!.text)
        // "Invite friends" without a login opens the login page.
        dialog().findViewById<View>(R.id.textView_dialog_button_1)!!.performClick()
        // nextStartedActivity takes the login intent off the queue, so the settle after the next
        // click does not open a LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(dash).nextStartedActivity.component!!.className)
        dialogButton(2)
        // The special goes in as a second entry, and the dialog's third button then checks out.
        click(special("Mee Goreng Mamak")); click(view(R.id.textView_add_button))
        // "Checkout" opens the order tab.
        dialogButton(3)
        // Checkout moves the pager to item 1, the order tab; tab 0 is selected again so the home
        // helpers can find their views.
        assertEquals(1, dash.findViewById<ViewPager>(R.id.viewpager_dashboard)!!.currentItem)
        dash.findViewById<TabLayout>(R.id.tablayout_dashboard)!!.getTabAt(0)!!.select()
        val order = CacheManagerUtil.getOrderHistory(dash)
        // Plates and specials share one letter sequence: the first plate is A and the special is
        // B.
        assertEquals("A", order.plates!![0].plate_code)
        // The dish ids are sorted, so their stored order does not matter to the check.
        assertEquals(listOf(101, 201, 202), order.plates!![0].dishes_id!!.sorted())
        assertEquals("B", order.daily_specials!![0].plate_code)
        assertEquals("303", order.daily_specials!![0].daily_special_id)
        assertEquals(2.0f, order.delivery_fee)
        assertEquals("2", badge())
        // Eight more plates, for i from 3 to 10, raise the count from 2 to 10; the second dialog
        // button closes each dialog.
        for (i in 3..10) { addPlate("Ayam Goreng Berempah", "Daging Rendang", "Telur Dadar"); dialogButton(2) }
        assertEquals("10", badge())
        // The tenth entry takes the letter J.
        assertEquals("J", CacheManagerUtil.getOrderHistory(dash).plates!!.last().plate_code)
        // An eleventh plate is refused, and the count stays at 10.
        addPlate("Ayam Goreng Berempah", "Daging Rendang", "Telur Dadar")
        assertEquals("Your Order is Full!", dialogTitle())
        assertEquals(10, CacheManagerUtil.getOrderCount(dash))
    }

    @Test
    fun inviteFriendsCreatesTheOrderAndSharesItsCode() {
        // login saves the seeded user and token, so inviting friends goes to the server instead of
        // the login page.
        login()
        start()
        addPlate("Ayam Goreng Berempah", "Kangkung Belacan", "Sayur Campur")
        dialogButton(1)
        // Waits until the order is marked as created, then until the app has been quiet for 300
        // ms.
        idle { CacheManagerUtil.getOrderCreatedBoolean(dash) }; AppDriver.settle(dash, 300)
        val code = backend.orders[0].shareCode
        assertEquals("Share your order link", dialogTitle())
        assertEquals("127.0.0.1:${backend.port}/share/$code", dialog().findViewById<TextView>(R.id.textView_dialog_sub_text)!!.text)
        assertTrue(CacheManagerUtil.getOrderCreatedBoolean(dash))
        dialog().findViewById<View>(R.id.textView_dialog_button_1)!!.performClick()
        // nextStartedActivity takes the chooser intent off the queue.
        val chooser = shadowOf(dash).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://127.0.0.1:${backend.port}/share/$code",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(CacheManagerUtil.getOrderShared(dash))
        // A plate added to an order the backend holds is validated there (no plate code: the order is shared).
        addPlate("Daging Rendang", "Telur Dadar", "Tauhu Sumbat")
        // The added plate holds id "-1" until the server's answer replaces it, and the wait ends
        // when no plate has that id.
        idle { CacheManagerUtil.getOrderHistory(dash).plates!!.none { it.id == "-1" } }; AppDriver.settle(dash, 300)
        // The server's stored order now holds both plates.
        assertEquals(2, backend.orders[0].json.getAsJsonArray("plates").size())
        assertEquals("Plate added!", dialogTitle())
        assertEquals("2", badge())
        assertEquals(2, CacheManagerUtil.getOrderHistory(dash).plates!!.size)
    }

    @Test
    fun onlyTodaysMenuDateIsCurrent() {
        val today = LocalDate.now()
        // isCurrentDate compares with the real local date: yesterday, tomorrow and a string that
        // is not a date are all reported as not current.
        assertTrue(DateTimeUtil.isCurrentDate(today.toString()))
        assertFalse(DateTimeUtil.isCurrentDate(today.minusDays(1).toString()))
        assertFalse(DateTimeUtil.isCurrentDate(today.plusDays(1).toString()))
        assertFalse(DateTimeUtil.isCurrentDate("tomorrow"))
        // A time part of "null" makes isSameDay false even when the dates match.
        assertFalse(DateTimeUtil.isSameDay("$today null", "$today 10:30"))
    }

    @Test
    fun aFailingBackendLeavesNoProgressDialogAndItsMessageIsShown() {
        login()
        start()
        // Paths listed in backend.down fail on the server, and the location list is requested
        // again while it fails.
        backend.down += "locations"
        home().requestLocationListingForDashboard() // as the dashboard does when the address screen returns
        AppDriver.settle(dash, 300)
        // A failed request must leave no ProgressDialog showing.
        assertFalse(progressShowing())
        addPlate("Ayam Goreng Berempah", "Kangkung Belacan", "Sayur Campur")
        dialogButton(1) // invite friends
        assertFalse(progressShowing())
        // Now only orders/create fails, so the invite after the next plate ends with the server's
        // message in the dialog.
        backend.down.clear(); backend.down += "orders/create"
        addPlate("Daging Rendang", "Telur Dadar", "Tauhu Sumbat")
        dialogButton(1)
        assertEquals("Service unavailable.", dialog().findViewById<TextView>(R.id.textView_dialog_description)!!.text.toString())
    }

    @Test
    fun theCheckoutReminderFiresTenMinutesBeforeTheCutOff() {
        start()
        addPlate("Ayam Goreng Berempah", "Kangkung Belacan", "Sayur Campur")
        val alarms = shadowOf(dash.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The alarm is set for 10:20 on the menu's date in Kuala Lumpur, as RTC_WAKEUP so it fires
        // even if the device is asleep.
        assertEquals(tomorrow.atTime(10, 20).atZone(zone).toInstant().toEpochMilli(), alarm.triggerAtTime)
        // Firing the alarm delivers it, and after settling the notification with id 1125 must have
        // been posted.
        alarms.fireAlarm(alarm)
        AppDriver.settle(dash, 300)
        val posted = shadowOf(dash.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1125)!!
        assertEquals("Unfinished Order", shadowOf(posted).contentTitle)
        assertEquals("Hey! Just a gentle reminder that you have not checkout yet.", shadowOf(posted).contentText)
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private fun at(day: LocalDate) { backend.clock = Clock.fixed(day.atTime(9, 0).atZone(zone).toInstant(), zone) }



    /** The first building saved as the pick-up page saves it, then the app starts and the menu loads. */
    private fun start() {
        // Fetches locations with the saved token if there is one and parses them as an array of
        // Location; index 0 and its list entry 0 must exist.
        CacheManagerUtil.saveLocation(AppDriver.context, Gson().fromJson(http("GET", "locations"), Array<Location>::class.java)[0].list!![0])
        launch()
        idle { dishes().isNotEmpty() }
    }

    /** Starts the app; a slow start (the first test of a run) may need longer than AppDriver waits for the dashboard. */
    private fun launch() { dash = AppDriver.launch().let { if (it is DashboardActivity) it else AppDriver.settle(it, 3000) } as DashboardActivity }

    /**
     * Returns the first HomeFragment among the dashboard's fragments, and fails if there is none.
     */
    private fun home() = dash.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    private fun grid(): GridView = home().requireView().findViewById(R.id.gridView_dish)!!
    /**
     * Adapter position 0 is the header, which holds the special tiles and some of the controls.
     */
    private fun header(): View = grid().adapter.getView(0, null, grid())
    private fun dishes() = (0 until (grid().adapter?.count ?: 0)).mapNotNull { grid().adapter.getItem(it) as? Dishes }
    private fun dishView(name: String): View {
        // Finds the adapter position of the named dish and builds a fresh view for it, which pick
        // then clicks.
        val pos = (0 until grid().adapter.count).first { (grid().adapter.getItem(it) as? Dishes)?.dish_name == name }
        return grid().adapter.getView(pos, null, grid())
    }
    private fun pick(vararg names: String) = names.forEach { click(dishView(it).findViewById<View>(R.id.linearLayout_dish_full)!!) }
    private fun addPlate(vararg names: String) { pick(*names); click(view(R.id.textView_add_button)) }
    private fun tiles(): List<View> {
        val out = mutableListOf<View>()
        // Walks the header's special container depth first and collects each
        // linearLayout_dish_full, without looking inside a view once it matches.
        fun walk(v: View) { if (v.id == R.id.linearLayout_dish_full) out += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(header().findViewById<View>(R.id.linear_special_item)!!)
        return out
    }
    private fun specialTitles() = tiles().map { it.findViewById<TextView>(R.id.textView_dish_title)!!.text.toString() }
    private fun special(name: String) = tiles().first { it.findViewById<TextView>(R.id.textView_dish_title)!!.text == name }
    /** The number on the order tab. */
    private fun badge(): String? = dash.findViewById<TabLayout>(R.id.tablayout_dashboard)!!.getTabAt(1)!!.customView!!.takeIf { it.findViewById<View>(R.id.relativeLayout_plate_added_number)!!.visibility == View.VISIBLE }
        ?.findViewById<TextView>(R.id.textView_plate_added_number)!!.text.toString()

    private fun idle(done: () -> Boolean) = AppDriver.idleUntil(done = done)
    /**
     * Looks in the fragment's view first, then in a fresh header view; a view found only in the
     * header is new on each call.
     */
    private fun <T : View> view(id: Int): T = home().requireView().findViewById(id) ?: header().findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(v: View) { v.performClick(); AppDriver.settle(dash, 300) }
    /**
     * Fails unless the latest dialog is still showing.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()!!.also { assertTrue(it.isShowing) }
    /**
     * Checks every shown dialog, not only the latest one.
     */
    private fun progressShowing() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }
    private fun dialogTitle() = dialog().findViewById<TextView>(R.id.textView_dialog_title)!!.text.toString()
    /**
     * n is 1-based over the three dialog buttons.
     */
    private fun dialogButton(n: Int) = click(dialog().findViewById<View>(listOf(R.id.textView_dialog_button_1, R.id.textView_dialog_button_2, R.id.textView_dialog_button_3)[n - 1])!!)
}
