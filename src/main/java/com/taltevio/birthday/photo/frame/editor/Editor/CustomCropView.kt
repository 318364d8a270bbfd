/*
 * Lets the user trace a freehand outline over a photo and cuts that region out as a bitmap. The
 * constructor loads the image from a Uri and rotates it by its EXIF orientation. It then scales
 * the image to a fixed dpToPx(320) by dpToPx(530) canvas. onTouch collects points into the shared
 * companion list, and onDraw renders them as a dashed outline with a magnifier circle. Once the
 * outline closes, showcropdialog runs freeCroping, which masks the photo with the path.
 * CropBitmapTransparency then trims the result, which is stored in gFunctions.mBitmap before
 * SelectFrame opens.
 */
package com.taltevio.birthday.photo.frame.editor.Editor

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.net.Uri
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.taltevio.birthday.photo.frame.editor.MainActivity
import com.taltevio.birthday.photo.frame.editor.gFunctions

import java.io.IOException

class CustomCropView : View, View.OnTouchListener {

    var pd1: ProgressDialog? = null
    internal var canvasBitMap: Bitmap? = null
    /**
     * The touch that started the current outline; comparepoint checks later touches against it to
     * detect closing.
     */
    internal var mfirstpoint: PointF? = null
    internal var mlastpoint: PointF? = null
    internal var DIST = 2

    /**
     * True while touches still add points; cleared once the outline closes, so further touches
     * only move the magnifier.
     */
    internal var flgPathDraw = true
    internal lateinit var mImgUri: Uri
    internal var mContext: Context

    internal lateinit var bitmap: Bitmap
    internal var orientation: Int = 0
    internal lateinit var wBitmap: Bitmap

    companion object {
        /**
         * Held in the companion object, so all instances share it; each constructor replaces it
         * with a fresh empty list.
         */
        lateinit var points: MutableList<PointF>
    }

    private var paint: Paint? = null
    internal lateinit var mShader: BitmapShader
    internal lateinit var matrix: Matrix
    internal lateinit var zoomPos: PointF
    internal lateinit var mPaint: Paint
    /**
     * False until the first point of an outline is recorded; resetView and the dialog's Cancel set
     * it back.
     */
    internal var bfirstpoint = false
    private var pd: ProgressDialog? = null
    internal lateinit var scaled: Bitmap

    constructor(c: Context, mImageUri: Uri) : super(c) {
        this.mImgUri = mImageUri
        mContext = c
        try {
            bitmap = MediaStore.Images.Media.getBitmap(c.contentResolver, mImgUri)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            c.contentResolver.openInputStream(mImgUri)!!.use {
                val exifInterface = ExifInterface(it)
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val matrix = Matrix()
        // The rotation applied depends on the EXIF orientation value. ORIENTATION_NORMAL turns by
        // nothing, so an upright photo stays as decoded.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(-90f)
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.preRotate(90f)
        } else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            matrix.preRotate(0f)
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.preRotate(180f)
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        isFocusable = true
        isFocusableInTouchMode = true
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint!!.style = Paint.Style.STROKE
        paint!!.pathEffect = DashPathEffect(floatArrayOf(7f, 5f), 0f)
        paint!!.strokeWidth = 5f
        paint!!.color = Color.parseColor("#e58bf9")
        // CLAMP repeats edge pixels, so magnifier samples that fall outside the image show the
        // border colour rather than tiling.
        mShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        this.matrix = Matrix()
        zoomPos = PointF()
        setOnTouchListener(this)
        points = ArrayList()
        mPaint = Paint()
        mPaint.shader = mShader
        bfirstpoint = false
        // The size matches the canvas freeCroping builds, so traced view coordinates land on the
        // same pixels when the mask is applied.
        scaled = Bitmap.createScaledBitmap(bitmap, gFunctions.dpToPx(320), gFunctions.dpToPx(530), true)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.mContext = context
        isFocusable = true
        isFocusableInTouchMode = true
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint!!.style = Paint.Style.STROKE
        paint!!.strokeWidth = 2f
        paint!!.color = Color.WHITE
        setOnTouchListener(this)
        points = ArrayList()
        bfirstpoint = false
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(scaled, 0f, 0f, null)
        val path = Path()
        var isFirst = true

        // Points are taken in steps of two: an inner point is the control point and the next is
        // the end. For example, with five points: p0 is moveTo, p2 and p3 make a quadTo, and p4 is
        // the last point, so it becomes a lineTo and mlastpoint. Point p1 is skipped.
        var i = 0
        while (i < points.size) {
            val dot = points[i]
            if (isFirst) {
                path.moveTo(dot.x, dot.y)
                isFirst = false
            } else {
                if (i < points.size - 1) {
                    val dottmp = points[i + 1]
                    path.quadTo(dot.x, dot.y, dottmp.x, dottmp.y)
                } else {
                    mlastpoint = points[i]
                    path.lineTo(dot.x, dot.y)
                }
            }
            i += 2
        }
        canvas.drawPath(path, paint!!)
        // A copy of the photo carrying the outline becomes the magnifier's source, so the
        // magnified view shows the traced line too.
        val mutableBitmap = scaled.copy(Bitmap.Config.ARGB_8888, true)
        val mCanvas = Canvas(mutableBitmap)
        mCanvas.drawBitmap(mutableBitmap, 0f, 0f, paint)
        mCanvas.drawPath(path, paint!!)
        wBitmap = mutableBitmap

        mShader = BitmapShader(
            wBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
        )
        mPaint.shader = mShader
        // The magnifier is drawn 300px beside the touch point, showing that point at its centre
        if (zoomPos.x > 300) {
            matrix.reset()
            matrix.postScale(2f, 2f, zoomPos.x + 300f, zoomPos.y)
            mPaint.shader.setLocalMatrix(matrix)
            canvas.drawCircle(
                zoomPos.x - 300f,
                zoomPos.y, 150f, mPaint
            )
        } else {
            matrix.reset()
            matrix.postScale(2f, 2f, zoomPos.x - 300f, zoomPos.y)
            mPaint.shader.setLocalMatrix(matrix)
            canvas.drawCircle(
                zoomPos.x + 300f,
                zoomPos.y, 150f, mPaint
            )
        }
    }


    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val point = PointF()
        // Coordinates are truncated to whole pixels before being stored or compared.
        point.x = event.x.toInt().toFloat()
        point.y = event.y.toInt().toFloat()
        zoomPos.x = event.x.toInt().toFloat()
        zoomPos.y = event.y.toInt().toFloat()
        if (flgPathDraw) {
            if (bfirstpoint) {
                // A touch that returns near the first point closes the outline. The first point is
                // appended again so the path ends where it began, and then the dialog opens.
                if (comparepoint(mfirstpoint!!, point)) {
                    points.add(mfirstpoint!!)
                    flgPathDraw = false
                    showcropdialog()
                } else {
                    points.add(point)
                }
            } else {
                points.add(point)
            }
            // Only the very first point of an outline becomes mfirstpoint; later touches leave it
            // alone.
            if (!bfirstpoint) {
                mfirstpoint = point
                bfirstpoint = true
            }
        }
        invalidate()
        // On lift, an outline with more than 12 points that did not end near its start is closed
        // automatically by appending the first point.
        if (event.action == MotionEvent.ACTION_UP) {
            mlastpoint = point
            if (flgPathDraw) {
                if (points.size > 12) {
                    if (!comparepoint(mfirstpoint!!, mlastpoint!!)) {
                        flgPathDraw = false
                        points.add(mfirstpoint!!)
                        showcropdialog()
                    }
                }
            }
        }
        return true
    }

    /**
     * Returns true only when first lies strictly inside a 6 px box around current and at least 10
     * points exist. For current (100,100) the box runs from 97 to 103 exclusive, so first.x = 102
     * matches and 103 does not. The point-count check stops the opening touches from counting as a
     * close.
     */
    private fun comparepoint(first: PointF, current: PointF): Boolean {
        var isEqual = false
        val DIST1 = 3
        val leftX = (current.x - DIST1).toInt()
        val rightX = (current.x + DIST1).toInt()
        val topY = (current.y - DIST1).toInt()
        val downY = (current.y + DIST1).toInt()
        if (leftX < first.x && first.x < rightX && topY < first.y && first.y < downY) {
            if (points.size >= 10) {
                isEqual = true
            }
        }
        return isEqual
    }


    /**
     * This function will fill partial path.
     */
    fun fillinPartofPath() {
        // The first point is appended again as a new PointF so that the outline is closed.
        val point = PointF()
        point.x = points[0].x
        point.y = points[0].y
        points.add(point)
        invalidate()
    }

    /**
     * Resets whole view to initial condition.
     */
    fun resetView() {
        // Clearing bfirstpoint makes the next touch the new first point for the closing test.
        points.clear()
        bfirstpoint = false
        paint!!.color = Color.parseColor("#e58bf9")
        paint!!.style = Paint.Style.STROKE
        // Re-enables point collection in onTouch for a new outline.
        flgPathDraw = true
        invalidate()
    }

    /**
     * Asks the user whether to save the crop. "Cancel" returns to MainActivity, "Crop" crops the
     * image and opens SelectFrame.
     */
    private fun showcropdialog() {
        val dialogButtonListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                // isCrop is set before freeCroping runs, so the SRC_IN branch there applies.
                DialogInterface.BUTTON_POSITIVE -> {
                    gFunctions.isCrop = true
                    freeCroping()
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    val mainintent = Intent(mContext, MainActivity::class.java)
                    mContext.startActivity(mainintent)
                    // Only bfirstpoint is reset; the point list and flgPathDraw keep their values.
                    bfirstpoint = false
                }

                else -> {
                }
            }
        }
        AlertDialog.Builder(mContext)
            .setMessage("Do you Want to save Crop?")
            .setPositiveButton("Crop", dialogButtonListener)
            .setNegativeButton("Cancel", dialogButtonListener)
            .show()
            .setCancelable(false)
    }

    // Function for custom crop
    fun freeCroping() {

        var bitmap: Bitmap? = null
        try {
            // The photo is decoded again at full resolution rather than reusing the scaled
            // preview.
            bitmap = MediaStore.Images.Media.getBitmap(mContext.contentResolver, gFunctions.mImageUri)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            mContext.contentResolver.openInputStream(mImgUri)!!.use {
                val exifInterface = ExifInterface(it)
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val matrix = Matrix()
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(-90f)
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.preRotate(90f)
        } else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            matrix.preRotate(0f)
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.preRotate(180f)
        }
        // The same EXIF rotation as in the constructor is applied, so the photo matches the
        // orientation the outline was traced on.
        bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val resultingImage = Bitmap.createBitmap(
            gFunctions.dpToPx(320),
            gFunctions.dpToPx(530),
            bitmap.config
        )
        val canvas = Canvas(resultingImage)
        // This default paint fills, so drawing the path paints an opaque region that acts as the
        // mask.
        val paint = Paint()
        paint.isAntiAlias = true
        val path = Path()

        // The path begins at the first traced point, as the outline in onDraw does.
        path.moveTo(points[0].x, points[0].y)
        for (i in points.indices)
            path.lineTo(points[i].x, points[i].y)
        canvas.drawPath(path, paint)
        if (gFunctions.isCrop) {
            Toast.makeText(mContext, "Processing please wait !!!", Toast.LENGTH_LONG).show()
            // SRC_IN keeps the next draw only where the filled path already has alpha. Without it
            // the scaled photo would cover the whole canvas and the crop would not happen.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
        // The photo is scaled to the same size as the preview so that mask and image line up pixel
        // for pixel.
        canvas.drawBitmap(
            Bitmap.createScaledBitmap(
                bitmap,
                gFunctions.dpToPx(320),
                gFunctions.dpToPx(530),
                true
            ), 0f, 0f, paint
        )
        // The result is trimmed to the drawn region and handed to the next screen through
        // gFunctions.
        gFunctions.mBitmap = CropBitmapTransparency(resultingImage)
        val mainintent = Intent(mContext, SelectFrame::class.java)
        mContext.startActivity(mainintent)
    }

    /**
     * Finds the bounding box of all pixels whose alpha is above zero and copies just that
     * rectangle. If no such pixel exists the bounds stay inverted, and the result is null. A
     * bitmap whose only visible pixel is (5,7) yields a 1x1 bitmap.
     */
    fun CropBitmapTransparency(sourceBitmap: Bitmap): Bitmap? {

        var minX = sourceBitmap.width
        var minY = sourceBitmap.height
        var maxX = -1
        var maxY = -1
        for (y in 0 until sourceBitmap.height) {
            for (x in 0 until sourceBitmap.width) {
                // In an ARGB colour int the top byte is alpha, so shifting by 24 and masking with
                // 255 extracts it.
                val alpha = sourceBitmap.getPixel(x, y) shr 24 and 255
                if (alpha > 0) // pixel is not 100% transparent
                {
                    if (x < minX)
                        minX = x
                    if (x > maxX)
                        maxX = x
                    if (y < minY)
                        minY = y
                    if (y > maxY)
                        maxY = y
                }
            }
        }
        // The +1 makes the bounds inclusive; for example, minX 10 and maxX 19 give a width of 10.
        return if (maxX < minX || maxY < minY) null else Bitmap.createBitmap(
            sourceBitmap, minX, minY, maxX - minX + 1,
            maxY - minY + 1
        )
    }

}
