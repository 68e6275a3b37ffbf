/*
 * Robolectric tests drive the dashboard's pick-up and door-delivery location flow against a fresh
 * BackendStub whose clock is fixed at 09:00 tomorrow in Malaysia. Each test first calls start(),
 * which reads the stub's locations, saves the first area's first building as the current location,
 * launches DashboardActivity and waits for the menu grid. It then taps through the pick-up list,
 * the address screen's building spinner and its debounced address search. After the screen
 * finishes, the test hands its result back to the dashboard, because Robolectric does not deliver
 * it by itself. The backend and dash fields are shared by every helper, so start() must run before
 * any helper that reads home() or the pick-up page.
 */
package com.braravia.zhapfan

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.views.activity.CustomDeliverAddressActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.fragment.HomeFragment
import com.braravia.zhapfan.views.fragment.PickUpLocationFragment
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/** The pick-up / delivery location page and the custom address search. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationTest {
    /**
     * Created in setUp and stopped in tearDown, so no order or saved state outlives a test.
     */
    private lateinit var backend: BackendStub
    /**
     * Set only by start(); a helper that reaches it earlier throws the lateinit not-initialised
     * exception.
     */
    private lateinit var dash: DashboardActivity
    private val zone = ZoneId.of("Asia/Kuala_Lumpur")

    @Before fun setUp() {
        // The clock is replaced after the stub starts, so every menu-day and cut-off check in
        // these tests sees the fixed morning.
        backend = AppDriver.startBackend()
        // Tomorrow 09:00 in Malaysia, before the cut-off, whatever the real time is.
        backend.clock = Clock.fixed(LocalDate.now(zone).plusDays(1).atTime(9, 0).atZone(zone).toInstant(), zone)
    }
    @After fun tearDown() { backend.stop() }

    @Test
    fun locationBarListsTheAreasAndAnAreaOpensTheAddressScreen() {
        start()
        val list = openPickup()
        // Rows 3 to 6 are the three areas and the can't-find row, so rows 0 to 2 are other rows;
        // row 1 is the deliver-to-door row checked below.
        assertEquals(7, list.adapter.count)
        assertEquals(listOf("Cyberjaya", "KL Sentral", "Petaling Jaya", "Can't find your building?"), (3 until 7).map { title(list, it) })
        // The saved building's area is marked open with its building list; with no address yet, the
        // deliver-to-door row offers to add one.
        val saved = list.adapter.getView(3, null, list)
        // Row 3 is the first area, the one whose first building start() saved, so only it is
        // ticked and expanded while row 4 stays collapsed.
        assertEquals(View.VISIBLE, saved.find<View>(R.id.imageView_selected).visibility)
        assertEquals(View.VISIBLE, saved.find<View>(R.id.ll_pickup_location_list).visibility)
        assertEquals(View.GONE, list.adapter.getView(4, null, list).find<View>(R.id.ll_pickup_location_list).visibility)
        val door = list.adapter.getView(1, null, list)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(door.find<View>(R.id.ll_fill_address).visibility, door.find<View>(R.id.ll_show_address).visibility))
        val screen = openArea(list, "Petaling Jaya")
        assertTrue(screen is CustomDeliverAddressActivity)
        // The "data" extra is a JSON array of Location, and its four entries match the four
        // buildings the spinner lists in the next test.
        assertEquals(4, Gson().fromJson(screen.intent.getStringExtra("data"), Array<Location>::class.java).size)
    }

    @Test
    fun customAddressSearchSavesTheDoorDeliveryLocation() {
        start()
        val screen = openArea(openPickup(), "Petaling Jaya")
        val spinner = screen.find<Spinner>(R.id.spinner_building)
        // The spinner holds the same four buildings in this order even though Petaling Jaya was
        // opened, so any of them can be chosen from any area.
        assertEquals(listOf("Menara Shell Cyberjaya", "CBX 3 Tower", "Q Sentral", "1 Utama Office Tower"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        choose(screen, "1 Utama Office Tower")
        type(screen, "telawi")
        val telawi = "Telawi Square, Jalan Telawi 3, Bangsar Baru, 59100 Kuala Lumpur, Malaysia"
        // Exactly one suggestion matches "telawi", and its text is the full address later saved as
        // the unit number.
        assertEquals(listOf(telawi), suggestions(screen).map { it.text.toString() })
        tap(screen, suggestions(screen)[0])
        // Picking a suggestion copies its full text into the address field, replacing the typed
        // fragment.
        assertEquals(telawi, screen.find<EditText>(R.id.editText_address).text.toString())
        tap(screen, screen.find(R.id.textView_save))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Without this the dashboard never sees RESULT_OK, and the wait on the delivery fee below
        // would time out.
        returnResult(screen)
        // The home tab reloads the menu with the door-delivery fee (2.50 + 3.50).
        AppDriver.idleUntil { CacheManagerUtil.getOrderDelivery(dash) == 6.0f }
        val saved = CacheManagerUtil.getSavedLocation(dash)!!
        // The saved location's id changes to "31", unit_no holds the picked address, and the
        // coordinates come from the fetched place.
        assertEquals(listOf("31", telawi, 3.1316f, 101.6712f), listOf(saved.id, saved.unit_no, saved.latitude, saved.longitude))
        assertEquals("1 Utama Office Tower", home().requireView().find<TextView>(R.id.textView_select_location).text.toString())
        // The pick-up page was popped once the new location was saved.
        assertNull(dash.supportFragmentManager.findFragmentByTag("HOME_1"))
        // The grid must again hold more dishes than one row's worth, proving the menu was reloaded
        // and not just cleared.
        assertTrue(grid().adapter.count > grid().numColumns)
        // The deliver-to-door row now shows the saved address.
        val door = openPickup().let { it.adapter.getView(1, null, it) }
        // This is the reverse of the first test: the add-address prompt is gone and the saved
        // address shows.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(door.find<View>(R.id.ll_fill_address).visibility, door.find<View>(R.id.ll_show_address).visibility))
        assertEquals(telawi, door.find<TextView>(R.id.pickup_location_custom_address).text.toString())
    }

    @Test
    fun saveNeedsAnAddressAndAPlaceAndAsksBeforeClearingPlates() {
        start()
        // Tapping three dish cards builds one plate, so one order entry is expected below.
        for (name in listOf("Ayam Goreng Berempah", "Kangkung Belacan", "Sayur Campur")) {
            val pos = (0 until grid().adapter.count).first { (grid().adapter.getItem(it) as? Dishes)?.dish_name == name }
            grid().adapter.getView(pos, null, grid()).find<View>(R.id.linearLayout_dish_full).performClick()
        }
        home().requireView().find<View>(R.id.textView_add_button).performClick(); AppDriver.settle(dash, 300)
        // After the add dialog, button 2 keeps the plate in the order without going on to
        // checkout.
        ShadowDialog.getLatestDialog().find<View>(R.id.textView_dialog_button_2).performClick() // "add more"
        assertEquals(1, CacheManagerUtil.getOrderCount(dash))
        val screen = openArea(openPickup(), "KL Sentral")
        choose(screen, "Q Sentral")
        val save = screen.find<View>(R.id.textView_save)
        // No address (or only blanks): no Save button.
        assertEquals(View.INVISIBLE, save.visibility)
        type(screen, "   ")
        // Spaces alone count as empty, so Save stays hidden.
        assertEquals(View.INVISIBLE, save.visibility)
        // An address typed but no suggestion picked: no place to fetch, nothing is saved.
        type(screen, "Sentul")
        assertEquals(View.VISIBLE, save.visibility)
        tap(screen, save)
        // The screen stays open, because a typed address with no picked suggestion gives no place
        // to save.
        assertFalse(screen.isFinishing)
        tap(screen, suggestions(screen)[0])
        tap(screen, save)
        // Plates in the order: the change-location dialog first; proceeding clears them.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Change location?", dialog.find<TextView>(R.id.textView_dialog_title).text.toString())
        // The dialog is only asking; the plate is still in the order until a button is pressed.
        assertEquals(1, CacheManagerUtil.getOrderCount(dash))
        // Button 1 proceeds: the plates are cleared and the location is saved.
        tap(screen, dialog.find(R.id.textView_dialog_button_1))
        assertEquals(0, CacheManagerUtil.getOrderCount(dash))
        assertTrue(screen.isFinishing)
        returnResult(screen)
        // The fee differs from the first test's 6.0 because a different building in another area
        // was chosen.
        AppDriver.idleUntil { CacheManagerUtil.getOrderDelivery(dash) == 7.0f }
        assertEquals("21", CacheManagerUtil.getSavedLocation(dash)!!.id)
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** The first building saved as the pick-up page saves it, then the app starts and its menu loads. */
    private fun start() {
        // The same locations JSON the app downloads is read straight from the stub, so the saved
        // building matches what the pick-up page shows.
        val locations = Gson().fromJson(URL(backend.base + "locations").readText(), Array<Location>::class.java)
        // Saved before launch, so the app starts with a location and loads its menu at once.
        CacheManagerUtil.saveLocation(AppDriver.context, locations[0].list!![0])
        dash = AppDriver.launch() as DashboardActivity
        // More items than columns means at least a second row of dishes has loaded, not just a
        // header or partial first row.
        AppDriver.idleUntil { (grid().adapter?.count ?: 0) > grid().numColumns }
    }

    /**
     * The first HomeFragment the dashboard holds; this throws if the home tab has none.
     */
    private fun home() = dash.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    private fun grid() = home().requireView().find<GridView>(R.id.gridView_dish)

    /** Taps the home header's location bar; returns the pick-up page's list. */
    private fun openPickup(): ListView {
        home().requireView().find<View>(R.id.relativeLayout_location).performClick()
        AppDriver.settle(dash, 300)
        // The pick-up page is found by the tag "HOME_1"; the cast throws if another fragment holds
        // it.
        val page = dash.supportFragmentManager.findFragmentByTag("HOME_1") as PickUpLocationFragment
        return page.requireView().find(R.id.listView_location)
    }

    private fun title(list: ListView, row: Int) =
        list.adapter.getView(row, null, list).find<TextView>(R.id.textView_pickup_location_title).text.toString()

    /** Taps an area row; returns the screen that opens. */
    private fun openArea(list: ListView, area: String): Activity {
        // The search starts at row 3 because area rows begin there, so an area name that matched
        // an earlier row could not be picked by mistake.
        val row = (3 until list.adapter.count).first { title(list, it) == area }
        list.adapter.getView(row, null, list).find<View>(R.id.ll_title_area).performClick()
        // settle returns the activity now in front, which is the address screen that the tap
        // opened.
        return AppDriver.settle(dash)
    }

    /** Picks a building from the spinner's list, as the building field's dropdown does. */
    private fun choose(screen: Activity, building: String) {
        val spinner = screen.find<Spinner>(R.id.spinner_building)
        // first throws if the building is missing, so a renamed building fails the test here
        // instead of selecting nothing.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == building })
        AppDriver.settle(screen, 300)
        assertEquals(building, screen.find<EditText>(R.id.editText_building).text.toString())
    }

    /** Taps the address field (Robolectric's activity reports only the focus a test sets), types, waits out the one-second debounce. */
    private fun type(screen: Activity, text: String) {
        screen.find<EditText>(R.id.editText_address).apply { requestFocus(); shadowOf(screen).setCurrentFocus(this); setText(text) }
        // One second of fake time covers the search debounce; the settle after it lets the results
        // come back and be drawn.
        AppDriver.passTime(1000)
        AppDriver.settle(screen, 300)
    }

    private fun suggestions(screen: Activity): List<TextView> {
        val rv = screen.find<RecyclerView>(R.id.search_result_rv)
        // A RecyclerView creates its child views only during layout, so without this measure and
        // layout childCount stays 0.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1200)
        return (0 until rv.childCount).map { rv.getChildAt(it).find(R.id.search_result_tv) }
    }

    private fun tap(screen: Activity, v: View) { v.performClick(); AppDriver.settle(screen, 300) }

    /** Hands the address screen's result back to the dashboard, as Android does when it closes. */
    private fun returnResult(screen: Activity) {
        // Feeds the address screen's result code and intent to the dashboard under the screen's
        // own intent, which is how the request is matched.
        shadowOf(dash).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppDriver.settle(dash, 300)
    }
    /**
     * These find helpers fail at once with a null-pointer error when an id is not in the view,
     * instead of passing null on.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Dialog.find(id: Int): T = findViewById<T>(id)!!
}
