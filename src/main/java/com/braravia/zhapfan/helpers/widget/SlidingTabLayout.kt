package com.braravia.zhapfan.helpers.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.braravia.zhapfan.helpers.util.ConstantData

/**
 * Row of tabs for a ViewPager, titled by the adapter's getPageTitle. A click on a tab shows its
 * page, and a line under the selected tab follows the pager as it scrolls. The tabs sit in a
 * strip that is this view's only child (ViewUtil.reduceMarginsInTabs relies on that).
 */
class SlidingTabLayout(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    /**
     * Pixels of room kept to the left of the selected tab when scrolling to it.
     */
    private val mTitleOffset = dpToPx(ConstantData.EXTRA_SLIDING_TAB_TITLE_OFFSET_DIPS)
    private var mTabViewLayoutId = 0
    private var mTabViewTextViewId = 0
    private var mDistributeEvenly = false
    private var mViewPager: ViewPager? = null
    private val mTabStrip = SlidingTabStrip(context)
    private val mPageChangeListener = PageChangeListener()

    init {
        isHorizontalScrollBarEnabled = false
        // Lets the strip stretch to the full width, so evenly distributed tabs share it.
        isFillViewport = true
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * Each tab is inflated from layoutResId, and its title is put in the TextView textViewId.
     */
    fun setCustomTabView(layoutResId: Int, textViewId: Int) {
        mTabViewLayoutId = layoutResId
        mTabViewTextViewId = textViewId
    }

    /**
     * Colours of the selected-tab line, used in turn by tab position.
     */
    fun setSelectedIndicatorColors(vararg colors: Int) {
        mTabStrip.setSelectedIndicatorColors(*colors)
    }

    fun setDistributeEvenly(distributeEvenly: Boolean) {
        mDistributeEvenly = distributeEvenly
    }

    fun setViewPager(viewPager: ViewPager?) {
        // Detaches from the previous pager and drops its tabs first, so only one pager drives the
        // strip.
        mViewPager?.removeOnPageChangeListener(mPageChangeListener)
        mTabStrip.removeAllViews()
        mViewPager = viewPager
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener)
            // Tabs are built once here; a later change in the adapter's page count shows only
            // after setViewPager is called again.
            populateTabStrip(viewPager)
        }
    }

    private fun populateTabStrip(viewPager: ViewPager) {
        // A pager with no adapter gets no tabs.
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tabView: View
            val tabTitleView: TextView?
            if (mTabViewLayoutId != 0) {
                // Inflated with the strip as parent but not attached, so the view carries
                // LinearLayout params that are reused below. setCustomTabView must come before
                // setViewPager.
                tabView = LayoutInflater.from(context).inflate(mTabViewLayoutId, mTabStrip, false)
                // If textViewId is not found, the tab is left without a title.
                tabTitleView = tabView.findViewById(mTabViewTextViewId)
            } else {
                tabTitleView = createDefaultTabView()
                tabView = tabTitleView
            }
            tabTitleView?.text = adapter.getPageTitle(i)

            // Default tabs have no params and get wrap-content width and full height.
            val lp = tabView.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            if (mDistributeEvenly) {
                // Width 0 with weight 1 shares the strip's width equally among all tabs.
                lp.width = 0
                lp.weight = 1f
            }
            tabView.isSelected = i == viewPager.currentItem
            // Each listener holds its own index i.
            tabView.setOnClickListener { viewPager.currentItem = i }
            mTabStrip.addView(tabView, lp)
        }
        // Puts the line under the current page before any scroll callback arrives.
        mTabStrip.onViewPagerPageChanged(viewPager.currentItem, 0f)
    }

    private fun createDefaultTabView(): TextView {
        val textView = TextView(context)
        textView.gravity = Gravity.CENTER
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ConstantData.EXTRA_SLIDING_TAB_TAB_VIEW_TEXT_SIZE_SP.toFloat())
        textView.typeface = Typeface.DEFAULT_BOLD
        textView.isAllCaps = true
        val padding = dpToPx(ConstantData.EXTRA_SLIDING_TAB_TAB_VIEW_PADDING_DIPS)
        textView.setPadding(padding, padding, padding, padding)
        return textView
    }

    /**
     * Scrolls so the given tab, moved on by offsetPixels, is in view with the title offset to its
     * left.
     */
    private fun scrollToTab(tabIndex: Int, offsetPixels: Int) {
        val selectedChild = mTabStrip.getChildAt(tabIndex) ?: return
        var targetScrollX = selectedChild.left + offsetPixels
        // Only the first tab at rest stays flush left; every other position leaves the title
        // offset of room before it.
        if (tabIndex > 0 || offsetPixels > 0) {
            // For example, tab left 300, offset 0 and title offset 72 scroll to 228.
            targetScrollX -= mTitleOffset
        }
        scrollTo(targetScrollX, 0)
    }

    private fun dpToPx(dips: Int): Int = (dips * resources.displayMetrics.density).toInt()

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        private var mScrollState = ViewPager.SCROLL_STATE_IDLE

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Positions without a tab are ignored.
            val selectedTitle = mTabStrip.getChildAt(position) ?: return
            mTabStrip.onViewPagerPageChanged(position, positionOffset)
            // The tab row moves by the same fraction as the page: half-way past a 200 px tab
            // scrolls 100 px further.
            scrollToTab(position, (positionOffset * selectedTitle.width).toInt())
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Kept so onPageSelected can tell a drag from a direct setCurrentItem.
            mScrollState = state
        }

        override fun onPageSelected(position: Int) {
            // A page chosen without a drag (tab click) gets no scroll callbacks to move the line.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f)
                scrollToTab(position, 0)
            }
            for (i in 0 until mTabStrip.childCount) {
                // Marks only the chosen tab as selected, so selector states on the tab views
                // follow the page.
                mTabStrip.getChildAt(i).isSelected = i == position
            }
        }
    }

    /**
     * The strip holding the tab views. It draws a thin bottom border and, over the tabs, the line
     * under the selected tab, slid towards the next tab by the scroll offset.
     */
    private class SlidingTabStrip(context: Context) : LinearLayout(context) {
        private val mBottomBorderThickness: Int
        private val mBottomBorderPaint = Paint()
        private val mSelectedIndicatorThickness: Int
        private val mSelectedIndicatorPaint = Paint()
        private var mIndicatorColors = intArrayOf(ConstantData.EXTRA_DEFAULT_SELECTED_INDICATOR_COLOR)
        private var mSelectedPosition = 0
        private var mSelectionOffset = 0f

        init {
            val density = resources.displayMetrics.density
            mBottomBorderThickness = (ConstantData.EXTRA_DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density).toInt()
            // Black with the configured alpha.
            mBottomBorderPaint.color = Color.argb(ConstantData.EXTRA_DEFAULT_BOTTOM_BORDER_COLOR_ALPHA.toInt(), 0, 0, 0)
            mSelectedIndicatorThickness = (ConstantData.EXTRA_SELECTED_INDICATOR_THICKNESS_DIPS * density).toInt()
        }

        fun setSelectedIndicatorColors(vararg colors: Int) {
            // An empty list is ignored, so the modulo in dispatchDraw never divides by zero.
            if (colors.isEmpty()) return
            mIndicatorColors = colors
            invalidate()
        }

        fun onViewPagerPageChanged(position: Int, positionOffset: Float) {
            mSelectedPosition = position
            mSelectionOffset = positionOffset
            invalidate()
        }

        override fun dispatchDraw(canvas: Canvas) {
            // Drawn after the children, so the line and the border lie over the tabs.
            super.dispatchDraw(canvas)
            val bottom = height.toFloat()
            val selectedTitle = getChildAt(mSelectedPosition)
            if (selectedTitle != null) {
                var left = selectedTitle.left.toFloat()
                var right = selectedTitle.right.toFloat()
                val nextTitle = getChildAt(mSelectedPosition + 1)
                if (mSelectionOffset > 0f && nextTitle != null) {
                    // Slides toward the next tab: at offset 0.25, a line at 0..100 heading for a
                    // tab at 100..300 is drawn at 25..150.
                    left += (nextTitle.left - left) * mSelectionOffset
                    right += (nextTitle.right - right) * mSelectionOffset
                }
                // Colours cycle by position: with two colours, tabs 0, 2 and 4 share the first.
                mSelectedIndicatorPaint.color = mIndicatorColors[mSelectedPosition % mIndicatorColors.size]
                canvas.drawRect(left, bottom - mSelectedIndicatorThickness, right, bottom, mSelectedIndicatorPaint)
            }
            // The border spans the whole strip and is drawn after the line, so it covers the
            // line's lower edge where they overlap.
            canvas.drawRect(0f, bottom - mBottomBorderThickness, width.toFloat(), bottom, mBottomBorderPaint)
        }
    }
}
