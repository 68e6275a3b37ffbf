/*
 * Sets the font once, at construction: init runs after the superclass applies the XML attributes,
 * so this typeface replaces any set there.
 */
package com.braravia.zhapfan.helpers.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView set in the CircularStd Bold font.
 */
class CircularStdBoldTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        typeface = Typeface.createFromAsset(context.assets, "fonts/CircularStd-Bold.otf")
    }
}
