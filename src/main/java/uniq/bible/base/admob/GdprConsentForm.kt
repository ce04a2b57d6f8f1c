/*
 * Gathers the user's privacy consent through Google's User Messaging Platform before dependent
 * work goes on. It reports true once consent is settled or not needed, and false on an error.
 * requestConsentInfoUpdate refreshes the consent information and hands off to loadForm, which
 * shows the form again and again until consent is obtained. The shared isRunning and isSigned
 * flags keep overlapping runs out and skip the whole exchange after a success within the same
 * process.
 */
package uniq.bible.base.admob

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

object GdprConsentForm {

    private lateinit var consentInformation: ConsentInformation
    private var consentForm: ConsentForm? = null
    /**
     * Set by the compareAndSet in requestConsentInfoUpdate and cleared on every path that calls
     * onComplete, so only one consent flow is in flight at a time.
     */
    private var isRunning = AtomicBoolean(false)
    /**
     * Held only in memory: once any path reports true, later calls answer true at once without
     * contacting the platform until the process restarts.
     */
    private var isSigned = false

    fun requestConsentInfoUpdate(
        activity: Activity,
        onComplete: (Boolean) -> Unit
    ) {
        // A call made while another flow is running fails this check and returns without ever
        // invoking its onComplete.
        if (isRunning.compareAndSet(false, true)) {
            if (isSigned) {
                isRunning.set(false)
                onComplete(true)
            } else {
                val params = ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                consentInformation = UserMessagingPlatform.getConsentInformation(activity)
                consentInformation.requestConsentInfoUpdate(
                    activity, params.build(), {
                        // No available form means there is nothing to show the user, and that is
                        // treated as consent settled.
                        if (consentInformation.isConsentFormAvailable) {
                            loadForm(activity, onComplete)
                        } else {
                            isRunning.set(false)
                            isSigned = true
                            onComplete(true)
                        }
                    }
                ) { formError: FormError ->
                    isRunning.set(false)
                    onComplete(false)
                    Log.e("DEBUG", "consentInformation error: $formError")
                }
            }
        }
    }

    private fun loadForm(
        activity: Activity,
        onComplete: (Boolean) -> Unit,
    ) {
        UserMessagingPlatform.loadConsentForm(
            activity,
            { consentForm ->
                this.consentForm = consentForm
                // REQUIRED is the only status that shows the form; any other status, such as
                // OBTAINED or NOT_REQUIRED, finishes with true.
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(activity) {
                        if (
                            consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED
                        ) {
                            isRunning.set(false)
                            isSigned = true
                            onComplete(true)
                        } else {
                            // Dismissing the form without granting consent loads and shows a fresh
                            // form, so onComplete(true) comes only once the status becomes
                            // OBTAINED, and isRunning stays set the whole time.
                            loadForm(activity, onComplete)
                        }
                    }
                } else {
                    isRunning.set(false)
                    isSigned = true
                    onComplete(true)
                }
            }
        ) { formError: FormError ->
            isRunning.set(false)
            onComplete(false)
            Log.e("DEBUG", "consentInformation error: $formError")
        }
    }
}
