/*
 * Drives the dashboard's settings tab against the backend stub: each test logs in, launches the
 * app, selects the third tab, taps a row by its title and then follows the page that opens. Pages
 * pushed from the tab are found by the fragment tag "SETTING_" plus SingletonUtil's
 * settingFragmentCount, so that counter tells which page is on top, and tests expect it to read 0
 * once a flow has ended. App time is advanced by hand through AppDriver, 1100 ms after each tap or
 * back press, and dialogs are matched by their title view. Each test checks both the screen and
 * what the stub stored.
 */
package com.braravia.zhapfan

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.viewmodels.model.More
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.ProfileActivity
import com.braravia.zhapfan.views.activity.RequestDeleteAccountActivity
import com.braravia.zhapfan.views.fragment.AboutCreditFragment
import com.braravia.zhapfan.views.fragment.AboutFragment
import com.braravia.zhapfan.views.fragment.CreditPaymentFragment
import com.braravia.zhapfan.views.fragment.HelpInfoFragment
import com.braravia.zhapfan.views.fragment.OrderHistoryFragment
import com.braravia.zhapfan.views.fragment.PaymentWebViewFragment
import com.braravia.zhapfan.views.fragment.SettingWebViewFragment
import com.braravia.zhapfan.views.fragment.TellUsFragment
import com.braravia.zhapfan.views.fragment.UserCreditFragment
import com.braravia.zhapfan.views.fragment.VoteForLocationFragment
import com.braravia.zhapfan.views.fragment.VoteLocationFragment
import com.google.android.material.tabs.TabLayout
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

/** The settings tab (SettingFragment) and each page it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * Each access reads AppDriver.backend, so it follows the stub that setUp started for the
     * current test.
     */
    private val backend get() = AppDriver.backend
    /**
     * Set by openSettings, which every test calls first.
     */
    private lateinit var dash: DashboardActivity

    @Before fun setUp() { AppDriver.startBackend() }
    @After fun tearDown() { AppDriver.backend.stop() }

    @Test
    fun logoutClearsTheUserAndShowsTheLoggedOutRows() {
        openSettings()
        // A null entry is an adapter item that is not a More: rows() turns the failed cast into
        // null.
        assertEquals(listOf(null, "Account", "Profile", "Credits", "Order History", null, "Support", "Help", "Tell Us!",
            null, "About", "About Us", "About Credits", null, "Logout"), rows())
        // Item 3 is the "Credits" row; 40 is the stub user's starting balance, which the credit
        // tests also rely on.
        assertEquals("Balance: 40 credits", (settingsList().adapter.getItem(3) as More).desc)
        tap("Logout")
        // settle returns the activity now in front, which must still be the dashboard; dash is
        // reassigned so later lookups use it.
        dash = AppDriver.settle(dash) as DashboardActivity
        assertNull(CacheManagerUtil.getUser(dash)?.id)
        assertNull(CacheManagerUtil.getToken(dash))
        assertEquals("0", SingletonUtil.getInstance()!!.userBalanceAmount)
        // Index 2 is the tab openSettings selected, so logging out leaves the settings tab
        // showing.
        assertEquals(2, dash.v<TabLayout>(R.id.tablayout_dashboard).selectedTabPosition)
        assertTrue("Login" in rows() && "Profile" !in rows() && "Logout" !in rows())
    }

    @Test
    fun profileShowsTheUserAndSavesEdits() {
        openSettings()
        tap("Profile")
        val profile = AppDriver.settle(dash) as ProfileActivity
        val first = profile.v<EditText>(R.id.editText_first_name)
        val mobile = profile.v<EditText>(R.id.editText_mobile)
        val save = profile.v<TextView>(R.id.textView_secondary_btn)
        assertEquals(listOf("Aisyah", "Rahman", "123456789", "aisyah.rahman@example.com"),
            listOf(first, profile.v<EditText>(R.id.editText_last_name), mobile, profile.v<EditText>(R.id.editText_email)).map { it.text.toString() })
        // Save starts disabled while no field differs from the loaded profile.
        assertFalse(save.isEnabled)
        mobile.setText("1234")
        assertFalse(save.isEnabled) // a short number is refused
        mobile.setText("0198765432")
        first.setText("Aisyah Nur")
        assertTrue(save.isEnabled)
        save.performClick()
        AppDriver.idleUntil { dialogTitle() == "Profile Updated" }
        // The stub stores the mobile number with 60 in place of its leading 0: 0198765432 becomes
        // 60198765432.
        assertEquals("Aisyah Nur" to "60198765432", backend.users[0].first_name to backend.users[0].mobile_number)
        assertEquals("Aisyah Nur", CacheManagerUtil.getUser(profile)?.first_name)
    }

    @Test
    fun profileSavesAnEmailOnlyEdit() {
        openSettings()
        tap("Profile")
        val profile = AppDriver.settle(dash) as ProfileActivity
        profile.v<EditText>(R.id.editText_email).setText("aisyah.r@example.com")
        // An email change alone is enough to enable save.
        assertTrue(profile.v<TextView>(R.id.textView_secondary_btn).isEnabled)
        profile.v<TextView>(R.id.textView_secondary_btn).performClick()
        AppDriver.idleUntil { dialogTitle() == "Profile Updated" }
        assertEquals("aisyah.r@example.com", backend.users[0].email)
    }

    @Test
    fun deleteAccountNeedsTheDeleteWord() {
        openSettings()
        tap("Profile")
        val profile = AppDriver.settle(dash)
        profile.v<View>(R.id.textView_delete_account_button).performClick()
        // The first dialog button confirms and leads on to RequestDeleteAccountActivity.
        clickDialogButton(R.id.textView_dialog_button_1)
        val delete = AppDriver.settle(profile) as RequestDeleteAccountActivity
        val word = delete.v<EditText>(R.id.proceed_delete_account_et)
        val confirm = delete.v<TextView>(R.id.textView_secondary_btn)
        word.setText("delet")
        assertFalse(confirm.isEnabled)
        word.setText("delete")
        // The field shows the typed word in upper case, and only the complete word enables the
        // confirm button.
        assertEquals("DELETE", word.text.toString())
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        AppDriver.idleUntil { dialogTitle() == "Account deleted" }
        assertTrue(backend.users[0].deleted)
    }

    @Test
    fun buyingACreditPackageAddsItsCreditsOncePaid() {
        openSettings()
        tap("Credits")
        val credit = top() as UserCreditFragment
        val balance = credit.v<TextView>(R.id.balance_amount_tv)
        val packs = credit.v<android.widget.LinearLayout>(R.id.value_packs_credit_ll)
        AppDriver.idleUntil { packs.childCount > 0 }
        assertEquals("40", balance.text.toString())
        // The stub offers one more package than this; only the three available ones get a view.
        assertEquals(3, packs.childCount) // the unavailable package is left out
        credit.v<View>(R.id.balance_more_tv).performClick()
        AppDriver.idleUntil { top() is SettingWebViewFragment }
        // The web view here only records the URL it was given, so the page body is checked by
        // fetching that URL directly.
        assertTrue(fetch(shadowOf(top()!!.v<WebView>(R.id.webview)).lastLoadedUrl).contains("<h3>Credits</h3>"))
        // One back press leaves the web page and returns to the credit page, whose views are still
        // held above.
        back(1)
        packs.getChildAt(1).performClick()
        credit.v<View>(R.id.proceed_button_tv).performClick()
        AppDriver.idleUntil { top() is CreditPaymentFragment }
        top()!!.v<View>(R.id.textView_place_order_button).performClick()
        AppDriver.idleUntil { top() is PaymentWebViewFragment }
        // The newest bill, the one this purchase just created.
        val bill = backend.bills.values.last()
        assertEquals(base() + "bills/" + bill.id, shadowOf(top()!!.v<WebView>(R.id.webview)).lastLoadedUrl)
        assertTrue(backend.markBillPaid(bill.id))
        // Leaving the bill page starts the payment status check; runUntil is used because that
        // polling waits between checks.
        dash.onBackPressed()
        runUntil { dialogTitle() == "Credits added" }
        assertTrue(top() is UserCreditFragment)
        // 40 + 55 = 95: the second package adds 55 credits, the same amount as the "Credit
        // purchase" row in the history test.
        AppDriver.idleUntil { balance.text.toString() == "95" }
    }

    @Test
    fun anUnpaidBillAddsNoCredits() {
        openSettings()
        tap("Credits")
        val credit = top() as UserCreditFragment
        val packs = credit.v<android.widget.LinearLayout>(R.id.value_packs_credit_ll)
        AppDriver.idleUntil { packs.childCount > 0 }
        packs.getChildAt(0).performClick()
        credit.v<View>(R.id.proceed_button_tv).performClick()
        AppDriver.idleUntil { top() is CreditPaymentFragment }
        top()!!.v<View>(R.id.textView_place_order_button).performClick()
        AppDriver.idleUntil { top() is PaymentWebViewFragment }
        dash.onBackPressed()
        runUntil { dialogTitle() == "Payment not received" }
        // An unpaid bill keeps the user on the credit payment page rather than going back to the
        // credit page.
        assertTrue(top() is CreditPaymentFragment)
        assertEquals(40, backend.users[0].balance)
    }

    @Test
    fun creditHistoryGroupsTransactionsByDate() {
        openSettings()
        tap("Credits")
        // Opens the history by clicking the second view inside credit_stl's first child.
        dash.v<android.view.ViewGroup>(R.id.credit_stl).let { (it.getChildAt(0) as android.view.ViewGroup).getChildAt(1).performClick() }
        val list = dash.v<RecyclerView>(R.id.credit_history_item_rv)
        AppDriver.idleUntil { list.adapter != null }
        // One more tick after the adapter is set, so its rows are laid out as children before they
        // are read.
        AppDriver.passTime(100)
        val texts = (0 until list.childCount).map { i -> texts(list.getChildAt(i)) }
        // Rows run newest first; each date header yields one text, and each transaction yields
        // title, detail and signed amount.
        assertEquals(listOf(listOf("05 Nov 2026"), listOf("Order payment", "Order ZF261105-0001", "- 15"),
            listOf("02 Nov 2026"), listOf("Credit purchase", "Makan Kaki", "+ 55")), texts)
        // mapNotNull keeps only the transaction rows, since header rows have no amount view;
        // spending is light red and buying light green.
        val amounts = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.history_item_amount_tv)?.currentTextColor }
        assertEquals(listOf(dash.getColor(R.color.color_light_red), dash.getColor(R.color.color_light_green)), amounts)
    }

    @Test
    fun voteForALocationIsCounted() {
        openSettings()
        tap("Tell Us!")
        val tellUs = top() as TellUsFragment
        tellUs.v<View>(R.id.relativeLayout_location).performClick()
        AppDriver.idleUntil { (top() as? VoteForLocationFragment)?.view?.findViewById<ListView>(R.id.listView_location)?.adapter != null }
        // The first building of the first area; picking it returns to TellUsFragment with the name
        // filled in.
        pickLocation(0, 0)
        AppDriver.idleUntil { top() is TellUsFragment }
        assertEquals("The Horizon Tower 8", tellUs.v<TextView>(R.id.textView_select_location).text.toString())
        tellUs.v<View>(R.id.textView_vote_button).performClick()
        AppDriver.idleUntil { dialogTitle() == "Thanks for voting!" }
        assertEquals(15, backend.votes["81"])
        clickDialogButton(R.id.textView_dialog_button_1)
        // After the thanks dialog is dismissed, the page counter is back to 0.
        assertEquals(0, SingletonUtil.getInstance()!!.settingFragmentCount)
    }

    @Test
    fun suggestALocationIsKept() {
        openSettings()
        tap("Tell Us!")
        (top() as TellUsFragment).v<View>(R.id.relativeLayout_location).performClick()
        AppDriver.idleUntil { (top() as? VoteForLocationFragment)?.view?.findViewById<ListView>(R.id.listView_location)?.adapter != null }
        // A building in the third area opens the suggestion form instead of returning to
        // TellUsFragment.
        pickLocation(2, 0)
        AppDriver.idleUntil { top() is VoteLocationFragment }
        // The suggestion form takes the building name in a field with the id editText_first_name.
        top()!!.v<EditText>(R.id.editText_first_name).setText("Menara Mesiniaga")
        top()!!.v<View>(R.id.textView_submit_button).performClick()
        AppDriver.idleUntil { dialogTitle() == "Thanks for voting!" }
        // Exactly one suggestion is stored, holding the text as typed.
        assertEquals(listOf("Menara Mesiniaga"), backend.suggestions)
        clickDialogButton(R.id.textView_dialog_button_1)
        assertEquals(0, SingletonUtil.getInstance()!!.settingFragmentCount)
    }

    @Test
    fun helpFaqAboutAndCreditPagesOpen() {
        openSettings()
        tap("Help")
        (top() as HelpInfoFragment).v<View>(R.id.help_have_trouble_link_tv).performClick()
        assertEquals("Error", dialogTitle()) // no Facebook Messenger on the device
        clickDialogButton(R.id.textView_dialog_button_1)
        (top() as HelpInfoFragment).v<View>(R.id.help_faq_link_tv).performClick()
        AppDriver.idleUntil { top() is SettingWebViewFragment }
        val url = shadowOf(top()!!.v<WebView>(R.id.webview)).lastLoadedUrl
        assertEquals(dash.getString(R.string.base_url) + "/faqs?app", url)
        assertTrue(fetch(url).contains("Zhapfan FAQ"))
        // Two back presses: one leaves the FAQ web page, the other the help page.
        back(2)
        tap("About Credits")
        assertTrue(top() is AboutCreditFragment)
        back(1)
        tap("Order History")
        assertTrue(top() is OrderHistoryFragment)
        back(1)
        tap("About Us")
        (top() as AboutFragment).v<View>(R.id.textView_content_menu_link).performClick()
        // The About page's menu link switches the dashboard to its first tab and leaves the
        // settings page counter at 0.
        assertEquals(0, dash.v<TabLayout>(R.id.tablayout_dashboard).selectedTabPosition)
        assertEquals(0, SingletonUtil.getInstance()!!.settingFragmentCount)
    }

    // ---- helpers: a logged-in user as the app saves it after login, and the settings tab ----

    private fun openSettings() {
        AppDriver.login()
        // The splash and any screens after it come first; each settle returns whatever activity is
        // then in front.
        var screen = AppDriver.launch()
        repeat(20) { if (screen !is DashboardActivity) screen = AppDriver.settle(screen) } // slow answers on a busy machine
        dash = screen as DashboardActivity
        // Tab index 2 is the settings tab; the 1100 ms that follow let its page appear.
        dash.v<TabLayout>(R.id.tablayout_dashboard).getTabAt(2)!!.view.performClick()
        AppDriver.passTime(1100)
    }

    /**
     * The !! makes a missing id fail the test at the lookup itself, not at a later use.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById<T>(id)!!
    private fun base() = backend.base
    private fun fetch(url: String) = URL(url).openStream().reader().readText()
    private fun settingsList() = dash.v<ListView>(R.id.listView_more)
    /**
     * runCatching turns the failed cast of a non-More item into null, which keeps row indexes
     * aligned with adapter positions.
     */
    private fun rows() = settingsList().let { lv -> (0 until lv.adapter.count).map { runCatching { (lv.adapter.getItem(it) as More).title }.getOrNull() } }

    /** Taps the settings row titled [title] and lets the page it opens settle. */
    private fun tap(title: String) {
        val lv = settingsList()
        val i = rows().indexOf(title)
        assertTrue(title, i >= 0)
        // getChildAt is indexed from the first visible row, so the offset converts the adapter
        // position; a row scrolled out of view would give null.
        lv.performItemClick(lv.getChildAt(i - lv.firstVisiblePosition), i, 0)
        AppDriver.passTime(1100)
    }

    /**
     * The top page is the fragment tagged with the counter's present value; null when no fragment
     * carries that tag.
     */
    private fun top(): Fragment? = dash.supportFragmentManager.findFragmentByTag("SETTING_" + SingletonUtil.getInstance()!!.settingFragmentCount)
    /**
     * Each back press gets 1100 ms of app time to let the previous page return.
     */
    private fun back(times: Int) = repeat(times) { dash.onBackPressed(); AppDriver.passTime(1100) }

    /** Opens area [area] of the vote list and taps its [row]th building. */
    private fun pickLocation(area: Int, row: Int) {
        // The 1100 ms that follows lets the area rows be built before they are read.
        val list = top()!!.v<ListView>(R.id.listView_location)
        AppDriver.passTime(1100)
        // Tapping the area title expands that area's nested list of building names.
        list.getChildAt(area).v<View>(R.id.ll_title_area).performClick()
        AppDriver.passTime(100)
        val names = list.getChildAt(area).v<ListView>(R.id.listView_location_name)
        // The nested row must already be laid out, which the 100 ms tick above allows.
        names.getChildAt(row).performClick()
        AppDriver.passTime(1100)
    }

    /**
     * Only showing dialogs that have a title view count, so a dialog without one is skipped, and
     * the result is null when none is up.
     */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView?>(R.id.textView_dialog_title) != null }
    /**
     * A null title keeps idleUntil and runUntil waiting instead of failing.
     */
    private fun dialogTitle() = dialog()?.findViewById<TextView>(R.id.textView_dialog_title)?.text?.toString()
    private fun clickDialogButton(id: Int) { dialog()!!.findViewById<View>(id)!!.performClick(); AppDriver.passTime(1100) }
    /**
     * Walks the tree depth first in child order, keeping non-empty text of TextViews whose own
     * visibility is VISIBLE; a parent's visibility is not checked.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOfNotNull(v.text.toString().takeIf { v.visibility == View.VISIBLE && it.isNotEmpty() })
        else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /** Lets app time pass (payment polling waits 5 s between checks) until [done] holds. */
    private fun runUntil(done: () -> Boolean) {
        // At most 400 steps of 100 ms, 40 s of app time in all, enough for several status polls;
        // the 5 ms sleeps give other threads about 2 s of real time.
        repeat(400) { if (done()) return; AppDriver.passTime(100); Thread.sleep(5) }
        // A last check after the loop, so a wait that never ends fails with "timed out".
        assertTrue("timed out", done())
    }
}
