/*
 * Listener for three events of an ad: ready to show, failed to load, closed.
 */
package com.d.jigsaw.ads

interface InterCallback {
    fun onInterClosed()
    fun onInterReadyToShow()
    fun onInterFailedToLoad()
}
