/*
 * Launches the app once against a freshly started backend, checks that it lands on
 * DashboardActivity, and prints what AppDriver.screenshot returns; NATIVE graphics mode makes
 * Robolectric draw real pixels for that screenshot.
 */
package com.braravia.zhapfan

import com.braravia.zhapfan.views.activity.DashboardActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start: the README's start command runs [startsOnTheDashboard]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Before fun setUp() { AppDriver.startBackend() }
    @After fun tearDown() { AppDriver.backend.stop() }

    @Test
    fun startsOnTheDashboard() {
        val screen = AppDriver.launch()
        assertTrue(screen is DashboardActivity)
        println("screenshot: " + AppDriver.screenshot(screen, "start"))
    }
}
