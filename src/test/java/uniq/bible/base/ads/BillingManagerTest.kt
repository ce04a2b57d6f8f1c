/*
 * Checks BillingManager when no store answers under Robolectric. A purchase request and a consume
 * request each call only their cancel callback, and each calls it exactly once.
 */
package uniq.bible.base.ads

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with its own activity and an
     * empty answers list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val answers = mutableListOf<String>()

    @Test
    fun purchaseWithNoStoreIsUnpaid() = runBlocking {
        // Only cancel may be recorded. A call to the purchases callback would add a second answer.
        BillingManager.processPurchases(activity, "remove_ads", { answers += "purchases" }, { answers += "cancel" })
        assertEquals(listOf("cancel"), answers)
    }

    @Test
    fun consumeWithNoStoreIsCancelled() = runBlocking {
        BillingManager.consumePurchases(activity, emptyList(), { answers += "complete" }, { answers += "cancel" })
        assertEquals(listOf("cancel"), answers)
    }
}
