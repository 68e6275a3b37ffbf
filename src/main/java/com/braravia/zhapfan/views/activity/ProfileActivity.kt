/*
 * Hosts ProfileFragment in a single container, adding it under the tag PROFILE_ when the activity
 * is created. The status bar colour is set before super.onCreate, and back navigation plays the
 * exit animation as the screen closes.
 */
package com.braravia.zhapfan.views.activity

import android.os.Bundle
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.views.fragment.ProfileFragment
import qiu.niorgai.StatusBarCompat

class ProfileActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_status_bar), 1)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        supportFragmentManager.beginTransaction()
            .add(R.id.frame_profile_fragment, ProfileFragment(), "PROFILE_").commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, R.anim.exit)
    }
}
