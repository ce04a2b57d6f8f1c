/*
 * Runs a sync as queued background work. The worker thread is blocked until the sync reports
 * completion, because the sync itself finishes on another thread.
 */
package uniq.bible.base.sync

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import java.util.concurrent.CountDownLatch
import uniq.bible.base.synchronization.RealtimeDatabaseSyncDataSource
import uniq.bible.datatransfer.process.ReadWriteStorageImpl

/**
 * A push message syncs the signed-in user; the work lasts until the sync is over.
 */
class FcmIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val done = CountDownLatch(1)
        RealtimeDatabaseSyncDataSource.getInstance(ReadWriteStorageImpl()).sync { done.countDown() }
        // Without this wait onHandleWork would return at once and the work could end mid-sync.
        // When no user is signed in, sync counts down before returning, so this returns
        // immediately.
        done.await()
    }

    companion object {
        /**
         * JobIntentService needs the same job id on every enqueue for this service.
         */
        private const val JOB_ID = 1013

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, FcmIntentService::class.java, JOB_ID, intent)
        }
    }
}
