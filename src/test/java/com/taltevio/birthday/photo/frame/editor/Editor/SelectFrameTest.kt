/*
 * Tests the frame picker: it is built visible, its slider's first child is taken as the ViewPager,
 * and page() jumps the pager without animation. A tap on a frame stores its drawable in
 * gFunctions.imgRes and starts EditorScreen, while back starts MainActivity and finishes. The
 * second test checks that the 20 pages offer distinct frames, each listed as the fifth comma field
 * of some imgPositions entry.
 */
package com.taltevio.birthday.photo.frame.editor.Editor

import android.support.v4.view.ViewPager
import com.smarteist.autoimageslider.SliderView
import com.taltevio.birthday.photo.frame.editor.MainActivity
import com.taltevio.birthday.photo.frame.editor.R
import com.taltevio.birthday.photo.frame.editor.gFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SelectFrameTest {
    private val picker = Robolectric.buildActivity(SelectFrame::class.java).setup().visible().get()
    private val pager = picker.sliderLayout.getChildAt(0) as ViewPager

    /** The page on screen once the slider has moved to the given one. */
    private fun page(position: Int): SliderView {
        pager.setCurrentItem(position, false)
        ShadowLooper.idleMainLooper()
        // The pager also keeps the pages beside the current one as children, so the page on screen
        // is the one whose left edge equals the scroll.
        return (0 until pager.childCount).map { pager.getChildAt(it) as SliderView }.single { it.left == pager.scrollX }
    }

    @Test
    fun aTapOnAFramePicksItForTheEditorAndBackReturnsToTheMainScreen() {
        assertEquals(20, pager.adapter!!.count)
        page(4).performClick()
        assertEquals(R.drawable.f5, gFunctions.imgRes)
        assertEquals(EditorScreen::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)

        picker.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun everyFrameOnOfferHasItsPhotoWindow() {
        val windows = gFunctions.imgPositions.map { it.split(",")[4].toInt() }
        val offered = (0 until 20).map { page(it).imageRes }.toSet()
        assertEquals(20, offered.size)
        assertTrue(windows.containsAll(offered))
    }
}
