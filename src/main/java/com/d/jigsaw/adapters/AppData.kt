/*
 * Holds one entry's icon, title and subtitle resource ids and its action; bundleId defaults to
 * zero.
 */
package com.d.jigsaw.adapters

internal data class AppData(
        val iconResId: Int,
        val titleResId: Int,
        val subtitleResId: Int,
        val action: AppAction,
        var bundleId: Int = 0)
