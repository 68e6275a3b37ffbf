package com.braravia.zhapfan

import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.viewmodels.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheManagerUtilTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheLoggedInUserUntilLogout() {
        CacheManagerUtil.saveUser(context, User(id = "7", first_name = "Ann", last_name = "Lee", email = "ann@example.com"))
        CacheManagerUtil.saveToken(context, "token-7")
        assertEquals("ann@example.com", CacheManagerUtil.getUser(context)?.email)
        assertEquals("token-7", CacheManagerUtil.getToken(context))

        CacheManagerUtil.logout(context)
        assertNull(CacheManagerUtil.getUser(context))
        assertNull(CacheManagerUtil.getToken(context))
    }
}
