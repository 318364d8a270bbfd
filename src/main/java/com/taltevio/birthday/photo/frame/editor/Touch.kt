/*
 * Moves the photo with one finger, and zooms and rotates it with two, through the photo's image
 * matrix (its scaleType is MATRIX). It may be set on the photo or on a view laid over it, such as
 * the frame: the drag works from deltas, and the two-finger pivot is moved into the photo's own
 * coordinates.
 */
package com.taltevio.birthday.photo.frame.editor

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

class Touch(context: Context, private val imageView: ImageView) : View.OnTouchListener {
    private val matrix = Matrix()
    private val savedMatrix = Matrix()
    private val start = PointF()
    private val mid = PointF()
    private var mode = NONE
    private var oldDist = 1f
    private var oldRotation = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                matrix.set(imageView.imageMatrix)
                savedMatrix.set(matrix)
                start.set(event.x, event.y)
                mode = DRAG
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                oldDist = spacing(event)
                oldRotation = rotation(event)
                savedMatrix.set(matrix)
                mid.set((event.getX(0) + event.getX(1)) / 2 + view.x - imageView.x,
                        (event.getY(0) + event.getY(1)) / 2 + view.y - imageView.y)
                mode = ZOOM
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> mode = NONE
            MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                matrix.set(savedMatrix)
                matrix.postTranslate(event.x - start.x, event.y - start.y)
            } else if (mode == ZOOM) {
                matrix.set(savedMatrix)
                val scale = spacing(event) / oldDist
                matrix.postScale(scale, scale, mid.x, mid.y)
                matrix.postRotate(rotation(event) - oldRotation, mid.x, mid.y)
            }
        }
        imageView.imageMatrix = matrix
        return true
    }

    private fun spacing(event: MotionEvent): Float =
            Math.hypot((event.getX(0) - event.getX(1)).toDouble(), (event.getY(0) - event.getY(1)).toDouble()).toFloat()

    private fun rotation(event: MotionEvent): Float =
            Math.toDegrees(Math.atan2((event.getY(0) - event.getY(1)).toDouble(), (event.getX(0) - event.getX(1)).toDouble())).toFloat()

    companion object {
        // The same three states as EditorScreen's
        private const val NONE = 0
        private const val DRAG = 1
        private const val ZOOM = 2
    }
}
