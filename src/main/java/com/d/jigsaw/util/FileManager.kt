/*
 * Copies images from the app's assets either into the shared Pictures/Puzzles gallery folder or
 * into a private cache folder that a FileProvider can share. Both copy paths open an asset stream,
 * pick a destination stream, hand both to copyFile and then close them. On Android Q and later the
 * gallery copy goes through a MediaStore insert with RELATIVE_PATH. On older versions it writes a
 * File directly and then asks the media scanner to index it. A missing destination or a failed
 * copy is reported as an empty string or null rather than thrown.
 */
package com.d.jigsaw.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null when storage is not mounted or the Puzzles folder cannot be made; the returned File
 * is only named, not created on disk.
 */
fun getExternalPictureFile(context: Context, fileNameWithExtension: String): File? {
    if (!isExternalStorageWritable()) {
        return null
    }

    val storageDir =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Puzzles")
    if (!storageDir.exists() && !storageDir.mkdirs()) {
        return null
    }

    return File(storageDir, fileNameWithExtension)
}

fun getCachePictureFile(context: Context): File? {
    val cachePictureDir = File(context.cacheDir, "share_images")
    if (!cachePictureDir.exists() && !cachePictureDir.mkdirs()) {
        return null
    }

    // A null suffix makes createTempFile use .tmp, so every call yields a new, uniquely named file
    // starting with share.
    return File.createTempFile("share", null, cachePictureDir)
}

fun getCacheFileUri(context: Context, cacheFile: File): Uri {
    // The authority must match a FileProvider declared under this name, or getUriForFile throws
    // IllegalArgumentException.
    val fullAuthority = context.packageName + ".cacheProvider"

    return FileProvider.getUriForFile(context, fullAuthority, cacheFile)
}

/* Checks if external storage is available for read and write */
fun isExternalStorageWritable(): Boolean {
    return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}

fun deleteFile(filePath: String) {
    try {
        // delete reports a missing file by returning false, not by throwing, and that result is
        // ignored.
        File(filePath).delete()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Returns the gallery-relative path Puzzles/<fileName> on success, and an empty string when no
 * output stream could be opened or the copy throws IOException.
 */
suspend fun copyFromAssetToGalleryAsync(context: Context, asset: AssetPreview) = withContext(Dispatchers.IO) {
    val input = context.assets.open(asset.filePath)

    var output: OutputStream? = null
    var galleryFile: File? = null

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver = context.contentResolver

        val values = ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, asset.fileName)
            put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/Puzzles")
        }

        // If insert returns null, output stays null and the early return below yields an empty
        // string.
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
            output = resolver.openOutputStream(uri)
        }
    } else try {
        val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
                File.separator + "Puzzles"
        val fileDir = File(imagesDir)
        if (!fileDir.exists()) {
            // The result of mkdir is ignored; if it fails, createNewFile below throws, and output
            // stays null.
            fileDir.mkdir()
        }
        galleryFile = File(imagesDir, asset.fileName)
        // createNewFile returns false for an existing file, but FileOutputStream then truncates
        // and overwrites it.
        galleryFile.createNewFile()
        output = FileOutputStream(galleryFile)
    } catch (e: IOException) {
    }

    // The asset stream is closed here because this early return never reaches the finally block
    // below.
    if (output == null) return@withContext "".also { input.close() }

    try {
        copyFile(input, output!!)

        // Only the pre-Q direct file write needs a scan, because rows inserted through MediaStore
        // on Q and later are already indexed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && galleryFile != null) {
            scanFile(context, galleryFile.absolutePath)
        }
        "Puzzles/${asset.fileName}"
    } catch (e: IOException) {
        ""
    } finally {
        try {
            input.close()
        } catch (e: IOException) {
        }
        try {
            output?.close()
        } catch (e: IOException) {
        }
    }
}

fun copyFromAssetToCache(context: Context, asset: AssetPreview): File? {
    var input: InputStream? = null
    var output: OutputStream? = null
    val assetInput = context.assets
    // Returns null if the cache folder or temp file cannot be made, or if opening the asset or
    // copying throws IOException.
    val cacheFile = getCachePictureFile(context) ?: return null

    try {
        input = assetInput.open(asset.filePath)
        output = FileOutputStream(cacheFile)
        copyFile(input, output)
    } catch (e: IOException) {
        return null
    } finally {
        try {
            input?.close()
        } catch (e: IOException) {
        }
        try {
            output?.close()
        } catch (e: IOException) {
        }
    }
    return cacheFile
}

@Throws(IOException::class)
private fun copyFile(inputStream: InputStream, out: OutputStream) {
    // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte asset takes
    // writes of 1024, 1024 and 452 bytes.
    val buffer = ByteArray(1024)
    var read = inputStream.read(buffer)
    while (read != -1) {
        out.write(buffer, 0, read)
        read = inputStream.read(buffer)
    }
}

fun scanFile(context: Context, path: String) {
    // The completion callback is empty, so the caller is never told when indexing finishes.
    MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, _ ->
    }
}
