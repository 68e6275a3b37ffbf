package com.braravia.zhapfan.helpers.util

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

/**
 * Moves the bar's progress from `from` to `to` over the animation's duration.
 */
class ProgressBarAnimationUtil(private val progressBar: ProgressBar, private val from: Float, private val to: Float) : Animation() {

    // Animation has a setter but no getter for its listener, so the property keeps its own copy and
    // hands it on.
    var animationListener: AnimationListener? = null
        /**
         * Renamed on the JVM so the property setter does not clash with
         * Animation.setAnimationListener.
         */
        @JvmName("setProgressAnimationListener")
        set(value) {
            field = value
            setAnimationListener(value)
        }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        super.applyTransformation(interpolatedTime, t)
        // Linear in the interpolated time: from 0 to 100 at 0.5 gives 50. toInt truncates, so 49.9
        // shows as 49.
        progressBar.progress = (from + (to - from) * interpolatedTime).toInt()
    }
}
