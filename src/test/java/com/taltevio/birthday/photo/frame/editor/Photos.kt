/*
 * What the tests play for the camera, the gallery and the media store, which are other apps on a
 * device: JPEG photos made on the spot, and a media store that keeps inserted images as files.
 */
package com.taltevio.birthday.photo.frame.editor

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.content.FileProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import java.io.File
import java.io.OutputStream

/** 80 x 40, the left half red and the right half blue, so that a turn shows in the top left corner. */
fun writePhoto(out: OutputStream) {
    val bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.BLUE)
    canvas.drawRect(0f, 0f, 40f, 40f, Paint().apply { color = Color.RED })
    out.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
}

fun photoFile(orientation: Int?): File {
    val file = File.createTempFile("photo", ".jpg")
    writePhoto(file.outputStream())
    if (orientation != null) {
        val exif = ExifInterface(file.path)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
        exif.saveAttributes()
    }
    return file
}

/** FileProvider keeps its roots for the whole process, while each test has its own external storage. */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}

fun decode(file: File): Bitmap = BitmapFactory.decodeFile(file.path)

/** Red or blue, as the nearer of the two. */
fun Bitmap.isRedAt(x: Int, y: Int) = Color.red(getPixel(x, y)) > Color.blue(getPixel(x, y))

class MediaStoreProvider : ContentProvider() {
    val images = ArrayList<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        images.add(File.createTempFile("media", ".jpg"))
        return Uri.withAppendedPath(uri, images.size.toString())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(images[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri) = "image/jpeg"
}

/** MediaStore's own getBitmap, which decodes the photo, where Robolectric's gives a blank bitmap. */
@Implements(MediaStore.Images.Media::class)
class MediaGetBitmap {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = reflector(Media::class.java).getBitmap(cr, url)
    }

    @ForType(MediaStore.Images.Media::class)
    interface Media {
        @Static
        @Direct
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap
    }
}
