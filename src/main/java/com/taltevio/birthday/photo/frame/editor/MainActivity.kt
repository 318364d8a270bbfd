/*
 * Runs the app's entry screen: it gets a photo from the camera or the gallery, offers three crop
 * choices, and passes the resulting bitmap to the editor screens through the static fields of
 * gFunctions.Companion. Image requests go out through startActivityForResult with codes 0 (camera)
 * and 1 (gallery). onActivityResult routes them, along with the crop library's result, into
 * cropImage or handleCrop. Runtime permissions are requested as one group under code 123 and
 * tracked in isPer. Banner and interstitial ads load on creation, and the back key raises an exit
 * dialog instead of leaving directly.
 */
package com.taltevio.birthday.photo.frame.editor

import android.Manifest
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.taltevio.birthday.photo.frame.editor.Editor.CustomCrop
import com.taltevio.birthday.photo.frame.editor.Editor.SelectFrame
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.frmCrop
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.isCrop
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.mBitmap
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.mImageUri
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.appContext
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.tempBitmap
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.tempUri
import com.taltevio.birthday.photo.frame.editor.gFunctions.Companion.touch
import com.soundcloud.android.crop.Crop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {

    /**
     * Held so the dialog's button handlers can dismiss it; cropImage replaces it on every call.
     */
    private var alertDialog: AlertDialog? = null

    lateinit var mAdView: AdView

    /**
     * Loaded once in onCreate; this is a separate instance from the companion's mInterstitialAd
     * used by showAdsFull.
     */
    private lateinit var interstitialAd: InterstitialAd

    /**
     * Handed to CustomCrop through mBitmap when the Custom Crop button is chosen.
     */
    internal var rotatedBitmap: Bitmap? = null
    /**
     * EXIF orientation of the current image, read in the Rectangle Crop handler before the
     * rotation matrix is built; it falls back to ORIENTATION_NORMAL when the tag is absent.
     */
    internal var orientation: Int = 0

    /**
     * Set true by checkPermissions or onRequestPermissionsResult when a permission is granted, and
     * false by checkPermissions when the permission it checks is missing.
     */
    internal var isPer: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this, resources.getString(R.string.app_id))

        interstitialAd = InterstitialAd(applicationContext)
        interstitialAd.adUnitId = resources.getString(R.string.interstitial_id)
        interstitialAd.loadAd(AdRequest.Builder().build())

        // Resets the shared touch flag each time this screen is created.
        touch = false

        // Index 0 checks WRITE_EXTERNAL_STORAGE; if it is missing, all three permissions are
        // requested at launch.
        checkPermissions(0)
        // Stores the application context rather than the activity, so the shared static field does
        // not hold on to this activity.
        appContext = applicationContext

        mAdView = findViewById(R.id.madView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    fun openCamera(view: View) {



        // Index 2 of per is CAMERA; a false result means the permission request was just issued,
        // and the user must tap again after granting.
        if (checkPermissions(2)) {
            // Hidden folder on external storage; mkdirs does nothing when it already exists, and
            // onActivityResult rebuilds this exact path for request 0.
            val pictureDirectoryPath = Environment.getExternalStorageDirectory().toString() + "/.imageEditor"
            val pictureDirectory = File(pictureDirectoryPath)
            pictureDirectory.mkdirs()
            val croppingFile = File(pictureDirectory, "croppingImage.png")
            // Create a camera intent for taking a photo and specify where to save the file
            val photoURI = FileProvider.getUriForFile(this, applicationContext.packageName + ".my.package.name.provider", croppingFile)

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With EXTRA_OUTPUT set, the camera writes the photo to croppingFile instead of
            // returning it in the result Intent, which is why request 0 reads the file back by
            // path.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, 0)
        } else {
            Toast.makeText(this, "Permission Required", Toast.LENGTH_SHORT).show()


        }


    }

    fun openGallery(view: View) {
        // Gallery access is gated on per[0], WRITE_EXTERNAL_STORAGE.
        if (checkPermissions(0)) {

            // ACTION_PICK on the media store returns the chosen item's content Uri in the result
            // data, which is read back under request 1.
            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, 1)
        } else {
            Toast.makeText(this, "Permission Required", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)

        when (requestCode) {
            // beginCrop launches the crop screen with Crop.REQUEST_CROP, so its result returns
            // here whatever the resultCode.
            Crop.REQUEST_CROP -> handleCrop(resultCode, imageReturnedIntent)
            // A cancelled capture skips this branch and leaves mImageUri unchanged.
            0 -> if (resultCode == RESULT_OK) {
                val filePath = Environment.getExternalStorageDirectory().path + "/.imageEditor/croppingImage.png"
                val file = File(filePath)

                mImageUri = Uri.fromFile(file)
                cropImage()
            }
            1 -> if (resultCode == RESULT_OK) {
                mImageUri = imageReturnedIntent!!.data

                cropImage()
            }
        }
    }

    /**
     * Runs after onActivityResult sets mImageUri; when the Uri is null or can't be read, nothing
     * is shown. It caches the source image, then shows a dialog whose three buttons choose
     * Rectangle Crop (the crop library), Custom Crop (the CustomCrop activity) or Don't Crop
     * (straight to SelectFrame).
     */
    fun cropImage() {

        if (mImageUri != null) {
            try {
                // tempUri and tempBitmap keep the uncropped source in the shared companion; if
                // decoding fails, tempUri is already updated while tempBitmap keeps its previous
                // value, and no dialog is shown.
                tempUri = mImageUri
                tempBitmap = MediaStore.Images.Media.getBitmap(contentResolver, mImageUri)
            } catch (e: IOException) {
                e.printStackTrace()
                return
            }



            alertDialog = AlertDialog.Builder(this).create()
            alertDialog!!.setTitle("Cropping")
            alertDialog!!.setMessage("Do you want to crop image")


            // Decodes the image, reads its EXIF orientation from a separate stream, rotates a copy
            // with the matrix, and saves that copy to the media store so the crop library receives
            // a content Uri.
            alertDialog!!.setButton(AlertDialog.BUTTON_POSITIVE, "Rectangle Crop", { dialog, which ->
                var bm: Bitmap? = null

                try {

                    bm = MediaStore.Images.Media.getBitmap(contentResolver, mImageUri)
                } catch (e: IOException) {
                    e.printStackTrace()
                }


                try {
                    // use closes the stream after ExifInterface reads the tag, even if reading
                    // throws.
                    contentResolver.openInputStream(mImageUri)!!.use { input -> val ei = ExifInterface(input)
                        orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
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

                // rotate the Bitmap
                val uprightBitmap = Bitmap.createBitmap(bm!!, 0, 0, bm.width, bm.height,
                        matrix, true)
                val bytes = ByteArrayOutputStream()
                uprightBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                // insertImage returns the new media store Uri as a string, which Uri.parse turns
                // into the crop source.
                val path = MediaStore.Images.Media.insertImage(contentResolver, uprightBitmap, "Title", null)
                val source = Uri.parse(path)
                // The crop comes from this turned copy, so the editor reads its orientation here.
                tempUri = source

                beginCrop(source)

                alertDialog!!.dismiss()
            })

            // CustomCrop reads its image from mBitmap, so mBitmap must be set before
            // startActivity.
            alertDialog!!.setButton(DialogInterface.BUTTON_NEGATIVE, "Custom Crop") { dialog, id ->
                mBitmap = rotatedBitmap
                val intent = Intent(this, CustomCrop::class.java)
                startActivity(intent)
            }

            alertDialog!!.setButton(DialogInterface.BUTTON_NEUTRAL, "Don't Crop") { dialog, id ->
                try {
                    // Don't Crop passes on the image exactly as decoded, with no rotation or size
                    // limit applied.
                    mBitmap = MediaStore.Images.Media.getBitmap(contentResolver, mImageUri)
                } catch (e: IOException) {
                    e.printStackTrace()
                }


                val intent = Intent(this, SelectFrame::class.java)
                // Both shared flags are set false before SelectFrame starts, the same as after a
                // library crop in handleCrop.
                isCrop = false
                frmCrop = isCrop
                startActivity(intent)

                alertDialog!!.dismiss()
            }

            alertDialog!!.show()

        }
    }

    private fun beginCrop(source: Uri) {
        // The file name in cacheDir is fixed, so each crop overwrites the previous output.
        val destination = Uri.fromFile(File(cacheDir, "cropped"))
        // withMaxSize caps the cropped output at 3000 by 3000 pixels; start launches the crop
        // screen for a result under Crop.REQUEST_CROP.
        Crop.of(source, destination).withMaxSize(3000, 3000).start(this)
    }

    /**
     * On success it decodes the cropped file into mBitmap and opens SelectFrame; on RESULT_ERROR
     * it shows the library's error text; a cancelled crop does nothing.
     */
    private fun handleCrop(resultCode: Int, result: Intent?) {


        if (resultCode == RESULT_OK) {

            // Crop.getOutput reads the destination Uri back from the result Intent, which is the
            // cache file set in beginCrop.
            mImageUri = Crop.getOutput(result)

            try {
                mBitmap = MediaStore.Images.Media.getBitmap(contentResolver, mImageUri)
            } catch (e: IOException) {
                e.printStackTrace()
            }


            val intent = Intent(this, SelectFrame::class.java)
            isCrop = false
            frmCrop = isCrop
            startActivity(intent)

        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Index order matters: checkPermissions(0) tests storage writing and checkPermissions(2) tests
     * the camera.
     */
    internal var per = arrayOf(WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)

    /**
     * Returns true at once when per[i] is granted. Otherwise it asks for all three permissions
     * under code 123 and returns isPer, set false, because the user's answer only arrives later
     * in onRequestPermissionsResult.
     */
    fun checkPermissions(i: Int): Boolean {
        if (ContextCompat.checkSelfPermission(this,
                per[i])
                != PackageManager.PERMISSION_GRANTED) {
            isPer = false
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            per[i])) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(WRITE_EXTERNAL_STORAGE,
                                READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA),
                        123)

            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(WRITE_EXTERNAL_STORAGE,
                                READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA),
                        123)
            }
        } else {
            isPer = true

        }
        return isPer
    }


    /**
     * Sorts each requested permission into one of three cases: denied but askable again (rationale
     * true) shows a toast; granted sets isPer; otherwise, the denied-with-never-ask-again case, it
     * opens this app's settings page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == 123) {
            for (permission in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    //denied
                    Log.e("denied", permission)
                    Toast.makeText(applicationContext,
                            "Permission needed to proceed",
                            Toast.LENGTH_SHORT).show()
                } else if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    //allowed
                    isPer = true
                    Log.e("allowed", permission)
                } else {
                    Log.e("set to never ask again", permission)
                    Toast.makeText(applicationContext,
                            "Allow Permissions here to proceed",
                            Toast.LENGTH_SHORT).show()
                    // Starts the system app-details screen for this package, once for each
                    // permission that lands in this branch.
                    val i = Intent()
                    i.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    i.addCategory(Intent.CATEGORY_DEFAULT)
                    i.data = Uri.parse("package:" + packageName)
                    // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out
                    // of this app's back stack and out of the recents list.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivity(i)
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun moreApps(view: View) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=sample.studio"))
        startActivity(i)
    }

    fun rateUs(view: View) {
        // Builds the store details link from packageName, so it follows the application id of each
        // build.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
        startActivity(i)
    }

    private var doubleBackToExitPressedOnce = false
    /**
     * Replaces the default back behavior, so the app only closes through the dialog's OK button.
     */
    override fun onBackPressed() {
        // Showing the custom dialog
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.exit_dialog, null)
        dialogBuilder.setView(dialogView)

        val exitMadView = dialogView.findViewById<AdView>(R.id.exitAdView)
        val adRequest = AdRequest.Builder().build()
        exitMadView.loadAd(adRequest)

        val rate = dialogView.findViewById<Button>(R.id.btn_rate_us)

        // Not cancelable, so back presses and outside taps cannot dismiss it; only the No and OK
        // buttons close it.
        dialogBuilder.setCancelable(false)
        val b = dialogBuilder.create()
        val ok = dialogView.findViewById<Button>(R.id.btn_ok)
        val no = dialogView.findViewById<Button>(R.id.btn_no)
        no.setOnClickListener {
            b.dismiss()
        }
        ok.setOnClickListener {

            b.dismiss()
            // finishAffinity finishes this activity and the activities below it in the task that
            // share its affinity.
            finishAffinity()
        }
        rate.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
            startActivity(i)
        }
        b.show()
    }
companion object {
    var isAdShown: Boolean = false
    var i: Int = 0
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Shows the shared interstitial if it has finished loading, then always replaces it with a
     * fresh instance and starts loading that one for the next call. On the first call nothing is
     * loaded yet, so an ad appears only on a later call after loading completes; any exception is
     * printed and swallowed.
     */
    fun showAdsFull(context: Context) {
        try {
            if (mInterstitialAd == null)
            {
                mInterstitialAd = InterstitialAd(context.applicationContext)
            }
            if (mInterstitialAd!!.isLoaded)
            {
                mInterstitialAd!!.show()

            }
            mInterstitialAd = InterstitialAd(context.applicationContext)
            mInterstitialAd!!.adUnitId = context.applicationContext.getString(R.string.interstitial_id);
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd!!.loadAd(adRequest);
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
}
