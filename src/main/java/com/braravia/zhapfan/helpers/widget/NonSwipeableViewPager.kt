/*
 * Blocks paging by touch while leaving the pages usable, since touches pass through to the
 * children.
 */
package com.braravia.zhapfan.helpers.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that ignores swipes; pages change only through setCurrentItem (the tabs).
 */
class NonSwipeableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /**
     * Never taking touches from the children lets views inside a page still get their taps.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // False means the pager consumes nothing, so a drag on it does not move pages.
        return false
    }
}
