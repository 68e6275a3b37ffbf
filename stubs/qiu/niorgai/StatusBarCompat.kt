// Stand-in for niorgai's StatusBarCompat (com.github.niorgai:StatusBarCompat, not served):
// colours the window's status bar.
package qiu.niorgai

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

object StatusBarCompat {

    /** Sets the status bar to [statusColor] darkened by a black overlay of [alpha] (0 - 255). */
    @JvmStatic
    fun setStatusBarColor(activity: Activity, statusColor: Int, alpha: Int) {
        val keep = 1 - alpha / 255f
        val color = Color.rgb(
            (Color.red(statusColor) * keep + 0.5f).toInt(),
            (Color.green(statusColor) * keep + 0.5f).toInt(),
            (Color.blue(statusColor) * keep + 0.5f).toInt()
        )
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }
}
