/*
 * Shows the chosen photo under a decorative frame and lets the user change the photo's opacity,
 * add and drag text labels, delete the last touched label, and save or share a JPEG of the result.
 * On create, the photo bitmap from shared state (mBitmap, tempUri, imgRes, imgPositions) is
 * rotated by its EXIF orientation and placed where the matching imgPositions entry says, and the
 * frame image is added above it in the root RelativeLayout. On OK, the text dialog's preview
 * TextView is copied into a new view. This activity's onTouch drags that view by its margins and
 * records it in gView for deleteText. Saving renders the root layout with takePicture and writes
 * it with saveImage; sharing offers the written file through a FileProvider URI.
 */
package com.taltevio.birthday.photo.frame.editor.Editor

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.media.ExifInterface
import android.support.v4.content.FileProvider
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.taltevio.birthday.photo.frame.editor.R
import com.taltevio.birthday.photo.frame.editor.Touch
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.dpToPx
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.imgH
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.imgPositions
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.imgRes
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.imgW
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.isCrop
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.mBitmap
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.tempUri
import com.rtugeek.android.colorseekbar.ColorSeekBar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

/**
 * The seek bar callbacks drive the photo's opacity, and onTouch is the drag handler attached to
 * every placed text view.
 */
class EditorScreen : AppCompatActivity(), SeekBar.OnSeekBarChangeListener,View.OnTouchListener {


    private var d = 0f
    private var newRot = 0f
    private var parms: RelativeLayout.LayoutParams? = null
    private var startwidth = 0
    private var startheight = 0
    private var dx = 0f
    private var dy = 0f
    private var x = 0f
    private var y = 0f
    private var angle = 0f
    /**
     * Offset between the finger's raw screen position and the touched text view's left and top
     * margins. It is set on ACTION_DOWN and read on every ACTION_MOVE.
     */
    private var _xDelta = 0
    private var _yDelta = 0
    private val mode = NONE
    private val oldDist = 1f
    private var scalediff = 0f

    private var im_move_zoom_rotate: ImageView? = null
    private lateinit var btnDelete: Button

    private var _parentLO: RelativeLayout? = null
    private var seekBarLayout: FrameLayout? = null

    private var txtHeading: TextView? = null
    /**
     * The text view that was touched most recently. deleteText removes it and then clears this
     * field.
     */
    private var gView: View? = null

    private var sbOpacity: SeekBar? = null

    private var toolbar: Toolbar?=null

    /**
     * The photo view. Its alpha is what the opacity seek bar reads and writes.
     */
    private var addedImgView: ImageView? = null

    private var scrollViewMenu: ScrollView? = null
    private lateinit var adView: AdView
    /**
     * Font resource names from fonts_array. The spinner adapter indexes this array by position,
     * and each name is also looked up as a font resource.
     */
    private var FontsList: Array<String>? = null
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, so the title is dropped and the
        // fullscreen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_editor_screen)

        sbOpacity = findViewById(R.id.SBopacity)
        //Root layout
        _parentLO = findViewById(R.id.editor_root)
        txtHeading = findViewById(R.id.txtHeading)
        seekBarLayout = findViewById(R.id.seekbarLayout)
        scrollViewMenu = findViewById(R.id.scrollViewMenu)
        btnDelete = findViewById(R.id.btnDelete)

        //for image draw and remove
        addedImgView = ImageView(this)

        sbOpacity!!.setOnSeekBarChangeListener(this)
        FontsList = resources.getStringArray(R.array.fonts_array)

        init()
        addImgViews()
        //===============================================
        // Starting Ad Code
        adView= findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        //===============================================
        sbOpacity!!.setOnTouchListener(OpacityTouchListener())

    }



    private fun init() { /* * Initializing necessary variable */
        im_move_zoom_rotate = ImageView(this)
    }

    /*****
     * Adds the selected image and the frame drawn over it to the layout.
     * The image position and size are taken from the imgPositions entry
     * whose last value matches imgRes.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun addImgViews() {
        // Pic Rotation setup code
        var orientation = 0 // EXIF orientation of the picked image
        try {
            val exifInterface = contentResolver.openInputStream(tempUri)?.use { ExifInterface(it) }
            // If the stream can't be read, the IOException is caught and orientation keeps
            // ORIENTATION_NORMAL.
            orientation = exifInterface!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // CustomCropView has already turned a custom crop.
        if (isCrop) orientation = ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix()
        // Only the three rotation tags change the matrix. Flip and transpose tags fall through and
        // leave it as the identity. Because the matrix starts as the identity, preRotate and
        // postRotate give the same result here.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(-90F);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.preRotate(90F);
        }
        else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            matrix.preRotate(0F);
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.preRotate(180F);
        }
        // With the matrix applied, a photo stored as 4000x3000 and tagged ROTATE_90 comes out as a
        // 3000x4000 bitmap. Filtering is on, so the rotated pixels are smoothed.
        val bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap!!.width, mBitmap!!.height, matrix, true)
        //
        addedImgView!!.setImageBitmap(bitmap)

        // Pic Default Position
        val parts = arrayOfNulls<String>(5)
        // Each entry is a comma-separated string. Its fifth field is compared as an integer with
        // imgRes, and the loop stops at the first match. The layout step below needs a matching
        // entry, because it reads the copied fields with !!.
        for (entry in imgPositions) {
            if (Integer.valueOf(entry.split(",".toRegex()).toTypedArray()[4]) == imgRes) {
                val imgPos = entry.split(",".toRegex()).toTypedArray()
                parts[0] = imgPos[0]
                parts[1] = imgPos[1]
                parts[2] = imgPos[2]
                parts[3] = imgPos[3]
                break
            }
        }
        if (parts != null) {
            // For example, an entry of 20,40,300,400 followed by the frame's resource id places
            // the photo at 20 dp, 40 dp with a size of 300 by 400 dp, each converted to pixels by
            // dpToPx.
            addedImgView!!.x = dpToPx(Integer.valueOf(parts[0]!!)).toFloat()
            addedImgView!!.y = dpToPx(Integer.valueOf(parts[1]!!)).toFloat()
            val width = dpToPx(Integer.valueOf(parts[2]!!))
            val height = dpToPx(Integer.valueOf(parts[3]!!))
            val lp = RelativeLayout.LayoutParams(width, height)
            addedImgView!!.layoutParams = lp
            addedImgView!!.scaleType = ImageView.ScaleType.MATRIX
            // imgW and imgH keep the raw dp values from the entry, not the pixel sizes used for
            // the layout params.
            imgW = Integer.valueOf(parts[2]!!)
            imgH = Integer.valueOf(parts[3]!!)
        }
        //
        addedImgView!!.setOnTouchListener(Touch(this@EditorScreen, addedImgView!!))
        // The photo is added before the frame, so the frame is drawn on top of it.
        _parentLO!!.addView(addedImgView)

        //Adding frame draw over Image & Background Removed Image
        val frameView = ImageView(this)
        frameView.adjustViewBounds = false
        frameView.setImageResource(imgRes)
        // FIT_XY stretches the frame image to fill its view, ignoring aspect ratio. The frame gets
        // a Touch built for the photo view, the same as the photo itself.
        frameView.scaleType = ImageView.ScaleType.FIT_XY
        frameView.setOnTouchListener(Touch(this@EditorScreen, addedImgView!!))
        _parentLO!!.addView(frameView)
    }

    /**** Bottom toolbar onClick Methods & Related Implementations ********/
    fun hideItems() {
        // Hides only the opacity bar. opacityClick calls this first and then toggles the panel
        // itself.
        sbOpacity!!.visibility = ImageView.GONE
    }

    /**Opacity**/
    fun opacityClick(view: View) {
        hideItems()
        // Toggles the seek bar panel. Either way, the bar is then synced to the photo's current
        // alpha, so an alpha of 0.4 shows as progress 40. On API 24 and above, setProgress is
        // called with animation off.
        if (seekBarLayout!!.visibility == FrameLayout.GONE) {
            sbOpacity!!.visibility = SeekBar.VISIBLE
            seekBarLayout!!.visibility = FrameLayout.VISIBLE
            txtHeading!!.setText("OPACITY")
        } else {
            sbOpacity!!.visibility = SeekBar.GONE
            seekBarLayout!!.visibility = FrameLayout.GONE
            txtHeading!!.setText(" ")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sbOpacity!!.setProgress((addedImgView!!.alpha * 100).toInt(), false)
        } else {
            sbOpacity!!.progress = (addedImgView!!.alpha * 100).toInt()
        }
    }

    /**Text **/

    fun addTextClick(view: View) {
        val alertD = LayoutInflater.from(this).inflate(R.layout.text_layout, null)
        val customDialog = AlertDialog.Builder(this@EditorScreen)
        customDialog.setView(alertD)
        val btnText = alertD.findViewById<Button>(R.id.btnText)
        val btnSize = alertD.findViewById<Button>(R.id.btnSize)
        val btnColor = alertD.findViewById<Button>(R.id.btnColor)
        val btnFont = alertD.findViewById<Button>(R.id.btnFont)
        val seekBarTextSize = alertD.findViewById<SeekBar>(R.id.seekBarTextSize)
        val tvAddText = alertD.findViewById<TextView>(R.id.tvAddText)
        val etAddText = alertD.findViewById<EditText>(R.id.etAddText)
        val colorSlider = alertD.findViewById<ColorSeekBar>(R.id.colorSlider)
        val spinnerFont = alertD.findViewById<Spinner>(R.id.spinnerFont)
        spinnerFont.adapter = MyAdapter(this, R.layout.spinner_layout, FontsList!!)
        val sizeBarLayout = alertD.findViewById<LinearLayout>(R.id.sizeBarLayout)
        // With cancelling off, the dialog closes only through the Cancel or OK buttons.
        customDialog.setCancelable(false)
        val alertDialog = customDialog.create()
        val btnCancel = alertD.findViewById<Button>(R.id.btnOpcCancel)
        val btnOK = alertD.findViewById<Button>(R.id.btnOpcOK)

        btnCancel.setOnClickListener(CancelClickListener(alertDialog))
        btnOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // On OK, the text, colour, size and typeface are copied from the preview TextView,
                // which the dialog's listeners keep updated. textSize returns pixels, so setting
                // it with COMPLEX_UNIT_PX keeps the size exactly.
                val placedText = TextView(applicationContext)
                placedText.text = tvAddText.text
                placedText.setTextColor(tvAddText.currentTextColor)
                placedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvAddText.textSize)
                placedText.typeface = tvAddText.typeface
                // Attaching this activity's onTouch makes the new label draggable and lets it
                // become the delete target.
                placedText.setOnTouchListener(this@EditorScreen)
                _parentLO!!.addView(placedText)
                alertDialog.dismiss()
            }
        })
        seekBarTextSize.setOnSeekBarChangeListener(SizeChangeListener(tvAddText))

        etAddText.addTextChangedListener(TextInputWatcher(tvAddText))

        colorSlider.setOnColorChangeListener(ColorChangeListener(tvAddText))

        // The four tab buttons each get the same colour slider, text field, spinner and size bar,
        // so each listener can switch which of them is shown.
        btnText.setOnClickListener(TextButtonListener(colorSlider, etAddText, sizeBarLayout, spinnerFont))

        btnSize.setOnClickListener(SizeButtonListener(colorSlider, etAddText, spinnerFont, sizeBarLayout))
        btnColor.setOnClickListener(ColorButtonListener(colorSlider, etAddText, spinnerFont, sizeBarLayout))
        btnFont.setOnClickListener(FontButtonListener(colorSlider, etAddText, spinnerFont, sizeBarLayout))

        spinnerFont.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                val selectedItem = spinnerFont.selectedItem.toString()
                // getIdentifier looks up a font resource with the selected name in this package.
                // It returns 0 when no such font exists.
                val selectedFontsID = resources.getIdentifier(selectedItem,"font",packageName)

                var typeface: Typeface? = null
                // Resources.getFont exists only from API 26. Older devices load the font through
                // ResourcesCompat.
                typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    resources.getFont(selectedFontsID)
                } else {
                    ResourcesCompat.getFont(applicationContext, selectedFontsID)
                }

                tvAddText.typeface = typeface
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        alertDialog.show()
    }

    /**
     * Inner class, so it can use the activity's layoutInflater and FontsList. The array passed to
     * the constructor is FontsList itself.
     */
    inner class MyAdapter(context: Context, textViewResourceId: Int, objects: Array<String>) : ArrayAdapter<String>(context, textViewResourceId, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, convertView, parent)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, convertView, parent)
        }

        /**
         * A new row is inflated for every call, both for the closed spinner and for the drop-down.
         * Each name is drawn in its own font, and the first entry is also set to 23 sp and black.
         */
        fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = layoutInflater.inflate(R.layout.spinner_layout, parent, false)
            val tv_spinnervalue = row.findViewById<TextView>(R.id.tv_spinnervalue)
            tv_spinnervalue.text = FontsList!![position]
            val resID = getResources().getIdentifier(FontsList!![position], "font", getPackageName());

            val typeface: Typeface?

            typeface = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                resources.getFont(resID)
            } else {
                ResourcesCompat.getFont(context, resID)
            }

            tv_spinnervalue.typeface = typeface
            if (position == 0) {
                tv_spinnervalue.textSize = 23f
                tv_spinnervalue.setTextColor(Color.BLACK)
            }
            return row
        }

    }

    //OPERATE SEEK BAR LISTENER START
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, arg2: Boolean) {
        when (seekBar.id) {
            R.id.SBopacity -> {
                // Progress is divided by 100 to give alpha, so progress 40 gives alpha 0.4.
                val opacity = progress.toFloat() / 100
                addedImgView!!.alpha = opacity
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
    //OPERATE SEEK BAR LISTENER ENDS

    /** For Text Drag*/
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val X = motionEvent.rawX.toInt()
        val Y = motionEvent.rawY.toInt()
        val action=motionEvent.action
        // Any touch on a text label shows the delete button, whatever the action.
        btnDelete.visibility = View.VISIBLE
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                val lParams = view.layoutParams as RelativeLayout.LayoutParams
                // For example, with the finger at raw X 300 and leftMargin 100, _xDelta becomes
                // 200. Moving the finger to 350 then sets leftMargin to 150, so the label keeps
                // the point where it was grabbed. The cast needs RelativeLayout params, which
                // labels get when they are added to _parentLO.
                _xDelta = X - lParams.leftMargin
                _yDelta = Y - lParams.topMargin
                gView = view
            }
            MotionEvent.ACTION_MOVE -> {
                val lParams = view.layoutParams as RelativeLayout.LayoutParams
                lParams.leftMargin = X - _xDelta
                lParams.topMargin = Y - _yDelta
                // Negative right and bottom margins let the label extend up to 250 px past the
                // parent's right and bottom edges.
                lParams.rightMargin = -250
                lParams.bottomMargin = -250
                view.layoutParams = lParams
            }
        }
        _parentLO!!.invalidate()
        // Returning true consumes ACTION_DOWN, so the following ACTION_MOVE events keep coming to
        // this view.
        return true
    }

    /*** HeadBar  onClick Methods & Related Implementations ******
     * Share Img ,Save Img
     */

    fun shareImg(view: View) {
        try {
            Toast.makeText(this@EditorScreen, "processing...", Toast.LENGTH_SHORT).show()
            val savedImagePath = saveImage(takePicture())
            // saveImage returns an empty string on failure. File("") then fails inside
            // getUriForFile, and the catch reports it.
            val file = File(savedImagePath)
            // The authority must match a FileProvider declared with that exact string. The
            // read-permission flag lets the receiving app open the URI.
            val uri = FileProvider.getUriForFile(this@EditorScreen, applicationContext.packageName + ".my.package.name.provider", file)
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(shareIntent, "Share image using"))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(this@EditorScreen, "File share error", Toast.LENGTH_SHORT).show()
        }
    }


    fun saveImg(view: View) {
        saveImage(takePicture())
        Toast.makeText(this@EditorScreen, "saved...", Toast.LENGTH_SHORT).show()
    }

    //Image Save Code
    fun saveImage(bitmap: Bitmap): String {
        val folderName = "My Images"
        try {
            // Writes into a "My Images" folder at the root of external storage, creating it if
            // needed. Date().toString() makes the file name contain spaces and colons.
            val path = Environment.getExternalStorageDirectory().toString() + "/$folderName"
            val file = File(path)
            file.mkdirs()
            val imageFileName = "MyImage" + "-" + Date().toString() + ".jpg"
            val image = File(file, imageFileName)
            if (image.exists()) {
                image.delete()
            }
            val out = FileOutputStream(image)
            // The bitmap is written as JPEG at quality 100. Any exception is logged, and the
            // method then returns an empty string instead of a path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            return file.absolutePath + "/" + imageFileName
        } catch (e: Exception) {
            Log.e("err", e.toString())
        }
        return ""
    }

    fun takePicture(): Bitmap {
        // The bitmap takes the root layout's current size, so the layout must already be measured;
        // a width or height of 0 makes createBitmap throw. The background, or white if there is
        // none, is painted first, and then the whole view tree is drawn over it.
        val b = Bitmap.createBitmap(_parentLO!!.width, _parentLO!!.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        val bgDrawable = _parentLO!!.background
        if (bgDrawable != null) bgDrawable.draw(canvas) else canvas.drawColor(Color.WHITE)
        _parentLO!!.draw(canvas)
        return b
    }

    /**
     * This method will perform action when delete button is clicked
     * And the selected view will be removed from the screen after hiding the button.
     * @param view
     */
    fun deleteText(view: View) {
        // gView is set only by onTouch, so only text labels can be removed here. Clearing it
        // afterwards makes a second click just hide the button.
        if (gView != null) {
            _parentLO!!.removeView(gView)
        }
        view.visibility = View.GONE
        gView = null
    }
    companion object {
        // we can be in one of these 3 states
        private const val NONE = 0
        private const val DRAG = 1
        private const val ZOOM = 2
    }
}
