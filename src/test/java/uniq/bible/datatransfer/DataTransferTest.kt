/*
 * Checks that sync records survive the data-transfer layer unchanged. Fixed History, Marker,
 * Label, Marker_Label, ProgressMark and Rpp values are turned into entities for user "u1" with
 * toEntity and bundled into Snapshots. The bundle is either written to and read back from
 * ReadWriteStorageImpl, or wrapped in Root, encoded to JSON and decoded again. Each result is
 * mapped back with toDb or compared whole, so any field lost or altered on the way fails a test.
 */
package uniq.bible.datatransfer

import java.util.Date
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniq.bible.base.synchronization.toDb
import uniq.bible.base.synchronization.toEntity
import uniq.bible.base.util.History
import uniq.bible.datatransfer.model.Gid
import uniq.bible.datatransfer.model.LabelEntity
import uniq.bible.datatransfer.model.MarkerEntity
import uniq.bible.datatransfer.model.MarkerLabelEntity
import uniq.bible.datatransfer.model.Root
import uniq.bible.datatransfer.model.Rpp
import uniq.bible.datatransfer.model.Snapshots
import uniq.bible.datatransfer.process.ReadWriteStorageImpl
import uniq.bible.model.Label
import uniq.bible.model.Marker
import uniq.bible.model.Marker_Label
import uniq.bible.model.ProgressMark

@RunWith(RobolectricTestRunner::class)
class DataTransferTest {
    private val entry = History.Entry("h1", 0x010203, 1_700_000_000_123, "u1")
    private val marker = Marker("m1", Marker.Kind.highlight, 0x010203, 2, "c", Date(1_600_000_000_000), Date(1_700_000_000_000))
    private val label = Label("l1", "Red", 1, "#ff0000")
    private val markerLabel = Marker_Label("ml1", "m1", "l1")
    /**
     * The second pin has a null third field and Date(0), so both round trips also carry a null and
     * the epoch-zero date.
     */
    private val pins = listOf(ProgressMark(0x020101, 1, "a", Date(1_700_000_000_000)), ProgressMark(0x030101, 2, null, Date(0)))
    private val rpp = Rpp(Gid("r1"), 1_700_000_000_000, listOf(1, 2, 5))

    /**
     * The marker is a parameter so the storage test can write two snapshots that differ only in
     * it; all pins go in as one entity for the whole list, not one per mark.
     */
    private fun snapshots(marker: Marker) = Snapshots(
        listOf(entry.toEntity("u1")),
        listOf(marker.toEntity("u1"), label.toEntity("u1"), markerLabel.toEntity("u1")),
        listOf(pins.toEntity("u1")),
        listOf(rpp.toEntity("u1")),
    )

    @Test
    fun recordsComeBackUnchangedFromStorage() {
        val storage = ReadWriteStorageImpl()
        // A marker with another caption is written first, so the second write must replace it; if
        // both were kept or the first one won, the set below would not match.
        storage.write(snapshots(marker.copy(caption = "replaced")))
        storage.write(snapshots(marker))
        val read = storage.read("u1")
        assertEquals(listOf(entry), read.history.map { it.toDb() })
        // Compared as a set so the order in which storage returns the mixed mabel records does not
        // matter.
        assertEquals(setOf(marker, label, markerLabel), read.mabel.map {
            when (it) {
                is MarkerEntity -> it.toDb()
                is LabelEntity -> it.toDb()
                is MarkerLabelEntity -> it.toDb()
            }
        }.toSet())
        // One pins entity per user is expected, with the fixed gid "g2:pins".
        assertEquals("g2:pins", read.pins.single().gid)
        assertEquals(pins, read.pins.single().content.pins.map { it.toDb() })
        assertEquals(listOf(rpp), read.rp_progress.map { it.toDb() })
    }

    @Test
    fun snapshotsRoundTripAsJson() {
        val root = Root(true, snapshots(marker))
        val json = Json.encodeToString(root)
        // Each record must carry its discriminator in the JSON: "type" for the marker and label
        // records, "kind" for the others.
        listOf("\"type\":\"Marker\"", "\"type\":\"Label\"", "\"type\":\"Marker_Label\"", "\"kind\":\"HistoryEntry\"",
            "\"kind\":\"Pins\"", "\"kind\":\"RpProgress\"").forEach { assertTrue(it, json.contains(it)) }
        assertEquals(root, Json.decodeFromString<Root>(json))
    }
}
