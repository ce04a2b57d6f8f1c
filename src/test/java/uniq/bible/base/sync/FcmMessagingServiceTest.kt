/*
 * Tests the push path. A received message must enqueue a work intent for FcmIntentService carrying
 * the message data, and running that work must upload the signed-in user's local history. A new
 * token must be stored and then uploaded by the next sync. The shadow scheduler records each
 * enqueued intent in a shared list so the test can inspect it and run it.
 */
package uniq.bible.base.sync

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import uniq.bible.base.remote
import uniq.bible.base.signIn
import uniq.bible.base.syncAndWait
import uniq.bible.base.synchronization.RealtimeDatabaseSyncDataSource
import uniq.bible.base.synchronization.toEntity
import uniq.bible.base.util.History
import uniq.bible.datatransfer.model.Snapshots
import uniq.bible.datatransfer.process.ReadWriteStorageImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FcmMessagingServiceTest.WorkKeepingJobScheduler::class])
class FcmMessagingServiceTest {
    /** Robolectric's JobScheduler drops the work that it is given; this one keeps it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        public override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            enqueued += work.intent
            return super.enqueue(job, work)
        }
    }

    companion object {
        /**
         * Static so that the shadow instance Robolectric creates can reach it.
         */
        val enqueued = mutableListOf<Intent>()
    }

    private fun service() = Robolectric.buildService(FcmMessagingService::class.java).create().get()

    @Test
    fun messageIsWorkThatSyncsTheSignedInUser() {
        signIn("u1")
        // Writes one local history entry, h1, into the default sync.db so the sync has something
        // to upload.
        ReadWriteStorageImpl().write(Snapshots(listOf(History.Entry("h1", 1, 1, "u1").toEntity("u1")), emptyList(), emptyList(), emptyList()))
        // The op=sync data must be copied into the enqueued intent as an extra.
        service().onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("op", "sync").build())

        val work = enqueued.single()
        assertEquals(FcmIntentService::class.java.name, work.component?.className)
        assertEquals("sync", work.getStringExtra("op"))
        // onHandleWork is protected, so it is invoked by reflection. It returns only after the
        // sync completes, because it waits on its latch.
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(Robolectric.buildService(FcmIntentService::class.java).create().get(), work)
        // The uploaded JSON must contain the entry's gid in quotes.
        assertTrue((remote("users/u1/data") as String).contains("\"h1\""))
    }

    @Test
    fun newTokenGoesWithTheNextSync() {
        signIn("u1")
        // Only the token's arrival in the database through the next sync is checked, not how the
        // service stores it.
        service().onNewToken("token-1")
        // A directly built instance reads the same sync preferences, so it sees the stored id and
        // uploads it.
        RealtimeDatabaseSyncDataSource(ReadWriteStorageImpl()).syncAndWait()
        assertEquals("token-1", remote("users/u1/fcm_registration_id"))
    }
}
