/*
 * Exercises MainActivity and the crop screens after it under Robolectric, with native graphics and
 * the MediaGetBitmap shadow installed. start() clears the gFunctions fields a test checks, grants
 * the chosen permissions and launches the activity. next() and nextForResult() pop started
 * intents, passing over the permission requests the platform records as starts. cropDialog()
 * reaches the Cropping dialog through a gallery pick, and editorPhoto() builds an EditorScreen on
 * frame f17 to see the bitmap a flow leaves for it. The tests cover launch permissions, answers,
 * camera, gallery, the three crop choices, store links, the exit dialog, EXIF turning and outline
 * closing.
 */
package com.taltevio.birthday.photo.frame.editor

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.support.media.ExifInterface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.soundcloud.android.crop.Crop
import com.soundcloud.android.crop.CropImageActivity
import com.taltevio.birthday.photo.frame.editor.Editor.CustomCrop
import com.taltevio.birthday.photo.frame.editor.Editor.CustomCropView
import com.taltevio.birthday.photo.frame.editor.Editor.EditorScreen
import com.taltevio.birthday.photo.frame.editor.Editor.SelectFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MediaGetBitmap::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(vararg granted: String): MainActivity {
        // gFunctions lives as long as the test process: clear what a test is to see set.
        gFunctions.appContext = null
        gFunctions.tempBitmap = null
        gFunctions.mBitmap = null
        // The grant comes before setup so that the check at launch already sees it; with no
        // arguments nothing is granted.
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun Activity.button(text: String): View {
        val found = ArrayList<View>()
        // There is no Button filter here, so the label must match exactly one view of any kind.
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.single()
    }

    /** The next activity started, passing over permission requests. */
    private fun next(activity: Activity): Intent? {
        while (true) {
            // Activity.requestPermissions starts an intent with ACTION_REQUEST_PERMISSIONS, so
            // those are popped and skipped; an empty queue gives null.
            val intent = shadowOf(activity).nextStartedActivity ?: return null
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return intent
        }
    }

    private fun nextForResult(activity: Activity): ShadowActivity.IntentForResult {
        while (true) {
            // Pops result-expecting starts until one that isn't a permission request.
            val started = shadowOf(activity).nextStartedActivityForResult
            if (started.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return started
        }
    }

    private fun startedClass(activity: Activity) = next(activity)!!.component!!.className

    /** A dialog's buttons answer through the main looper. */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Picks the photo in the gallery and returns the "Cropping" dialog that it opens. */
    private fun cropDialog(activity: MainActivity, photo: Uri): AlertDialog {
        activity.button("Gallery").performClick()
        val pick = nextForResult(activity)
        // Answers that start, with its own request code, as if the gallery returned the photo's
        // Uri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The photo as the editor shows it once frame f17 is picked. */
    private fun editorPhoto(): Bitmap {
        // Builds an EditorScreen with whatever gFunctions state the flow left and returns the
        // bitmap its photo view, root child 0, shows.
        gFunctions.imgRes = R.drawable.f17
        val editor = Robolectric.buildActivity(EditorScreen::class.java).setup().get()
        val photo = editor.findViewById<ViewGroup>(R.id.editor_root).getChildAt(0) as ImageView
        return (photo.drawable as BitmapDrawable).bitmap
    }

    private fun touch(view: View, action: Int, x: Int, y: Int) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))

    @Test
    fun launchShowsItsButtonsAndAsksForPermissions() {
        val activity = start()
        for (text in listOf("Camera", "Gallery", "More Apps", "Rate Us")) {
            assertEquals(View.VISIBLE, activity.button(text).visibility)
        }
        // Launch asks for the three permissions in this order with request code 123, the same code
        // the camera click asks again with.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA), request.requestedPermissions.toList())
        assertEquals(app, gFunctions.appContext)
    }

    @Test
    fun permissionAnswersAreSortedIntoGrantedAskableAndDeniedForGood() {
        val activity = start()
        // Nothing was granted at launch; the answers, in the order of activity.per, deny storage
        // write with no rationale, deny storage read with a rationale, and grant camera. The test
        // expects both toasts and the app-details settings screen for this package, and no other
        // start.
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        activity.onRequestPermissionsResult(123, activity.per, intArrayOf(PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isPer)
        assertTrue(ShadowToast.showedToast("Permission needed to proceed"))
        assertTrue(ShadowToast.showedToast("Allow Permissions here to proceed"))
        val settings = next(activity)!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
        assertNull(next(activity))
    }

    @Test
    fun cameraAsksForItsPermissionThenTakesAPhotoToCrop() {
        forgetFileProviderRoots()
        // Storage, granted at launch, does not let the camera in.
        val activity = start(WRITE_EXTERNAL_STORAGE)
        // With only storage granted, Camera toasts Permission Required, asks again and starts no
        // camera.
        activity.button("Camera").performClick()
        assertTrue(ShadowToast.showedToast("Permission Required"))
        assertEquals(123, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(next(activity))

        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        activity.button("Camera").performClick()
        // With camera granted, the capture starts for result with request code 0, its EXTRA_OUTPUT
        // a FileProvider Uri under the package's authority.
        val capture = nextForResult(activity)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        assertEquals(0, capture.requestCode)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(app.packageName + ".my.package.name.provider", output.authority)
        // The camera writes through the Uri, and the app reads the file back by its path.
        writePhoto(app.contentResolver.openOutputStream(output)!!)
        assertTrue(File(Environment.getExternalStorageDirectory(), ".imageEditor/croppingImage.png").length() > 0)
        // The result carries no data, so the photo must come from that file; the Cropping dialog
        // then opens with the 80 px wide bitmap in tempBitmap.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals("Cropping", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(80, gFunctions.tempBitmap!!.width)
    }

    @Test
    fun galleryPicksAPhotoToCropAndACancelledPickDoesNothing() {
        val activity = start(WRITE_EXTERNAL_STORAGE)
        activity.button("Gallery").performClick()
        val pick = nextForResult(activity)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(1, pick.requestCode)
        // A cancelled pick opens no dialog.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Nor does a photo that can't be read.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val photo = Uri.fromFile(photoFile(null))
        // A readable photo opens the dialog and is kept as mImageUri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals("Cropping", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(photo, gFunctions.mImageUri)
    }

    @Test
    fun rectangleCropGoesThroughTheCropLibraryToTheFramePicker() {
        // Registers the test's MediaStoreProvider under the media store authority, media, so what
        // the app inserts can be read back.
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val activity = start(WRITE_EXTERNAL_STORAGE)
        cropDialog(activity, Uri.fromFile(photoFile(ExifInterface.ORIENTATION_ROTATE_180)))
                .click(AlertDialog.BUTTON_POSITIVE)
        // The media store got the photo turned upright, red now on the right.
        val stored = decode(media.images.single())
        // The 180-degree tag keeps the 80 px width but moves the red half to the right, so (2, 2)
        // is no longer red.
        assertEquals(80, stored.width)
        assertFalse(stored.isRedAt(2, 2))
        val request = nextForResult(activity)
        assertEquals(Crop.REQUEST_CROP, request.requestCode)

        // The crop library's own activity runs on the request intent; the loop repeats clicking
        // done, idling and a 10 ms sleep until it finishes, for at most 1000 rounds.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        val done = crop.findViewById<View>(com.soundcloud.android.crop.R.id.btn_done)
        for (i in 0 until 1000) {
            if (crop.isFinishing) break
            done.performClick()
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // The cropped image is read from the cache dir's cropped file, and the result is expected
        // to lead to SelectFrame.
        val cropped = decode(File(app.cacheDir, "cropped"))
        assertEquals(SelectFrame::class.java.name, startedClass(activity))
        // The editor shows the crop as it is, not turned once more.
        val shown = editorPhoto()
        assertEquals(cropped.width to cropped.height, shown.width to shown.height)
        assertEquals(cropped.isRedAt(2, 2), shown.isRedAt(2, 2))

        // An error result is expected to toast the toString of the exception passed in the error
        // extra.
        shadowOf(activity).receiveResult(request.intent, Crop.RESULT_ERROR, Intent().putExtra("error", Exception("no room")))
        assertEquals(Exception("no room").toString(), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customCropKeepsOnlyTheTracedAreaOrReturnsToTheMainScreen() {
        val activity = start(WRITE_EXTERNAL_STORAGE)
        val photo = Uri.fromFile(photoFile(ExifInterface.ORIENTATION_ROTATE_90))
        // Runs the flow twice on the same photo, answering the save question yes the first time
        // and no the second.
        for (answer in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            cropDialog(activity, photo).click(AlertDialog.BUTTON_NEGATIVE)
            // Cropping's negative button starts CustomCrop, whose content's first child is the
            // tracing view.
            val crop = Robolectric.buildActivity(CustomCrop::class.java, next(activity)).setup().get()
            val view = crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as CustomCropView
            // A rectangle from (50, 50) to (150, 250), lifted away from its start after 13 points.
            val trace = listOf(50 to 50, 90 to 50, 130 to 50, 150 to 50, 150 to 120, 150 to 190, 150 to 250,
                    110 to 250, 70 to 250, 50 to 250, 50 to 180, 50 to 110)
            touch(view, MotionEvent.ACTION_DOWN, 50, 50)
            for ((x, y) in trace.drop(1)) touch(view, MotionEvent.ACTION_MOVE, x, y)
            // The lift at (50, 70) is away from the start, yet with thirteen points the save
            // question still comes.
            touch(view, MotionEvent.ACTION_UP, 50, 70)
            val ask = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Do you Want to save Crop?", shadowOf(ask).message)
            (ask as AlertDialog).click(answer)
            if (answer == AlertDialog.BUTTON_POSITIVE) {
                val cropped = gFunctions.mBitmap!!
                // Yes keeps the traced 100 x 200 box, allowing two pixels of slack each way, and
                // (50, 50), inside the outline, is fully opaque: its top byte, the alpha, is 255.
                assertTrue(cropped.width in 100..102 && cropped.height in 200..202)
                assertEquals(255, cropped.getPixel(50, 50) ushr 24)
                assertEquals(SelectFrame::class.java.name, startedClass(crop))
                // The crop is already upright: the editor turns it no further.
                assertEquals(cropped.width to cropped.height, editorPhoto().let { it.width to it.height })
            } else {
                // No returns to MainActivity.
                assertEquals(MainActivity::class.java.name, startedClass(crop))
            }
        }
    }

    @Test
    fun dontCropPassesThePhotoAsDecoded() {
        val activity = start(WRITE_EXTERNAL_STORAGE)
        // isCrop is set first so the test can see Don't crop clear it.
        gFunctions.isCrop = true
        cropDialog(activity, Uri.fromFile(photoFile(ExifInterface.ORIENTATION_NORMAL)))
                .click(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(gFunctions.isCrop)
        assertEquals(SelectFrame::class.java.name, startedClass(activity))
        // An upright photo stays upright in the editor.
        val shown = editorPhoto()
        assertEquals(80, shown.width)
        assertTrue(shown.isRedAt(2, 2))
    }

    @Test
    fun moreAppsAndRateUsOpenTheStore() {
        val activity = start()
        activity.button("More Apps").performClick()
        assertEquals("https://play.google.com/store/apps/developer?id=sample.studio", next(activity)!!.dataString)
        activity.button("Rate Us").performClick()
        val rate = next(activity)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, rate.dataString)
    }

    @Test
    fun backAsksBeforeTheAppCloses() {
        val activity = start()
        activity.onBackPressed()
        val no = ShadowAlertDialog.getLatestAlertDialog()
        // No closes the dialog and keeps the activity.
        no.findViewById<Button>(R.id.btn_no).performClick()
        assertFalse(no.isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        // Rate us in the dialog opens the same details page as the main button, and OK then
        // finishes the activity.
        exit.findViewById<Button>(R.id.btn_rate_us).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, next(activity)!!.dataString)
        exit.findViewById<Button>(R.id.btn_ok).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun photosAreTurnedUprightByTheirExifOrientation() {
        gFunctions.appContext = app
        // orientation to (width, red at the top left): the photo is 80 x 40, red on its left half.
        val cases = mapOf(ExifInterface.ORIENTATION_NORMAL to (80 to true), ExifInterface.ORIENTATION_ROTATE_90 to (40 to true),
                ExifInterface.ORIENTATION_ROTATE_180 to (80 to false), ExifInterface.ORIENTATION_ROTATE_270 to (40 to false),
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL to (80 to true))
        // Each orientation gets its own file and CustomCropView; the horizontal flip is expected
        // unchanged, like NORMAL, so among these cases only the rotations alter the bitmap.
        for ((orientation, expected) in cases) {
            val turned = CustomCropView(app, Uri.fromFile(photoFile(orientation))).bitmap
            assertEquals("orientation $orientation", expected, turned.width to turned.isRedAt(2, 2))
        }
    }

    @Test
    fun anOutlineClosesNearItsStartOnlyOnceItHasTenPoints() {
        gFunctions.appContext = app
        val view = CustomCropView(app, Uri.fromFile(photoFile(null)))
        touch(view, MotionEvent.ACTION_DOWN, 100, 100)
        for (x in 110..170 step 10) touch(view, MotionEvent.ACTION_MOVE, x, 100)
        touch(view, MotionEvent.ACTION_MOVE, 102, 102)
        // Nine points: back near the start does not close, nor does a lift with twelve or fewer.
        touch(view, MotionEvent.ACTION_UP, 130, 130)
        assertTrue(view.flgPathDraw)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // After the lift, a point three pixels right of the start still leaves the outline open;
        // the next point, (98, 102), closes it.
        touch(view, MotionEvent.ACTION_MOVE, 103, 100)
        assertTrue(view.flgPathDraw)
        touch(view, MotionEvent.ACTION_MOVE, 98, 102)
        assertFalse(view.flgPathDraw)
        // points lives on the companion, so all views share it, and closing appends the first
        // point again.
        assertEquals(CustomCropView.points.first(), CustomCropView.points.last())
        assertEquals("Do you Want to save Crop?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // After a reset, a new outline closes near its own start.
        view.resetView()
        touch(view, MotionEvent.ACTION_DOWN, 200, 200)
        for (x in 210..290 step 10) touch(view, MotionEvent.ACTION_MOVE, x, 200)
        touch(view, MotionEvent.ACTION_MOVE, 201, 201)
        assertFalse(view.flgPathDraw)
        // Eleven points ending within a pixel of (200, 200) close the new outline on its own
        // start, which shows resetView cleared the shared points.
        assertEquals(PointF(200f, 200f), CustomCropView.points.last())
    }

    @Test
    fun cropBitmapTransparencyGivesNullForAnAllTransparentBitmap() {
        gFunctions.appContext = app
        val view = CustomCropView(app, Uri.fromFile(photoFile(null)))
        // createBitmap gives all-zero pixels, which are fully transparent, and for such a bitmap
        // the method is expected to return null.
        assertNull(view.CropBitmapTransparency(android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888)))
    }
}
