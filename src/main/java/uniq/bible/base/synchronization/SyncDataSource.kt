/*
 * Contract for syncing the signed-in user's data, reporting the last successful sync, signing out
 * and deleting the account.
 */
package uniq.bible.base.synchronization

import java.util.Date

interface SyncDataSource {
    /**
     * onComplete is called when the sync is over, failed or not, and maybe not on the main thread.
     */
    fun sync(onComplete: () -> Unit)

    /**
     * The time of the last successful sync, null before the first.
     */
    fun getLastSync(): Date?

    fun logout()

    fun deleteAccount(onComplete: () -> Unit)
}
