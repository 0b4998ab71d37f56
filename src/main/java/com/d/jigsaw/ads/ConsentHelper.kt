/*
 * Runs the Google consent SDK for one activity. checkConsent requests the consent status for the
 * publisher id. Only while that status is UNKNOWN and the request location is in the EEA or
 * unknown does it call changeConsent. changeConsent loads the lazily built form, and the loaded
 * callback shows it unless the activity is finishing. When the form closes, the user's
 * personalized or non-personalized choice is written to the shared adsConsentGiven flag, which the
 * ad request builders read.
 */
package com.d.jigsaw.ads

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import java.net.URL

class ConsentHelper(val activity: AppCompatActivity) {

    /**
     * This is set while an update request is pending and cleared on every callback path, so
     * repeated calls made before a reply return at once.
     */
    private var checkInProgress = false

    /**
     * The form is built once per helper and offers both personalized and non-personalized choices.
     */
    private val consentForm: ConsentForm by lazy {
        val url = URL(activity.getString(R.string.privacy_link))
        ConsentForm.Builder(activity, url)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    if (!activity.isFinishing) {
                        // Showing the form can throw BadTokenException when the activity's window
                        // token is no longer valid; that exception is caught here.
                        try {
                            showConsentForm()
                        } catch (e: WindowManager.BadTokenException) {
                        }
                    }
                }

                override fun onConsentFormOpened() {
                }

                override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                    // Any other status, such as UNKNOWN, leaves the stored flag as it was.
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> JigsawApp.prefs.adsConsentGiven = true
                        ConsentStatus.NON_PERSONALIZED -> JigsawApp.prefs.adsConsentGiven = false
                        else -> {}
                    }
                    if (userPrefersAdFree == true) {
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                }
            }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build()
    }

    fun checkConsent() {
        if (checkInProgress) return
        checkInProgress = true
        val consentInformation = ConsentInformation.getInstance(activity)
        consentInformation.requestConsentInfoUpdate(arrayOf(activity.getString(R.string.admob_pub_id)), object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // Any known status means an answer already exists, so no form is loaded.
                if (consentInformation.consentStatus != ConsentStatus.UNKNOWN) {
                    checkInProgress = false
                    return
                }
                if (consentInformation.isRequestLocationInEeaOrUnknown) {
                    changeConsent()
                }
                checkInProgress = false
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                checkInProgress = false
            }
        })
    }

    fun shouldShowConsentSetting(): Boolean {
        val consentInformation = ConsentInformation.getInstance(activity)
        return consentInformation.isRequestLocationInEeaOrUnknown
    }

    /**
     * load runs the listener above; onConsentFormLoaded then shows the form. A RuntimeException
     * thrown by load is caught.
     */
    fun changeConsent() {
        try {
            consentForm.load()
        } catch (e: RuntimeException) {
        }
    }

    internal fun showConsentForm() {
            consentForm.show()
    }

}
