package com.braravia.zhapfan.helpers.widget

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ListAdapter

/**
 * GridView with a header that scrolls with the items. The header takes the whole first row and the
 * adapter's items follow it. The header must be added before the adapter is set.
 */
class HeaderGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {

    private var mHeaderLayout: FrameLayout? = null

    fun addHeaderView(v: View?) {
        // A null header is ignored, and setAdapter then passes the adapter through unchanged.
        if (v == null) return
        mHeaderLayout = FullWidthLayout(context).apply {
            addView(v, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    override fun setAdapter(adapter: ListAdapter?) {
        val header = mHeaderLayout
        // The header is only wrapped in when setAdapter runs, so a header added later shows after
        // the adapter is set again.
        super.setAdapter(if (header != null && adapter != null) HeaderAdapter(header, adapter) else adapter)
    }

    /**
     * Sits in the first cell but is measured to the grid's full inner width, so it covers the row.
     */
    private inner class FullWidthLayout(context: Context) : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val grid = this@HeaderGridView
            // Measured width minus padding, at least 0: a grid 1080 wide with 16 padding on each
            // side gives 1048.
            val width = (grid.measuredWidth - grid.paddingLeft - grid.paddingRight).coerceAtLeast(0)
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec)
        }
    }

    /**
     * Empty cell that fills the rest of the header row, as tall as the header so the row ends below
     * it.
     */
    private class RowFiller(context: Context, private val header: View) : View(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Takes the header's measured height, so the rest of the header row is exactly as tall
            // as the header.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.measuredHeight)
        }
    }

    /**
     * Puts the header in the first row's cells, then the wrapped adapter's items from the second
     * row on.
     */
    private inner class HeaderAdapter(private val header: View, private val adapter: ListAdapter) : BaseAdapter() {

        // Before the first measure the column count is not known yet (AUTO_FIT, -1).
        private val columns: Int
            get() = if (numColumns > 0) numColumns else 1

        /**
         * One full row of header cells comes before the items: with 3 columns and 10 items the
         * count is 13, and item 0 sits at position 3.
         */
        override fun getCount(): Int = columns + adapter.count

        override fun getItem(position: Int): Any? =
            if (position < columns) null else adapter.getItem(position - columns)

        override fun getItemId(position: Int): Long =
            if (position < columns) -1 else adapter.getItemId(position - columns)

        override fun hasStableIds(): Boolean = adapter.hasStableIds()

        /**
         * Header cells use ITEM_VIEW_TYPE_IGNORE, so they need no type of their own here.
         */
        override fun getViewTypeCount(): Int = adapter.viewTypeCount

        // Header cells are never recycled into item views.
        override fun getItemViewType(position: Int): Int =
            if (position < columns) ITEM_VIEW_TYPE_IGNORE else adapter.getItemViewType(position - columns)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return when {
                position == 0 -> header
                // A new filler every time, because views of the ignored type are not handed back
                // as convertView.
                position < columns -> RowFiller(context, header)
                else -> adapter.getView(position - columns, convertView, parent)
            }
        }

        /**
         * False because header cells cannot be clicked; isEnabled decides this for each position.
         */
        override fun areAllItemsEnabled(): Boolean = false

        override fun isEnabled(position: Int): Boolean =
            position >= columns && adapter.isEnabled(position - columns)

        override fun registerDataSetObserver(observer: DataSetObserver?) {
            super.registerDataSetObserver(observer)
            // Also registered on the wrapped adapter, so its notifyDataSetChanged reaches the
            // grid.
            adapter.registerDataSetObserver(observer)
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver?) {
            super.unregisterDataSetObserver(observer)
            // Removed from both adapters, matching registerDataSetObserver.
            adapter.unregisterDataSetObserver(observer)
        }
    }
}
