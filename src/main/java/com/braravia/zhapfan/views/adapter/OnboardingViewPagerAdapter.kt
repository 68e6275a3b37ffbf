package com.braravia.zhapfan.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.braravia.zhapfan.R

/**
 * Pages are indexed by position into both lists, so onboardingImages must be at least as long
 * as onboardingImageTitle; the page count comes from the titles alone.
 */
class OnboardingViewPagerAdapter(private val mContext: Context,
                                 private val onboardingImageTitle: List<String>,
                                 private val onboardingImages: List<Int>) : PagerAdapter() {

    override fun getCount(): Int {
        //the number of items
        return onboardingImageTitle.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged, at the
     * cost of re-inflating each page.
     */
    override fun getItemPosition(`object`: Any): Int {
        //allow notifyDataSetChanged
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //get the layout for our individual view that will be added to our ViewPager
        val view = inflater.inflate(R.layout.fragment_onboarding, container, false)

        val textViewTitle = view.findViewById<TextView>(R.id.textView_title)
        val imageViewOnboarding = view.findViewById<ImageView>(R.id.imageView_onboarding)

        textViewTitle.text = onboardingImageTitle[position]
        imageViewOnboarding.setImageResource(onboardingImages[position])

        // The page is attached here and returned as its own key, which isViewFromObject relies on.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
