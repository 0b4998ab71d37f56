/*
 * Checks and requests the write-external-storage permission, using two request codes that come
 * back with the result. requestStoragePermission first shows an explanation dialog when the system
 * says a rationale is due, and that dialog's OK button then makes the same request. Results
 * delivered to the activity are judged by isStoragePermissionsGranted or isPermissionsGranted. A
 * positive check also clears the stored denied-forever flag for that permission in the app
 * preferences.
 */
package com.d.jigsaw.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp

const val VIEWER_STORAGE_REQUEST_CODE = 1
const val CROP_STORAGE_REQUEST_CODE = 2
private val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)


fun hasStoragePermissions(context: Context): Boolean {
    return hasPermissions(context, PERMISSIONS_STORAGE)
}

fun requestStoragePermission(activity: Activity, requestCode: Int) {
    // With any, a single permission needing a rationale is enough to show the dialog instead of
    // requesting directly.
    val shouldShowRational = PERMISSIONS_STORAGE.any {
        ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
    }
    if (shouldShowRational) {
        activity.showStoragePermissionRational(requestCode)
    } else {
        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, requestCode)
    }
}

/**
 * Only the two storage codes are accepted, and exactly one result is expected because
 * PERMISSIONS_STORAGE holds one permission. An empty grantResults array, which Android delivers
 * when a request is interrupted, gives false.
 */
fun isStoragePermissionsGranted(requestCode: Int, grantResults: IntArray): Boolean {
    return when (requestCode) {
        VIEWER_STORAGE_REQUEST_CODE,
        CROP_STORAGE_REQUEST_CODE -> grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
        else -> false
    }
}

private fun hasPermissions(context: Context, permissionList: Array<String>): Boolean {
    return permissionList.all { hasPermission(context, it) }
}

private fun hasPermission(context: Context, permission: String): Boolean {
    // When the permission is granted, its denied-forever preference is reset to false; a denied
    // check leaves that preference as it is.
    return (ContextCompat.checkSelfPermission(
        context,
        permission
    ) == PackageManager.PERMISSION_GRANTED)
        .also { if (it) JigsawApp.prefs.setIsPermissionDeniedForever(permission, false) }
}

fun isPermissionsGranted(permissionsToGrant: Array<String>, grantResults: IntArray): Boolean {
    // A length mismatch counts as not granted; with equal lengths, each result is matched to its
    // permission by index.
    if (permissionsToGrant.size != grantResults.size) return false
    return permissionsToGrant.indices.all { grantResults[it] == PackageManager.PERMISSION_GRANTED }
}

private fun Activity.showStoragePermissionRational(requestCode: Int) {
    AlertDialog.Builder(this)
        .setMessage(this.getString(R.string.storage_permissions_explanation))
        .setTitle(R.string.storage_permissions_title)
        .setPositiveButton(R.string.ok) { dialog, _ ->
            clickSound()
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, requestCode)
            dialog.dismiss()
        }
        .setNegativeButton(R.string.cancel) { dialog, _ ->
            clickSound()
            dialog.dismiss()
        }
        .create()
        .show()
}
