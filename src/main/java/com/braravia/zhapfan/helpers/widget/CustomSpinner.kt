package com.braravia.zhapfan.helpers.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner that reports onItemSelected again when the already selected position is selected. A
 * plain Spinner stays silent then.
 */
class CustomSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    override fun setSelection(position: Int) {
        // Compared before super changes the selection, because afterwards the positions would
        // always match.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        // A changed selection is already reported by the Spinner, so only the same-position case
        // is added and the listener is never called twice.
        if (sameSelected) reportSameSelection(position)
    }

    override fun setSelection(position: Int, animate: Boolean) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) reportSameSelection(position)
    }

    private fun reportSameSelection(position: Int) {
        // Before the first layout there is no selected view yet; that layout reports the selection
        // itself.
        val view = selectedView ?: return
        onItemSelectedListener?.onItemSelected(this, view, position, selectedItemId)
    }
}
