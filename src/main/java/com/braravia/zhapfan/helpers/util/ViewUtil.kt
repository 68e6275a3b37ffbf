/*
 * Provides view helpers that enable or disable buttons with animations, set margins given in dp,
 * tighten tab spacing and build a blink animation. The show and hide pairs read their state from
 * the button's alpha or text color, so repeating the same call does nothing. The margin setters
 * convert their arguments through convertDpToPx.
 */
package com.braravia.zhapfan.helpers.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.widget.SlidingTabLayout
import kotlin.jvm.JvmStatic

object ViewUtil {

    @JvmStatic
    fun convertDpToPx(dp: Float, context: Context): Int{
        val displayMetrics = context.resources.displayMetrics
        // Truncates toward zero: 10dp at density 2.75 gives 27.5, which becomes 27.
        return (dp * displayMetrics.density).toInt()
    }


    @JvmStatic
    fun showButton(context: Context?, button: TextView) {
        // Acts only at exactly 0.5 alpha, the value hideButton sets. Alpha and enabled change at
        // once, and the loaded fade runs on top after clearAnimation stops any running one.
        if(button.alpha == 0.5f){
            val fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_half)
            button.clearAnimation()
            button.startAnimation(fadeIn)
            button.alpha = 1F
            button.isEnabled = true
        }
    }

    @JvmStatic
    fun hideButton(context: Context?, button: TextView) {
        // Mirror of showButton that acts only at full alpha.
        if(button.alpha == 1f){
            val fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_half)
            button.clearAnimation()
            button.startAnimation(fadeOut)
            button.alpha = 0.5F
            button.isEnabled = false
        }
    }

    @JvmStatic
    fun showBlueButton(context: Context?, button: TextView) {
        // A null context throws here. Only the exact grey starts the animation, so a call made
        // during a running 250 ms fade, while the color is in between, is ignored. The enabled
        // flag changes immediately.
        val colorFrom = ContextCompat.getColor(context!!, R.color.color_light_grey)
        val colorTo = ContextCompat.getColor(context, R.color.colorZhapfanBlue)
        if(button.currentTextColor == colorFrom){
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
            colorAnimation.duration = 250
            colorAnimation.addUpdateListener {anim ->  button.setTextColor(anim.animatedValue as Int) }
            colorAnimation.start()

            button.isEnabled = true
        }
    }

    @JvmStatic
    fun hideBlueButton(context: Context?, button: TextView) {
        // Reverse of showBlueButton, starting only from the exact blue.
        val colorFrom = ContextCompat.getColor(context!!, R.color.colorZhapfanBlue)
        val colorTo = ContextCompat.getColor(context, R.color.color_light_grey)
        if(button.currentTextColor == colorFrom){
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
            colorAnimation.duration = 250
            colorAnimation.addUpdateListener {anim ->  button.setTextColor(anim.animatedValue as Int) }
            colorAnimation.start()
            button.isEnabled = false
        }
    }

    @JvmStatic
    fun setRelativeMargin(context: Context, left: Int, top: Int, right: Int, btm: Int, view: View){
        // The view's params must be RelativeLayout.LayoutParams or the cast throws. Setting them
        // back makes the new margins take effect.
        val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(
            convertDpToPx(left.toFloat(), context),
            convertDpToPx(top.toFloat(), context),
            convertDpToPx(right.toFloat(), context),
            convertDpToPx(btm.toFloat(), context))
        view.layoutParams = layoutParams
    }

    @JvmStatic
    fun setLinearMargin(context: Context, left: Int, top: Int, right: Int, btm: Int, view: View){
        // Same as setRelativeMargin but requires LinearLayout.LayoutParams.
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(
            convertDpToPx(left.toFloat(), context),
            convertDpToPx(top.toFloat(), context),
            convertDpToPx(right.toFloat(), context),
            convertDpToPx(btm.toFloat(), context))
        view.layoutParams = layoutParams
    }

    @JvmStatic
    fun reduceMarginsInTabs(tabLayout: SlidingTabLayout, marginOffset: Int) {

        // Tab views are taken to be the children of the first child. If that child is not a
        // ViewGroup, nothing changes. marginOffset is applied as pixels, with no dp conversion.
        val tabStrip = tabLayout.getChildAt(0)
        if (tabStrip is ViewGroup) {
            val tabStripCount = tabStrip.childCount

            for (i in 0 until tabStripCount) {
                val tabView = tabStrip.getChildAt(i)
                if (tabView.layoutParams is ViewGroup.MarginLayoutParams) {
                    (tabView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = marginOffset
                    (tabView.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = marginOffset
                }
            }
            // The margins were edited in place without setting layoutParams again, so a layout
            // pass must be requested.
            tabLayout.requestLayout()
        }
    }

    @JvmStatic
    fun preOrderBlinkAnimation(): Animation {
        // Fades from invisible to visible over one second, then back, forever, so the caller must
        // clear it. Each call returns a new instance.
        val animation: Animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 1000
        animation.startOffset = 20
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = Animation.INFINITE
        return animation
    }
}
