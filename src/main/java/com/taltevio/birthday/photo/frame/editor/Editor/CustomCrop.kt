/*
 * Shows a CustomCropView for gFunctions.mImageUri as the whole screen; the !! throws if that URI
 * is null.
 */
package com.taltevio.birthday.photo.frame.editor.Editor

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.taltevio.birthday.photo.frame.editor.gFunctions

class CustomCrop : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(CustomCropView(this, gFunctions.mImageUri!!))
    }
}
