/*
 * Shows the settings rows and turns a click into navigation. onCreateView wires the list and calls
 * setupMoreList, which needs the activity that onAttach has already stored; a click looks up the
 * row by position and acts on its title. Login is started for a result, and onActivityResult
 * either refreshes the dashboard or passes a failed login to failFacebookRegister. The host is
 * cast to BaseActivity, and to DashboardActivity after a successful login.
 */
package com.braravia.zhapfan.views.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.More
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.LoginActivity
import com.braravia.zhapfan.views.activity.ProfileActivity
import com.braravia.zhapfan.views.adapter.MoreLVAdapter
import com.facebook.login.LoginManager

/**
 * Third dashboard tab: the settings list. Pages opened from it are stacked in
 * frame_setting_fragment and tagged "SETTING_<n>".
 */
class SettingFragment : BaseFragment() {

    private var mView: View? = null
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private var mContext: FragmentActivity? = null
    private var mMoreLV: ListView? = null
    /**
     * Row models by list position, with null for spacer rows.
     */
    private var mMoreList: MutableList<More?> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_setting, container, false)
        mMoreLV = mView?.findViewById(R.id.listView_more)
        // The lambda reads mMoreList when clicked, so it uses whichever list setupMoreList built
        // last.
        mMoreLV?.setOnItemClickListener { _, _, position, _ -> onMoreClick(mMoreList[position]) }
        setupMoreList()
        return mView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    /**
     * Rebuilds the rows from the cached user and credit balance. Null entries are spacer rows;
     * logged out, the account section holds only the login row.
     */
    fun setupMoreList() {
        // Before onAttach or after onDetach this returns and leaves the old rows in place.
        val context = mContext ?: return
        val user = CacheManagerUtil.getUser(context)
        val balance = SingletonUtil.getInstance()?.userBalanceAmount
        mMoreList = ArrayList()
        mMoreList.add(null)
        mMoreList.add(More(getString(R.string.more_title_account), null, null, false))
        // A null user and a user with a null id both count as logged out.
        if (user?.id != null) {
            mMoreList.add(More("Profile", null, null, true))
            // With a non-empty balance the row's desc is R.string.balance_amount formatted with
            // it; a null or empty balance leaves desc null.
            mMoreList.add(More(getString(R.string.credit_title), if (StringUtil.isNullOrEmpty(balance)) null else getString(R.string.balance_amount, balance), null, true))
            mMoreList.add(More("Order History", null, null, true))
        } else {
            mMoreList.add(More("Login", null, null, true))
        }
        mMoreList.add(null)
        mMoreList.add(More(getString(R.string.more_title_support), null, null, false))
        mMoreList.add(More(getString(R.string.help), null, null, true))
        mMoreList.add(More("Tell Us!", null, null, true))
        mMoreList.add(null)
        mMoreList.add(More(getString(R.string.about), null, null, false))
        mMoreList.add(More("About Us", null, null, true))
        mMoreList.add(More(getString(R.string.about_credits_title), null, null, true))
        // The logout row is added only for a logged-in user, after a spacer row.
        if (user?.id != null) {
            mMoreList.add(null)
            mMoreList.add(More(getString(R.string.logout), null, null, false))
        }
        mMoreLV?.adapter = MoreLVAdapter(context, mMoreList, user)
    }

    private fun onMoreClick(more: More?) {
        // Spacer rows have a null title and match no case; header rows match only if their title
        // equals one below, as the logout row does.
        when (more?.title) {
            "Login" -> {
                // LOGIN_REQUEST is read from the host, so the result returns to onActivityResult
                // with the same code.
                startActivityForResult(Intent(mContext, LoginActivity::class.java), (mContext as BaseActivity).LOGIN_REQUEST)
                mContext?.overridePendingTransition(R.anim.enter, R.anim.mu_no_anim)
            }
            "Profile" -> {
                startActivity(Intent(mContext, ProfileActivity::class.java))
                mContext?.overridePendingTransition(R.anim.enter, R.anim.mu_no_anim)
            }
            // Titles from string resources are compared at click time, so they match the rows
            // built from the same resources.
            getString(R.string.credit_title) -> openSettingNewFragmentPage(UserCreditFragment())
            "Order History" -> openSettingNewFragmentPage(OrderHistoryFragment.newInstance(OrderHistoryFragment.from_setting, false))
            getString(R.string.help) -> openSettingNewFragmentPage(HelpInfoFragment())
            // Any value but 1 keeps the vote pages in the settings stack
            "Tell Us!" -> openSettingNewFragmentPage(TellUsFragment.newInstance(2))
            "About Us" -> openSettingNewFragmentPage(AboutFragment())
            getString(R.string.about_credits_title) -> openSettingNewFragmentPage(AboutCreditFragment())
            getString(R.string.logout) -> {
                // As in FirstLastMobileActivity: the dashboard is opened again on this tab
                CacheManagerUtil.logout(mContext!!)
                LoginManager.getInstance().logOut()
                val intent = Intent(mContext, DashboardActivity::class.java)
                intent.putExtra("FROM_ACTIVITY", "B")
                startActivity(intent)
                // Ends this dashboard so the newly started one takes its place.
                mContext?.finish()
                mContext?.overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result other than RESULT_OK for the login request counts as a failed login; other
        // request codes are left to super.
        if (requestCode == (mContext as BaseActivity).LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            (mContext as DashboardActivity).updateProfile()
            (mContext as DashboardActivity).refreshOrderHistory()
        } else if (requestCode == (mContext as BaseActivity).LOGIN_REQUEST) {
            failFacebookRegister(mContext!!)
        }
    }
}
