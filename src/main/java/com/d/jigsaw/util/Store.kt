package com.d.jigsaw.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.d.jigsaw.R

/**
 * Every store link is built on this base. For example, "details?id=com.d.jigsaw" gives this app's
 * page.
 */
private const val STORE_URL = "https://play.google.com/store/apps/"

/**
 * Opens the store page of the package bundleId.
 */
fun Context.openAppInGp(bundleId: String) = openUrl(STORE_URL + "details?id=" + bundleId)

/**
 * Opens the maker's page in the store.
 */
fun Context.moreApps() = openUrl(STORE_URL + "developer?id=" + getString(R.string.developer_id))

private fun Context.openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
