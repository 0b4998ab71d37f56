// Stand-in for Google's ads consent SDK, which no registry here serves: only the members that the
// app calls, no network. The status is always unknown and the location possibly in the EEA, so the
// form is loaded and shown; only a test's own call to close() closes it with a choice.
package com.google.ads.consent

import android.content.Context
import java.net.URL

enum class ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String?)
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(errorDescription: String?) {}
}

class ConsentInformation private constructor() {
    val consentStatus = ConsentStatus.UNKNOWN
    val isRequestLocationInEeaOrUnknown = true

    /**
     * Calls back at once with UNKNOWN, unlike the real SDK, which fetches the status over the
     * network.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        listener.onConsentInfoUpdated(consentStatus)
    }

    companion object {
        private val instance = ConsentInformation()

        fun getInstance(context: Context) = instance
    }
}

class ConsentForm private constructor(private val listener: ConsentFormListener?) {
    fun load() {
        listener?.onConsentFormLoaded()
    }

    fun show() {
        shown = this
        listener?.onConsentFormOpened()
    }

    /** The user's choice, made by a test's own call. */
    fun close(consentStatus: ConsentStatus) {
        shown = null
        listener?.onConsentFormClosed(consentStatus, false)
    }

    class Builder(context: Context, privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }

        fun withPersonalizedAdsOption() = this

        fun withNonPersonalizedAdsOption() = this

        fun build() = ConsentForm(listener)
    }

    companion object {
        /** The form on screen, if any. */
        var shown: ConsentForm? = null
    }
}
