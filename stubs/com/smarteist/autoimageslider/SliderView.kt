/*
 * Replaces SliderView of com.smarteist.autoimageslider, which no registry reached here serves:
 * one page of a SliderLayout, an image that calls its listener when tapped. Only the members that
 * the app calls are here.
 */
package com.smarteist.autoimageslider

import android.content.Context
import android.widget.ImageView

class SliderView(context: Context) : ImageView(context) {
    var imageRes: Int = 0
        private set

    interface OnSliderClickListener {
        fun onSliderClick(sliderView: SliderView)
    }

    fun setImageDrawable(imageRes: Int) {
        this.imageRes = imageRes
        setImageResource(imageRes)
    }

    fun setImageScaleType(scaleType: ScaleType) {
        this.scaleType = scaleType
    }

    fun setOnSliderClickListener(listener: OnSliderClickListener) {
        setOnClickListener { listener.onSliderClick(this) }
    }
}
