/*
 * Shows the credits screen by inflating its layout and setting a toolbar titled from a string
 * resource, whose back action calls onBackPressed. mContext is set in onAttach and cleared in
 * onDetach, so onCreateView depends on attach having run first.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R

class AboutCreditFragment : BaseFragment() {
    private var mView: View? = null
    private var mContext: FragmentActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_about_credit, container, false)
        setupToolBar(mContext!!, mView!!, true, false, false, "", getString(R.string.about_credits_title)) { onBackPressed(mContext!!) }

        return mView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host activity is not a FragmentActivity.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

}
