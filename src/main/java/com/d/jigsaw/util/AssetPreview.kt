/*
 * Loads a bitmap from an asset file, either at full size or downsampled toward a requested square
 * size, always on the IO dispatcher. The sized load decodes twice: a bounds-only pass fills
 * outWidth and outHeight, calculateInSampleSize turns them into a power-of-two factor, and a
 * second pass decodes the pixels with that factor.
 */
package com.d.jigsaw.util

import android.content.res.AssetManager
import android.graphics.BitmapFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssetPreview(private val assetManager: AssetManager, folder: String, val fileName: String) {
    var filePath = "$folder/$fileName"
        private set

    suspend fun getImageBitmap(size: Int) = withContext(Dispatchers.IO) {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills the size
        // fields, so a fresh stream is opened for the real decode.
        assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }
        options.inSampleSize = calculateInSampleSize(options, size, size)
        options.inJustDecodeBounds = false
        assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }
    }

    suspend fun getImageBitmap() = withContext(Dispatchers.IO) {
        assetManager.open(filePath).use { BitmapFactory.decodeStream(it) }
    }

    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // An image within the request on both sides keeps factor 1; for example, 400x300 with size
        // 500 is decoded as is.
        if (height > reqHeight || width > reqWidth) {
            // Doubles while both halved sides stay at or above the request. Example: 4000x3000
            // with size 500 gives 4, so 1000x750 is decoded.
            while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    override fun toString(): String {
        return "[$fileName](filePath=$filePath);"
    }
}
