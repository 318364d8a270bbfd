/*
 * Drives a live EditorScreen under Robolectric with real touch events, clicks and dialogs, then
 * checks what it shows and writes. Each test gets a fresh screen, built after gFunctions is
 * seeded: a photo tagged as turned a quarter, its decoded bitmap, and frame f17. Helpers find a
 * button by its label, dispatch multi-finger MotionEvents and then run the main looper, and build
 * an image matrix from its top two rows. The tests cover placement and the rendered picture, the
 * Touch gestures, the opacity bar, the text dialog, placed text, saving and sharing.
 */
package com.taltevio.birthday.photo.frame.editor.Editor

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.support.media.ExifInterface
import android.support.v4.content.FileProvider
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.taltevio.birthday.photo.frame.editor.R
import com.taltevio.birthday.photo.frame.editor.decode
import com.taltevio.birthday.photo.frame.editor.forgetFileProviderRoots
import com.taltevio.birthday.photo.frame.editor.gFunctions
import com.taltevio.birthday.photo.frame.editor.isRedAt
import com.taltevio.birthday.photo.frame.editor.photoFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h360dp-land")
class EditorScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /** As MainActivity and SelectFrame leave gFunctions: frame f17's window is 210, 30, 250 x 200. */
    private val editor: EditorScreen = run {
        // JUnit makes a new instance for each test, so this runs before every test; the seeding
        // must come before buildActivity, because setup() already creates the screen and the first
        // test expects the photo placed right after it.
        gFunctions.appContext = app
        // An 80 x 40 photo tagged ROTATE_90; with isCrop false the first test expects the editor
        // to show it as 40 x 80.
        val photo = photoFile(ExifInterface.ORIENTATION_ROTATE_90)
        gFunctions.tempUri = Uri.fromFile(photo)
        gFunctions.mBitmap = decode(photo)
        gFunctions.isCrop = false
        gFunctions.imgRes = R.drawable.f17
        Robolectric.buildActivity(EditorScreen::class.java).setup().visible().get()
    }
    private val root = editor.findViewById<RelativeLayout>(R.id.editor_root)
    private val photo = root.getChildAt(0) as ImageView

    private fun button(text: String): View {
        // findViewsWithText matches any view whose text contains the label, ignoring case, so
        // non-buttons are dropped, and single() fails the test when no button or more than one
        // carries the label.
        val found = ArrayList<View>()
        editor.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.filterIsInstance<Button>().single()
    }

    private fun touch(view: View, action: Int, vararg points: Pair<Int, Int>) {
        // Pointer ids run 0, 1, ... in the order given, each pair is (x, y) in the view's own
        // coordinates, and action may carry a pointer index in its upper bits.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first.toFloat(); y = points[it].second.toFloat() } }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Matrix.setValues takes nine values, so the six given (scaleX, skewX, transX, skewY, scaleY,
     * transY) get the bottom row 0, 0, 1 appended.
     */
    private fun photoMatrix(vararg values: Float) = Matrix().apply { setValues(values + floatArrayOf(0f, 0f, 1f)) }

    @Test
    fun thePhotoLiesInTheFrameWindowUnderTheFrame() {
        assertEquals(gFunctions.dpToPx(210).toFloat() to gFunctions.dpToPx(30).toFloat(), photo.x to photo.y)
        assertEquals(gFunctions.dpToPx(250) to gFunctions.dpToPx(200), photo.layoutParams.width to photo.layoutParams.height)
        val turned = (photo.drawable as BitmapDrawable).bitmap
        assertEquals(40 to 80, turned.width to turned.height)
        assertEquals(2, root.childCount)

        val picture = editor.takePicture()
        assertEquals(BitmapFactory.decodeResource(app.resources, R.drawable.f17).getPixel(5, 5), picture.getPixel(5, 5))
        assertTrue(picture.isRedAt(215, 35))
        assertEquals(Color.WHITE, picture.getPixel(400, 200))
    }

    @Test
    fun fingersMoveZoomAndTurnThePhotoAlsoThroughTheFrame() {
        // One finger from (10, 10) to (30, 50): the result shows Touch starting from the identity
        // matrix and post-translating by the delta (20, 40).
        touch(photo, MotionEvent.ACTION_DOWN, 10 to 10)
        touch(photo, MotionEvent.ACTION_MOVE, 30 to 50)
        touch(photo, MotionEvent.ACTION_UP, 30 to 50)
        assertEquals(photoMatrix(1f, 0f, 20f, 0f, 1f, 40f), photo.imageMatrix)

        val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(photo, MotionEvent.ACTION_DOWN, 100 to 100)
        // The fingers are 40 px apart and level: oldDist is 40, oldRotation is atan2(0, -40) = 180
        // degrees, and the pivot is their middle, (120, 100), with no view offset because the
        // listener sits on the photo itself.
        touch(photo, secondDown, 100 to 100, 140 to 100)
        touch(photo, MotionEvent.ACTION_MOVE, 80 to 100, 160 to 100)
        // Spreading to 80 px gives scale 2 and no turn, and scaling the saved (20, 40) translation
        // about (120, 100) gives 2 * 20 - 120 = -80 and 2 * 40 - 100 = -20.
        assertEquals(photoMatrix(2f, 0f, -80f, 0f, 2f, -20f), photo.imageMatrix)
        // Turned a quarter clockwise about the fingers' middle, (120, 100).
        touch(photo, MotionEvent.ACTION_MOVE, 120 to 80, 120 to 120)
        // Vertical fingers 40 px apart give scale 1 and atan2(-40, 0) = -90 degrees, so the turn
        // is -90 - 180 = -270, a quarter turn; mapVectors ignores translation, so unit x must map
        // to (0, 1).
        val turned = floatArrayOf(1f, 0f)
        photo.imageMatrix.mapVectors(turned)
        assertEquals(0f, turned[0], 0.01f)
        assertEquals(1f, turned[1], 0.01f)
        // Once a finger lifts, moves change nothing until the next touch.
        val before = Matrix(photo.imageMatrix)
        touch(photo, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120 to 80, 120 to 120)
        touch(photo, MotionEvent.ACTION_MOVE, 150 to 150)
        assertEquals(before, photo.imageMatrix)

        // The same drag made on the frame, child 1: because drag works from deltas, the frame's
        // offset from the photo doesn't matter and the matrix simply gains (5, 10).
        touch(root.getChildAt(1), MotionEvent.ACTION_DOWN, 300 to 200)
        touch(root.getChildAt(1), MotionEvent.ACTION_MOVE, 305 to 210)
        before.postTranslate(5f, 10f)
        assertEquals(before, photo.imageMatrix)
    }

    @Test
    fun theOpacityBarSetsThePhotosAlpha() {
        val panel = editor.findViewById<FrameLayout>(R.id.seekbarLayout)
        val bar = editor.findViewById<SeekBar>(R.id.SBopacity)
        button("Opacity").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(100, bar.progress)
        // The tap lands 40 % of the way along the track between the paddings; the 0.011 tolerance
        // lets it land one progress step off.
        val x = bar.paddingLeft + 0.4f * (bar.width - bar.paddingLeft - bar.paddingRight)
        touch(bar, MotionEvent.ACTION_DOWN, x.toInt() to bar.height / 2)
        touch(bar, MotionEvent.ACTION_UP, x.toInt() to bar.height / 2)
        assertEquals(0.4f, photo.alpha, 0.011f)

        button("Opacity").performClick()
        assertEquals(View.GONE, panel.visibility)
        // Reopening the panel reads the alpha again, so 0.7 gives progress 70.
        photo.alpha = 0.7f
        button("Opacity").performClick()
        assertEquals(70, bar.progress)
    }

    @Test
    fun textIsComposedInTheDialogAndPlacedOnOk() {
        button("Text").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val preview = dialog.findViewById<TextView>(R.id.tvAddText)
        val input = dialog.findViewById<EditText>(R.id.etAddText)
        val sizeBar = dialog.findViewById<View>(R.id.sizeBarLayout)
        val colors = dialog.findViewById<View>(R.id.colorSlider)
        val fonts = dialog.findViewById<Spinner>(R.id.spinnerFont)
        for ((tab, shown) in listOf(R.id.btnSize to sizeBar, R.id.btnColor to colors, R.id.btnFont to fonts, R.id.btnText to input)) {
            dialog.findViewById<Button>(tab).performClick()
            ShadowLooper.idleMainLooper()
            for (control in listOf(sizeBar, colors, fonts, input)) {
                assertEquals(control === shown, control.visibility == View.VISIBLE)
            }
        }
        input.setText("Happy")
        assertEquals("Happy", preview.text.toString())
        dialog.findViewById<SeekBar>(R.id.seekBarTextSize).progress = 30
        // The progress is taken as sp, while TextView.getTextSize returns pixels, hence the
        // comparison goes through applyDimension.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30f, app.resources.displayMetrics), preview.textSize)
        dialog.findViewById<Button>(R.id.btnColor).performClick()
        ShadowLooper.idleMainLooper()
        touch(colors, MotionEvent.ACTION_DOWN, colors.width to 5)
        assertEquals(Color.WHITE, preview.currentTextColor)
        dialog.findViewById<Button>(R.id.btnFont).performClick()
        ShadowLooper.idleMainLooper()
        // As on a device: the spinner lays out the pick, then tells its listener with the item's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        fonts.setSelection(2)
        ShadowLooper.idleMainLooper()
        val mono = app.resources.getFont(app.resources.getIdentifier("dejavu_sans_mono", "font", app.packageName))
        assertSame(mono, preview.typeface)

        dialog.findViewById<Button>(R.id.btnOpcOK).performClick()
        assertFalse(dialog.isShowing)
        val placed = root.getChildAt(2) as TextView
        assertEquals("Happy", placed.text.toString())
        assertEquals(Color.WHITE to preview.textSize, placed.currentTextColor to placed.textSize)
        assertSame(mono, placed.typeface)

        button("Text").performClick()
        val cancelled = ShadowAlertDialog.getLatestAlertDialog()
        cancelled.findViewById<EditText>(R.id.etAddText).setText("Gone")
        cancelled.findViewById<Button>(R.id.btnOpcCancel).performClick()
        assertFalse(cancelled.isShowing)
        assertEquals(3, root.childCount)
    }

    @Test
    fun placedTextIsDraggedAndDeleted() {
        button("Text").performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btnOpcOK).performClick()
        val text = root.getChildAt(2)
        val delete = editor.findViewById<Button>(R.id.btnDelete)
        // Touching placed text shows the delete button, and a move of (30, 50) from the down point
        // sets the margins, which start at zero, to that delta.
        touch(text, MotionEvent.ACTION_DOWN, 100 to 100)
        assertEquals(View.VISIBLE, delete.visibility)
        touch(text, MotionEvent.ACTION_MOVE, 130 to 150)
        val margins = text.layoutParams as RelativeLayout.LayoutParams
        assertEquals(30 to 50, margins.leftMargin to margins.topMargin)

        delete.performClick()
        assertEquals(2, root.childCount)
        assertEquals(View.GONE, delete.visibility)
    }

    @Test
    fun saveWritesThePictureUnderMyImages() {
        button("Save").performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "My Images").listFiles()!!.single()
        assertEquals(root.width to root.height, decode(saved).let { it.width to it.height })
        assertTrue(ShadowToast.showedToast("saved..."))
    }

    @Test
    fun shareOffersTheSavedPictureOrSaysWhyNot() {
        forgetFileProviderRoots()
        // A plain file occupies the folder's path, and the test expects the share to fail with the
        // File share error toast.
        val folder = File(Environment.getExternalStorageDirectory(), "My Images")
        folder.writeText("a file where the folder should be")
        button("Share").performClick()
        assertEquals("File share error", ShadowToast.getTextOfLatestToast())

        folder.delete()
        button("Share").performClick()
        val chooser = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/*", send.action to send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is the FileProvider Uri of the one saved file, under the package's authority,
        // and reading it back through the content resolver gives the full-width picture.
        assertEquals(FileProvider.getUriForFile(app, app.packageName + ".my.package.name.provider", folder.listFiles()!!.single()), shared)
        val picture = app.contentResolver.openInputStream(shared)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(root.width, picture.width)
    }
}
