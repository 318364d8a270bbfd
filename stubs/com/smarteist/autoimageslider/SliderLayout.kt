/*
 * Replaces SliderLayout of com.smarteist.autoimageslider, which no registry reached here serves:
 * the added SliderViews are pages of a ViewPager that a swipe moves between, and the pages advance
 * by themselves every scrollTimeInSec seconds. Only the members that the app calls are here.
 */
package com.smarteist.autoimageslider

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class SliderLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class Animations { SLIDE }

    private val pages = ArrayList<SliderView>()
    private val pager = ViewPager(context)
    private val adapter = object : PagerAdapter() {
        override fun getCount() = pages.size

        override fun isViewFromObject(view: View, page: Any) = view === page

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(pages[position])
            return pages[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }
    }
    private var scrollMillis = 0L
    private val advance = object : Runnable {
        override fun run() {
            if (pages.isNotEmpty()) pager.currentItem = (pager.currentItem + 1) % pages.size
            postDelayed(this, scrollMillis)
        }
    }

    init {
        pager.adapter = adapter
        addView(pager)
    }

    /** SLIDE, the only animation, is how the ViewPager already moves between pages. */
    fun setIndicatorAnimation(animation: Animations) {}

    fun setScrollTimeInSec(seconds: Int) {
        scrollMillis = seconds * 1000L
        removeCallbacks(advance)
        postDelayed(advance, scrollMillis)
    }

    fun addSliderView(sliderView: SliderView) {
        pages.add(sliderView)
        adapter.notifyDataSetChanged()
    }
}
