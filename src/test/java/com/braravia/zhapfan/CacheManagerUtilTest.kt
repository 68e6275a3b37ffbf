/*
 * Checks the state CacheManagerUtil saves under Robolectric with no server: a user and token that
 * logout clears, and an order of daily specials whose count, subtotal and share text are read back
 * from the cache.
 */
package com.braravia.zhapfan

import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.DishesUtil
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.OrderHistory
import com.braravia.zhapfan.viewmodels.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheManagerUtilTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheLoggedInUserUntilLogout() {
        // User and token are saved by separate calls and read back separately.
        CacheManagerUtil.saveUser(context, User(id = "7", first_name = "Ann", last_name = "Lee", email = "ann@example.com"))
        CacheManagerUtil.saveToken(context, "token-7")
        assertEquals("ann@example.com", CacheManagerUtil.getUser(context)?.email)
        assertEquals("token-7", CacheManagerUtil.getToken(context))

        // logout clears both of them.
        CacheManagerUtil.logout(context)
        assertNull(CacheManagerUtil.getUser(context))
        assertNull(CacheManagerUtil.getToken(context))
    }

    @Test
    fun anOrderOfSpecialsWithoutPlateCodesCountsAndShares() {
        // One special has no plate code, and the other holds two codes in one string, "A,B".
        val order = OrderHistory(daily_specials = mutableListOf(Dishes(name = "Char Kuey Teow", price = 10.5f), Dishes(name = "Mee Goreng Mamak", price = 9f, plate_code = "A,B")))
        CacheManagerUtil.saveOrderHistory(context, order)
        // Both specials count, including the one without a plate code.
        assertEquals(2, CacheManagerUtil.getOrderCount(context))
        assertEquals(18f, DishesUtil.calculateSubTotal(context, order))
        // The share text begins with the app's name.
        assertTrue(DishesUtil.shareOrderDetails(context, order).startsWith("Zhapfan"))
    }
}
