/*
 * Syncs the signed-in user's local records with the realtime database. sync downloads the remote
 * JSON, merges it with the local snapshots, writes the merge to local storage and then uploads it
 * together with any pending FCM id. Each step runs only if the one before it succeeded, and only a
 * full success stores the last sync time in the sync preferences. The merge is a union keyed by
 * gid, or by preset_id for pins, and modify time settles conflicts.
 */
package uniq.bible.base.synchronization

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uniq.bible.base.sync.Sync
import uniq.bible.datatransfer.model.MarkerEntity
import uniq.bible.datatransfer.model.Pin
import uniq.bible.datatransfer.model.PinsContent
import uniq.bible.datatransfer.model.Root
import uniq.bible.datatransfer.model.Snapshots
import uniq.bible.datatransfer.process.ReadWriteStorage

/**
 * Each user's data is kept at users/<uid> in the realtime database: the data-transfer JSON of
 * Root under "data" and the FCM registration id under "fcm_registration_id".
 */
class RealtimeDatabaseSyncDataSource(private val storage: ReadWriteStorage) : SyncDataSource {

    private val auth = Firebase.auth
    private val users = FirebaseDatabase.getInstance().getReference("users")

    override fun sync(onComplete: () -> Unit) {
        // With no signed-in user, onComplete runs at once on the calling thread and nothing is
        // read or written.
        val user = auth.currentUser ?: return onComplete()
        val account = users.child(user.uid)
        val data = account.child("data")
        // Tasks.await blocks and throws on the main thread, so all network and storage work runs
        // on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            var remote: Snapshots? = null
            lateinit var merged: Snapshots
            // The Boolean results of runSafe are joined with &&. A failed download therefore skips
            // the merge and the upload and leaves local data as it was.
            val synced = runSafe {
                // A missing data node gives null, which merge treats as having nothing remote. A
                // value that is not Root JSON fails this step.
                remote = (Tasks.await(data.get()).value as String?)?.let { Json.decodeFromString<Root>(it).snapshots }
            } && runSafe {
                // Local storage is written before the upload, so the merged records stay on the
                // device even if the upload fails.
                merged = merge(storage.read(user.uid), remote)
                storage.write(merged)
            } && runSafe {
                Tasks.await(data.setValue(Json.encodeToString(Root(true, merged))))
                // The stored id is uploaded after the data, only when one exists, and it is not
                // removed from preferences afterwards.
                Sync.getFcmRegistrationId()?.let {
                    Tasks.await(account.child("fcm_registration_id").setValue(it))
                }
            }
            // onComplete runs whether or not the sync succeeded, on the IO thread.
            if (synced) Sync.preferences.edit().putLong(LAST_SYNC, System.currentTimeMillis()).apply()
            onComplete()
        }
    }

    /**
     * The default of 0, meaning no sync has succeeded yet, maps to null.
     */
    override fun getLastSync() = Sync.preferences.getLong(LAST_SYNC, 0).takeIf { it > 0 }?.let { Date(it) }

    override fun logout() {
        auth.signOut()
    }

    override fun deleteAccount(onComplete: () -> Unit) {
        val user = auth.currentUser ?: return onComplete()
        // The user's data node is removed first and then the account is deleted. continueWithTask
        // ignores the first outcome, and onComplete runs on success or failure.
        users.child(user.uid).removeValue()
            .continueWithTask { user.delete() }
            .addOnCompleteListener { onComplete() }
    }

    /**
     * What one side lacks comes from the other; where both hold a record, the newer modify time
     * wins for markers and pins, else the local record.
     */
    private fun merge(local: Snapshots, remote: Snapshots?): Snapshots {
        remote ?: return local
        // History and reading-plan progress have no modify time, so when both sides hold a record
        // the local one is kept. Labels and marker-labels compare as 0 and also keep the local
        // record. Each local pins entity is merged with the pins of all remote entities flattened,
        // keyed by preset_id.
        return Snapshots(
            merge(local.history, remote.history, { it.gid }),
            merge(local.mabel, remote.mabel, { it.gid }) { (it as? MarkerEntity)?.content?.modifyTime },
            local.pins.map { pins ->
                pins.copy(content = PinsContent(merge(pins.content.pins, remote.pins.flatMap { it.content.pins },
                    Pin::preset_id, Pin::modifyTime)))
            },
            merge(local.rp_progress, remote.rp_progress, { it.gid }),
        )
    }

    private fun <T> merge(local: List<T>, remote: List<T>, key: (T) -> Any, modifyTime: (T) -> Int? = { null }): List<T> {
        // Remote records fill the map in their order, and a later duplicate key wins. A local
        // record with a new key is appended, while one with an existing key replaces that entry in
        // place.
        val merged = remote.associateByTo(LinkedHashMap(), key)
        local.forEach {
            val other = merged[key(it)]
            // A missing time counts as 0 and ties go to local. Remote 2000 against local 1000
            // keeps the remote record, and 1000 against 1000 keeps the local one.
            if (other == null || (modifyTime(other) ?: 0) <= (modifyTime(it) ?: 0)) merged[key(it)] = it
        }
        return merged.values.toList()
    }

    companion object {
        private const val LAST_SYNC = "last_sync"
        private var instance: RealtimeDatabaseSyncDataSource? = null

        /**
         * Later calls return the first instance and ignore their storage argument. Synchronizing
         * on the companion keeps two threads from building two instances.
         */
        fun getInstance(storage: ReadWriteStorage) =
            synchronized(this) {
                instance ?: RealtimeDatabaseSyncDataSource(storage).also { instance = it }
            }
    }
}
