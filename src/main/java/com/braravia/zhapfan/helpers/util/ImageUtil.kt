/*
 * Loads a drawable resource and tints it with a colour resource.
 */
package com.braravia.zhapfan.helpers.util

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object ImageUtil {

    @JvmStatic
    fun getFilterDrawable(context: Context, image: Int, color: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, image)
        // SRC_IN keeps the image's alpha shape but fills it with the tint; a missing drawable is
        // returned as null.
        drawable?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context,color), PorterDuff.Mode.SRC_IN)
        return drawable
    }

}
