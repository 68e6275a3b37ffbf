package com.braravia.zhapfan.views.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * WithTitleAdapter without page titles: the page count comes from the fragments. fm must not be
 * null; only the shown page is moved to resumed.
 */
class WithoutTitleAdapter(fm: FragmentManager?, private val mFragmentList: List<Fragment?>) : FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = mFragmentList.size

    /**
     * A null entry throws here, so the list must hold a fragment at every position.
     */
    override fun getItem(position: Int): Fragment = mFragmentList[position]!!
}
