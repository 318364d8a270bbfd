/*
 * The listeners that EditorScreen hands to its opacity bar and to the controls of its text dialog.
 */
package com.taltevio.birthday.photo.frame.editor.Editor

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.rtugeek.android.colorseekbar.ColorSeekBar

class CancelClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) = alertDialog.dismiss()
}

class TextInputWatcher(private val tvAddText: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        tvAddText.text = s
    }
    override fun afterTextChanged(s: Editable) {}
}

/** The size bar's progress is the preview's text size in sp. */
class SizeChangeListener(private val tvAddText: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        tvAddText.textSize = progress.toFloat()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

class ColorChangeListener(private val tvAddText: TextView) : ColorSeekBar.OnColorChangeListener {
    override fun onColorChange(color: Int) = tvAddText.setTextColor(color)
}

/** A tab button of the text dialog: it shows its own control and hides the other three. */
abstract class TabClickListener(private val shown: View, private vararg val hidden: View) : View.OnClickListener {
    override fun onClick(view: View) {
        shown.visibility = View.VISIBLE
        for (other in hidden) other.visibility = View.GONE
    }
}

class TextButtonListener(colorSlider: View, etAddText: View, sizeBarLayout: View, spinnerFont: View) :
        TabClickListener(etAddText, colorSlider, sizeBarLayout, spinnerFont)

class SizeButtonListener(colorSlider: View, etAddText: View, spinnerFont: View, sizeBarLayout: View) :
        TabClickListener(sizeBarLayout, colorSlider, etAddText, spinnerFont)

class ColorButtonListener(colorSlider: View, etAddText: View, spinnerFont: View, sizeBarLayout: View) :
        TabClickListener(colorSlider, etAddText, spinnerFont, sizeBarLayout)

class FontButtonListener(colorSlider: View, etAddText: View, spinnerFont: View, sizeBarLayout: View) :
        TabClickListener(spinnerFont, colorSlider, etAddText, sizeBarLayout)

/** Keeps a scrolling parent from taking the bar's drag; false lets the bar handle the events. */
class OpacityTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        view.parent.requestDisallowInterceptTouchEvent(true)
        return false
    }
}
