/*
 * Lists twenty frame images in a swipeable slider and opens EditorScreen for the frame the user
 * taps. onCreate binds the SliderLayout, and setSliderViews then builds one SliderView per frame,
 * each with its own click listener. A tap passes that view's image resource to
 * gFunctions.imgRes before EditorScreen starts, so the chosen frame is stored before the editor
 * opens. Pressing back starts MainActivity and then finishes this screen.
 */
package com.taltevio.birthday.photo.frame.editor.Editor

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import com.taltevio.birthday.photo.frame.editor.MainActivity
import com.taltevio.birthday.photo.frame.editor.R
import com.taltevio.birthday.photo.frame.editor.gFunctions
import com.smarteist.autoimageslider.SliderLayout
import com.smarteist.autoimageslider.SliderView

class SelectFrame : AppCompatActivity(), View.OnClickListener {
    internal lateinit var sliderLayout: SliderLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_frame)
        sliderLayout = findViewById(R.id.imageSlider)
        sliderLayout.setIndicatorAnimation(SliderLayout.Animations.SLIDE)
        // The value is in seconds: 100000 is about 28 hours, so while the screen is open the
        // slider in practice never advances on its own.
        sliderLayout.setScrollTimeInSec(100000)
        setSliderViews()
    }

    private fun setSliderViews() {

        // The range is inclusive, giving twenty views. Index 0 maps to f01 and every other index i
        // maps to f(i+1). Adding a frame needs both a wider range and a new branch, because the
        // when has no else and an unmatched index would get no image.
        for (i in 0..19) {

            val sliderView = SliderView(this)

            when (i) {
                0 -> sliderView.setImageDrawable(R.drawable.f01)
                1 -> sliderView.setImageDrawable(R.drawable.f2)
                2 -> sliderView.setImageDrawable(R.drawable.f3)
                3 -> sliderView.setImageDrawable(R.drawable.f4)
                4 -> sliderView.setImageDrawable(R.drawable.f5)
                5 -> sliderView.setImageDrawable(R.drawable.f6)
                6 -> sliderView.setImageDrawable(R.drawable.f7)
                7 -> sliderView.setImageDrawable(R.drawable.f8)
                8 -> sliderView.setImageDrawable(R.drawable.f9)
                9 -> sliderView.setImageDrawable(R.drawable.f10)
                10 -> sliderView.setImageDrawable(R.drawable.f11)
                11 -> sliderView.setImageDrawable(R.drawable.f12)
                12 -> sliderView.setImageDrawable(R.drawable.f13)
                13 -> sliderView.setImageDrawable(R.drawable.f14)
                14 -> sliderView.setImageDrawable(R.drawable.f15)
                15 -> sliderView.setImageDrawable(R.drawable.f16)
                16 -> sliderView.setImageDrawable(R.drawable.f17)
                17 -> sliderView.setImageDrawable(R.drawable.f18)
                18 -> sliderView.setImageDrawable(R.drawable.f19)
                19 -> sliderView.setImageDrawable(R.drawable.f20)
            }

            sliderView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            sliderView.setOnSliderClickListener(object : SliderView.OnSliderClickListener {
                override fun onSliderClick(sliderView: SliderView) {
                    // The id is read back from the clicked view, so each listener sends the
                    // drawable that its own branch set.
                    gFunctions.imgRes = sliderView.imageRes
                    startActivity(Intent(this@SelectFrame, EditorScreen::class.java))
                    MainActivity.showAdsFull(this@SelectFrame)
                }

            })

// at last add this view in your layout :
            sliderLayout.addSliderView(sliderView)

        }
    }

    override fun onClick(view: View) {
        // Assumes the view carries an Int tag. The cast throws if the tag is missing or is not an
        // Int.
        gFunctions.imgRes = view.tag as Int
        startActivity(Intent(this, EditorScreen::class.java))
    }


    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java))
        super.onBackPressed()
    }


}
