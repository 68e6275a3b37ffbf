package com.braravia.zhapfan.helpers.widget

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Span that draws and measures its text with the given typeface.
 */
class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    override fun updateDrawState(ds: TextPaint) {
        // Sets the typeface on the drawing paint.
        ds.typeface = typeface
    }

    override fun updateMeasureState(paint: TextPaint) {
        // Also set on the measure paint, so line widths match the drawn glyphs.
        paint.typeface = typeface
    }
}
