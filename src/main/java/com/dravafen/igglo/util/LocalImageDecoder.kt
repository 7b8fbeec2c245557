/*
 * Decodes a local image file at reduced size, shrinks it to fit within maxSize on its longer side
 * keeping the aspect ratio, and can write it out as JPEG. readBounds caches the source size, and
 * decodeScaled fills bitmap and the target size. scaleBitmap and writeJpeg then work on that
 * bitmap, and close recycles it. scaleUriLazily wraps the whole sequence in a deferred Single that
 * replaces an oversized source file with a scaled JPEG.
 */
package com.dravafen.igglo.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.reactivex.Single
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

class LocalImageDecoder(
        private val srcPath: File,
        private val maxSize: Int
): Closeable {
    private val tag = "LocalImageDecoder"

    /**
     * Zero in both dimensions means the bounds are not read yet; readBounds uses this as its cache
     * check.
     */
    private var sourceWidth: Int = 0
    private var sourceHeight: Int = 0
    /**
     * These options are shared by the bounds pass and the pixel pass, so inJustDecodeBounds must
     * be switched back off before a real decode.
     */
    private val options = BitmapFactory.Options()
    private var bitmap: Bitmap? = null
    private var targetWidth: Int = 0
    private var targetHeight: Int = 0

    /**
     * Doubles the sample size while both halved source sides stay at least the requested size. For
     * a 4000x3000 source and a 1600x1200 request, the halves are 2000x1500: a size of 1 passes and
     * becomes 2, then 1000 < 1600 stops, so the result is 2.
     */
    private fun calculateInSampleSize(reqWidth: Int, reqHeight: Int): Int {
        readBounds()

        var inSampleSize = 1

        if (sourceHeight > reqHeight || sourceWidth > reqWidth) {

            val halfHeight = sourceHeight / 2
            val halfWidth = sourceWidth / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun readBounds() {
        if (sourceWidth > 0 || sourceHeight > 0)
            return

        // Get the dimensions of the bitmap
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(srcPath.absolutePath, options)
        sourceHeight = options.outHeight
        sourceWidth = options.outWidth

        LogUtil.debug(tag, "Image size ${sourceWidth}x${sourceHeight}")
    }

    fun decodeScaled(): Bitmap {
        LogUtil.debug(tag, "Decode $srcPath")
        readBounds()
        // The longer side is clamped to maxSize and the other side scaled with integer division.
        // With maxSize 1600, a 4000x3000 source gives 1600x1200.
        if (sourceWidth > maxSize || sourceHeight > maxSize) {
            if (sourceWidth > sourceHeight) {
                targetWidth = maxSize
                targetHeight = maxSize * sourceHeight / sourceWidth
            } else {
                targetHeight = maxSize
                targetWidth = maxSize * sourceWidth / sourceHeight
            }
        } else {
            targetHeight = sourceHeight
            targetWidth = sourceWidth
        }

        LogUtil.debug(tag, "Target size ${targetWidth}x$targetHeight")

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(targetWidth, targetHeight)
        options.inJustDecodeBounds = false

        bitmap = BitmapFactory.decodeFile(srcPath.absolutePath, options)
        // Throws if BitmapFactory returns null for the file.
        return bitmap!!
    }

    override fun close() {
        bitmap?.recycle()
        bitmap = null
    }

    fun writeJpeg(outPath: File) {
        LogUtil.debug(tag, "Starting to encode as JPEG to file $outPath")
        val bmp = bitmap
        if (bmp == null)
            // A bitmap must already exist, from decodeScaled or scaleBitmap.
            throw IllegalStateException()

        FileOutputStream(outPath).use {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        LogUtil.debug(tag, "JPEG encode OK, size ${outPath.length()} bytes")
    }

    fun needsScaling(): Boolean {
        readBounds()
        return sourceWidth > maxSize || sourceHeight > maxSize
    }

    fun scaleBitmap(): Bitmap {
        if (bitmap == null) {
            decodeScaled()
        }

        // createScaledBitmap can return the same instance when the size already matches, so
        // recycling is skipped in that case.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap!!, targetWidth, targetHeight, true)

        if (scaledBitmap !== bitmap)
            bitmap!!.recycle()
        bitmap = scaledBitmap

        return scaledBitmap
    }

    companion object {

        fun scaleUriLazily(srcUri: Uri, maxSize: Int): Single<Uri> {
            // Nothing is read or written until subscription, and the work runs on whichever
            // scheduler subscribes.
            return Single.defer { scaleAndSave(srcUri, maxSize) }
        }

        private fun scaleAndSave(srcUri: Uri, maxSize: Int): Single<Uri> {
            val srcFile = File(srcUri.getPathOrThrow())
            var outUri: Uri = srcUri

            LocalImageDecoder(srcFile, maxSize).use { decoder ->
                if (decoder.needsScaling()) {
                    decoder.decodeScaled()

                    decoder.scaleBitmap()

                    val urlStr = srcUri.toString()
                    val extensionPoint = urlStr.lastIndexOf('.')
                    val noExtensionPart = if (extensionPoint >= 0) urlStr.substring(0, extensionPoint) else urlStr
                    outUri = Uri.parse(noExtensionPart + "_scaled.jpg")

                    val outPath = outUri.getPathOrThrow()
                    decoder.writeJpeg(File(outPath))

                    // The source file is only deleted when it gets scaled
                    srcFile.delete()
                }
            }

            // When no scaling is needed, the source URI is returned as is and the file is left in
            // place.
            return Single.just(outUri)
        }
    }
}
