// Stand-in for the Android Image Cropper's CropImage and CropImageView
// (com.theartofdev.edmodo:android-image-cropper), which can't be had here.
package com.theartofdev.edmodo.cropper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

/**
 * Picking and cropping a photo. The picker is the system's image chooser; the crop step has no
 * screen here: it crops the picked image to its initial crop window (the largest centred one of
 * the aspect ratio, when fixed) and hands back the cropped image as a JPEG file in the cache.
 */
object CropImage {
    const val PICK_IMAGE_CHOOSER_REQUEST_CODE = 40200
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 40203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 40204
    private const val EXTRA_URI = "com.theartofdev.edmodo.cropper.result_uri"
    private const val EXTRA_ORIGINAL_URI = "com.theartofdev.edmodo.cropper.original_uri"
    private const val EXTRA_ERROR = "com.theartofdev.edmodo.cropper.error"

    @JvmStatic
    fun startPickImageActivity(activity: Activity) {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE)
    }

    /** The picked image; Uri.EMPTY when the chooser returned none. */
    @JvmStatic
    fun getPickImageResultUri(context: Context, data: Intent?): Uri = data?.data ?: Uri.EMPTY

    /** True when reading the image needs a storage permission the app has not been granted. */
    @JvmStatic
    fun isReadExternalStoragePermissionsRequired(context: Context, uri: Uri): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                isUriRequiresPermissions(context, uri)

    private fun isUriRequiresPermissions(context: Context, uri: Uri): Boolean = try {
        context.contentResolver.openInputStream(uri)?.close()
        false
    } catch (e: Exception) {
        true
    }

    @JvmStatic
    fun activity(uri: Uri?): ActivityBuilder = ActivityBuilder(uri)

    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult = ActivityResult(
        data?.getParcelableExtra(EXTRA_ORIGINAL_URI),
        data?.getParcelableExtra(EXTRA_URI),
        data?.getSerializableExtra(EXTRA_ERROR) as? Exception
    )

    class ActivityResult internal constructor(val originalUri: Uri?, val uri: Uri?, val error: Exception?) {
        val isSuccessful: Boolean get() = error == null
    }

    /** Crop settings; start() returns the result to the activity's onActivityResult. */
    class ActivityBuilder internal constructor(private val source: Uri?) {
        var cropShape = CropImageView.CropShape.RECTANGLE
            private set
        var fixAspectRatio = false
            private set
        var aspectRatioX = 1
            private set
        var aspectRatioY = 1
            private set

        fun setCropShape(shape: CropImageView.CropShape): ActivityBuilder = apply { cropShape = shape }
        fun setFixAspectRatio(fix: Boolean): ActivityBuilder = apply { fixAspectRatio = fix }
        fun setAspectRatio(x: Int, y: Int): ActivityBuilder = apply {
            require(x > 0 && y > 0) { "Cannot set aspect ratio value to a number less than or equal to 0." }
            aspectRatioX = x
            aspectRatioY = y
            fixAspectRatio = true
        }

        fun start(activity: Activity) {
            val data = Intent().putExtra(EXTRA_ORIGINAL_URI, source)
            val resultCode = try {
                data.putExtra(EXTRA_URI, crop(activity, source?.takeIf { it != Uri.EMPTY } ?: throw IllegalArgumentException("No image to crop")))
                Activity.RESULT_OK
            } catch (e: Exception) {
                data.putExtra(EXTRA_ERROR, e)
                CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
            }
            Handler(Looper.getMainLooper()).post {
                if (!activity.isFinishing) {
                    // onActivityResult is protected; reflection reaches the activity's override,
                    // as the result of a started screen would.
                    Activity::class.java
                        .getDeclaredMethod("onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
                        .apply { isAccessible = true }
                        .invoke(activity, CROP_IMAGE_ACTIVITY_REQUEST_CODE, resultCode, data)
                }
            }
        }

        private fun crop(context: Context, uri: Uri): Uri {
            val image = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Not an image: $uri")
            var width = image.width
            var height = image.height
            if (fixAspectRatio) {
                width = minOf(width, height * aspectRatioX / aspectRatioY)
                height = width * aspectRatioY / aspectRatioX
            }
            val cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
            val file = File.createTempFile("cropped", ".jpg", context.cacheDir)
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return Uri.fromFile(file)
        }
    }
}

/** Only its crop shapes are used here. */
class CropImageView {
    enum class CropShape { RECTANGLE, OVAL }
}
