/*
 * Checks that the consent request shows the form only once. The first caller gets true after the
 * main looper runs. A second request made while the first is pending gets no callback. A request
 * after consent is obtained answers true at once, without idling.
 */
package uniq.bible.base.admob

import android.app.Activity
import android.os.Looper
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GdprConsentFormTest {
    @Test
    fun consentFormIsShownOnceThenConsentHolds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val first = mutableListOf<Boolean>()
        val whileRunning = mutableListOf<Boolean>()
        GdprConsentForm.requestConsentInfoUpdate(activity) { first += it }
        GdprConsentForm.requestConsentInfoUpdate(activity) { whileRunning += it }
        shadowOf(Looper.getMainLooper()).idle()
        // The consent library's stored status must be OBTAINED after the form flow.
        assertEquals(ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(activity).consentStatus)
        assertEquals(listOf(true), first)
        assertEquals(emptyList<Boolean>(), whileRunning)

        val after = mutableListOf<Boolean>()
        GdprConsentForm.requestConsentInfoUpdate(activity) { after += it }
        assertEquals(listOf(true), after)
    }
}
