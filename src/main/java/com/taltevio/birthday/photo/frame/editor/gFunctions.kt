/*
 * Keeps process-wide editor state in a companion object: images, URIs, crop and touch flags, a
 * context and an image size, all mutable and shared by any code that reads or writes them. dpToPx
 * converts density-independent sizes using the stored context. imgPositions pairs placement
 * numbers with a frame drawable, packed as comma-separated text that a reader must split and
 * parse.
 */
package com.taltevio.birthday.photo.frame.editor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.TypedValue

class gFunctions {
/**
 * Every member sits in the companion, so there is a single copy per process, reached as
 * gFunctions.name without creating an instance.
 */
companion object {
    var imgRes: Int = 0
    var tempBitmap: Bitmap? = null
    var mImageUri: Uri? = null
    var tempUri: Uri? = null
    var mBitmap: Bitmap? = null
    /**
     * These flags start false, and the fields above start at 0 or null until some caller assigns
     * them.
     */
    var isCrop: Boolean = false
    var touch: Boolean = false
    var frmCrop: Boolean = false
    var appContext: Context? = null

    /**
     * appContext must be set before this is called, or the !! throws a NullPointerException.
     */
    fun dpToPx(dp: Int): Int {
        // dp is scaled by the display density and rounded to the nearest pixel; at density 2.75,
        // 10 dp gives 27.5, which rounds to 28 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), appContext!!.getResources().getDisplayMetrics()))
    }

    /**
     * Both stay 0 until a caller stores a size, so code dividing by them needs them set first.
     */
    var imgW: Int = 0
    var imgH: Int = 0

    // Each entry: x,y,width,height,frame resource id
    var imgPositions: Array<String> = arrayOf(
        "60,80,200,200," + R.drawable.f01.toString(),
        "350,75,150,150," + R.drawable.f13.toString(),
        "250,65,150,150," + R.drawable.f15.toString(),
        "60,110,150,150," + R.drawable.f16.toString(),
        "210,30,250,200," + R.drawable.f17.toString(),
        "260,55,200,200," + R.drawable.f18.toString(),
        "70,110,150,150," + R.drawable.f19.toString(),
        "180,90,150,150," + R.drawable.f2.toString(),
        "320,90,150,150," + R.drawable.f20.toString(),
        "210,110,150,150," + R.drawable.f3.toString(),
        "205,80,180,180," + R.drawable.f4.toString(),
        "220,10,180,180," + R.drawable.f5.toString(),
        "200,30,200,200," + R.drawable.f6.toString(),
        "270,110,200,200," + R.drawable.f7.toString(),
        "180,80,150,150," + R.drawable.f8.toString(),
        "190,10,150,150," + R.drawable.f9.toString(),
        "290,90,150,150," + R.drawable.f12.toString(),
        "100,40,150,150," + R.drawable.f11.toString(),
        "290,90,180,180," + R.drawable.f10.toString(),
        "315,110,150,150," + R.drawable.f14.toString())
}
}
