/*
 * Simulates two devices of one user, each with its own database file, syncing through one remote
 * node. After the phone, the tablet and then the phone sync in turn, both devices and the remote
 * must hold the same union of records, with conflicts settled by modify time. Each device uses its
 * own data source built directly, not through getInstance.
 */
package uniq.bible.base.synchronization

import java.util.Date
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniq.bible.base.remote
import uniq.bible.base.signIn
import uniq.bible.base.syncAndWait
import uniq.bible.base.util.History
import uniq.bible.datatransfer.model.Gid
import uniq.bible.datatransfer.model.MarkerEntity
import uniq.bible.datatransfer.model.Root
import uniq.bible.datatransfer.model.Rpp
import uniq.bible.datatransfer.model.Snapshots
import uniq.bible.datatransfer.process.ReadWriteStorageImpl
import uniq.bible.model.Label
import uniq.bible.model.Marker
import uniq.bible.model.ProgressMark

@RunWith(RobolectricTestRunner::class)
class RealtimeDatabaseSyncDataSourceTest {
    /**
     * Every marker uses gid m1, so both devices hold the same marker with different captions and
     * modify times.
     */
    private fun marker(caption: String, modified: Long) =
        Marker("m1", Marker.Kind.note, 1, 1, caption, Date(0), Date(modified)).toEntity("u1")

    /**
     * Puts each list in a stable order so snapshots from different stores can be compared. Pins
     * are compared as one flat list ordered by preset_id.
     */
    private fun Snapshots.sorted() = listOf(history.sortedBy { it.gid }, mabel.sortedBy { it.gid },
        pins.flatMap { it.content.pins }.sortedBy { it.preset_id }, rp_progress)

    @Test
    fun twoDevicesEndWithTheUnionAndTheNewerMarker() {
        signIn("u1")
        val phone = ReadWriteStorageImpl("phone.db")
        val tablet = ReadWriteStorageImpl("tablet.db")
        // Phone: history h1, marker old modified at 1,000,000 ms, and a pin for preset 1 modified
        // at 5,000,000 ms.
        phone.write(Snapshots(listOf(History.Entry("h1", 1, 1, "u1").toEntity("u1")), listOf(marker("old", 1_000_000)),
            listOf(listOf(ProgressMark(1, 1, "phone", Date(5_000_000))).toEntity("u1")), emptyList()))
        // Tablet: history h2, marker new modified at 2,000,000 ms, label l1, a pin for preset 1 at
        // 4,000,000 ms, a pin for preset 2, and one reading-plan record.
        tablet.write(Snapshots(listOf(History.Entry("h2", 2, 2, "u1").toEntity("u1")),
            listOf(marker("new", 2_000_000), Label("l1", "Red", 1, null).toEntity("u1")),
            listOf(listOf(ProgressMark(2, 1, "tablet", Date(4_000_000)), ProgressMark(3, 2, "b", Date(0))).toEntity("u1")),
            listOf(Rpp(Gid("r1"), 7, listOf(1)).toEntity("u1"))))
        val phoneSync = RealtimeDatabaseSyncDataSource(phone)
        // No sync has happened yet, so the last sync time is null.
        assertNull(phoneSync.getLastSync())

        // The first sync uploads the phone's records. The tablet merges them with its own and
        // uploads the union, and the second phone sync brings the tablet's records down.
        phoneSync.syncAndWait()
        RealtimeDatabaseSyncDataSource(tablet).syncAndWait()
        phoneSync.syncAndWait()

        val merged = phone.read("u1")
        assertEquals(merged.sorted(), tablet.read("u1").sorted())
        assertEquals(merged.sorted(), Json.decodeFromString<Root>(remote("users/u1/data") as String).snapshots.sorted())
        assertEquals(listOf("h1", "h2"), merged.history.map { it.gid }.sorted())
        // Marker m1 resolves to new, since 2,000,000 ms is newer than 1,000,000 ms.
        assertEquals("new", merged.mabel.filterIsInstance<MarkerEntity>().single().content.caption)
        // Preset 1 keeps the phone's pin because 5,000,000 ms is newer than 4,000,000 ms, and
        // preset 2 exists only on the tablet.
        assertEquals(listOf("phone", "b"), merged.pins.single().content.pins.sortedBy { it.preset_id }.map { it.caption })
        assertEquals(1, merged.rp_progress.size)
        assertNotNull(phoneSync.getLastSync())
    }
}
