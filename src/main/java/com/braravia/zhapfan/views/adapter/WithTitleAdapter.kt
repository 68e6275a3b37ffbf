/*
 * Supplies a view pager with fragments and titles from parallel lists, resuming only the current
 * page.
 */
package com.braravia.zhapfan.views.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class WithTitleAdapter(fm: FragmentManager?, private val mTitle: List<String>, private val mFragmentList: List<Fragment?>) : FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getPageTitle(position: Int): CharSequence = mTitle[position]

    override fun getCount(): Int = mTitle.size

    /**
     * The count comes from mTitle, so a shorter mFragmentList or a null entry throws here.
     */
    override fun getItem(position: Int): Fragment = mFragmentList[position]!!
}
