package com.braravia.zhapfan.helpers.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * ListView that, once expanded, measures every row and takes their full height, so it can sit
 * inside a scroll view without scrolling on its own.
 */
class ExpandableHeightListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    private var isExpanded = false

    fun setExpanded(expanded: Boolean) {
        // Requests a new layout so the change in height rule takes effect at once.
        isExpanded = expanded
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // The largest height a MeasureSpec can carry, so the list is limited by its rows only.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST))
        } else {
            // Not expanded, it measures as a plain ListView and scrolls within the given height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
