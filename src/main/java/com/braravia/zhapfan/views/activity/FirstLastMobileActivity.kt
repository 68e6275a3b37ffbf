/*
 * Hosts a stack of fragments in one frame, counted by SingletonUtil.loginFragmentCount. The base
 * UserNameFragment is tagged "FIRST_LAST_MOBILE_". Back removes the fragment tagged
 * "FIRST_LAST_MOBILE_" plus the current count, then lowers the count. At a count of zero, back
 * instead shows a two-button dialog. One button only dismisses the dialog. The other logs out of
 * the app cache and the Facebook LoginManager, then replaces this screen with DashboardActivity.
 */
package com.braravia.zhapfan.views.activity

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.views.fragment.UserNameFragment
import com.facebook.login.LoginManager
import qiu.niorgai.StatusBarCompat

class FirstLastMobileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_last_mobile)
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_status_bar), 1)
        // The base fragment's tag has no number, so back presses never remove it.
        supportFragmentManager.beginTransaction().add(R.id.frame_first_last_mobile_fragment, UserNameFragment(),"FIRST_LAST_MOBILE_").commit()
    }

    override fun onBackPressed() {
        // The !! throws if the singleton or its count is null.
        SingletonUtil.getInstance()?.loginFragmentCount!!.let {
            if(it > 0) {
                // If no fragment has the tag for the current count, the press does nothing and the
                // count stays the same.
                if (supportFragmentManager.findFragmentByTag("FIRST_LAST_MOBILE_${SingletonUtil.getInstance()?.loginFragmentCount}") != null) {
                    val fragmentToRemove = supportFragmentManager.findFragmentByTag("FIRST_LAST_MOBILE_${SingletonUtil.getInstance()?.loginFragmentCount}")
                    if (fragmentToRemove != null) {
                        supportFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                                .remove(fragmentToRemove).commit()
                        SingletonUtil.getInstance()?.minusLoginFragmentCount()
                    }
                }
            } else {
                promptDeleteAllDialog(this, getString(R.string.alphabet_only_title), { dismissDoubleButtonDialog() },
                        {
                            CacheManagerUtil.logout(this)
                            LoginManager.getInstance().logOut()
                            // The extra FROM_ACTIVITY "B" tells DashboardActivity where it was
                            // started from.
                            val dashboardIntent = Intent(this, DashboardActivity::class.java)
                            dashboardIntent.putExtra("FROM_ACTIVITY", "B")
                            startActivity(dashboardIntent)
                            // finish() removes this screen from the task, so going back from the
                            // dashboard does not return here.
                            finish()
                            overridePendingTransition(R.anim.enter, R.anim.exit)
                        }, getString(R.string.OK), getString(R.string.logout), getString(R.string.alphabet_only_content))
            }
        }
    }
}
