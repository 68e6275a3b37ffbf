/*
 * Hosts the login flow as a base LoginFragment tagged "LOGIN_" with numbered fragments stacked on
 * top. The numbers are tracked by the shared SingletonUtil.loginFragmentCount. Back removes the
 * fragment tagged "LOGIN_" plus the current count. At a count of zero, the default back behaviour
 * closes the activity. clearLoginStackedFragments unwinds the whole stack at once.
 * dispatchTouchEvent hides the keyboard when a tap lands outside the focused text field.
 */
package com.braravia.zhapfan.views.activity

import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.views.fragment.LoginFragment
import com.braravia.zhapfan.views.fragment.SettingWebViewFragment
import qiu.niorgai.StatusBarCompat

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_status_bar), 1)
        supportFragmentManager.beginTransaction().add(R.id.frame_login_fragment, LoginFragment(), "LOGIN_").commit()
    }

    // Removes the stacked "LOGIN_<n>" fragments one by one until the count reaches zero
    fun clearLoginStackedFragments()
    {
        // The !! throws if the singleton or its count is null.
        SingletonUtil.getInstance()?.loginFragmentCount!!.let {
            if (it > 0) {
                // If no fragment is found for the current count, the count still drops, so this
                // loop ends.
                while (true) {
                    // Example: with a count of 2 and fragments "LOGIN_2" and "LOGIN_1" present,
                    // two passes remove both, the count reaches 0 and the loop stops.
                    if (SingletonUtil.getInstance()?.loginFragmentCount == 0) break
                    val fragmentToRemove = supportFragmentManager.findFragmentByTag("LOGIN_" + SingletonUtil.getInstance()?.loginFragmentCount)
                    if (fragmentToRemove != null) {
                        // Each removal is its own transaction, with the same animation as a single
                        // back press.
                        supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left).remove(fragmentToRemove).commit()
                        SingletonUtil.getInstance()?.let {
                            it.loginFragmentCount = SingletonUtil.getInstance()?.loginFragmentCount!! - 1
                        }
                    } else {
                        SingletonUtil.getInstance()?.minusLoginFragmentCount()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        SingletonUtil.getInstance()?.loginFragmentCount!!.let {
            if (it > 0) {
                if (supportFragmentManager.findFragmentByTag("LOGIN_${SingletonUtil.getInstance()?.loginFragmentCount}") != null ) {
                    val fragmentToRemove = supportFragmentManager.findFragmentByTag("LOGIN_${SingletonUtil.getInstance()?.loginFragmentCount}")
                    // The base fragment is found by its unnumbered tag and is never removed here.
                    val loginFragment = supportFragmentManager.findFragmentByTag("LOGIN_")
                    // The base LoginFragment is updated before the web view fragment is removed,
                    // but only after an Apple sign-in that succeeded.
                    if (fragmentToRemove is SettingWebViewFragment && loginFragment is LoginFragment && fragmentToRemove.isAppleSignInSuccess) {
                        loginFragment.updateAfterAppleSignIn()
                    }
                    if (fragmentToRemove != null) {
                        supportFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                                .remove(fragmentToRemove).commit()
                        SingletonUtil.getInstance()?.minusLoginFragmentCount()
                    }
                }
            } else {
                // With nothing stacked, the default back behaviour runs and plays only the exit
                // animation.
                super.onBackPressed()
                overridePendingTransition(0, R.anim.exit)
            }
        }
    }

    /**
     * On a touch down, the tap is compared with the focused EditText's visible rectangle. Both are
     * in screen coordinates, because getGlobalVisibleRect and rawX/rawY use the same frame.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // Flag 0 hides the keyboard without any special conditions.
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        // The event is still passed on, so the view that was tapped receives it as usual.
        return super.dispatchTouchEvent(event)
    }
}
