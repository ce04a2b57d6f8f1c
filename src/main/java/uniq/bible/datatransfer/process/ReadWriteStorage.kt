/*
 * Interface through which the sync data source reads local records before merging and writes the
 * merged result back.
 */
package uniq.bible.datatransfer.process

import uniq.bible.datatransfer.model.Snapshots

/**
 * The local records, read as entities of one creator and written back in place of the records
 * with the same gid (pins: the same preset_id).
 */
interface ReadWriteStorage {
    fun read(creatorId: String): Snapshots

    fun write(snapshots: Snapshots)
}
