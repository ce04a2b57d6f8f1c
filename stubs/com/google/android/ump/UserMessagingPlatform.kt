/*
 * Stand-in for the User Messaging Platform, the consent SDK of an ad service, which no registry
 * here serves. Plain: a consent form is available and consent is required until the form has been
 * shown and dismissed; then it is obtained. Answers come later on the main thread, as the SDK's do.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadConsentForm(context: Context, onLoaded: (ConsentForm) -> Unit, onFailure: (FormError) -> Unit) {
        post { onLoaded(ConsentForm(consentInformation)) }
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

class ConsentInformation internal constructor() {
    var consentStatus = ConsentStatus.REQUIRED
        internal set

    val isConsentFormAvailable get() = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onUpdated: () -> Unit,
        onFailure: (FormError) -> Unit,
    ) {
        // The parameters are ignored and onFailure is never called here, while the real SDK asks
        // its server and can fail.
        UserMessagingPlatform.post(onUpdated)
    }

    enum class ConsentStatus { REQUIRED, OBTAINED }
}

class ConsentForm internal constructor(private val consentInformation: ConsentInformation) {
    /**
     * The form is taken as answered: consent is obtained, then the form is dismissed.
     */
    fun show(activity: Activity, onDismissed: (FormError?) -> Unit) {
        consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        UserMessagingPlatform.post { onDismissed(null) }
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        /**
         * The flag is ignored here, while the real SDK sends it with the consent request.
         */
        fun setTagForUnderAgeOfConsent(underAgeOfConsent: Boolean) = this

        fun build() = ConsentRequestParameters()
    }
}

class FormError internal constructor(val message: String)
