/*
 * Keeps local records in an SQLite database at version 1, named sync.db by default, with one table
 * per record type. read loads every row into model objects and turns them into entities tagged
 * with the given creator id. write converts entities back and upserts them row by row inside one
 * transaction, and it never deletes rows, so records missing from a snapshot stay. Columns are
 * read by position, so the column order in onCreate must match the getters in read.
 */
package uniq.bible.datatransfer.process

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.content.contentValuesOf
import uniq.bible.base.synchronization.toDb
import uniq.bible.base.synchronization.toEntity
import uniq.bible.base.util.History
import uniq.bible.base.util.Sqlitil
import uniq.bible.datatransfer.model.Gid
import uniq.bible.datatransfer.model.LabelEntity
import uniq.bible.datatransfer.model.MarkerEntity
import uniq.bible.datatransfer.model.MarkerLabelEntity
import uniq.bible.datatransfer.model.Rpp
import uniq.bible.datatransfer.model.Snapshots
import uniq.bible.model.Label
import uniq.bible.model.Marker
import uniq.bible.model.Marker_Label
import uniq.bible.model.ProgressMark

/**
 * The local records in one SQLite database of the app, a table per record type.
 */
class ReadWriteStorageImpl(name: String = "sync.db") :
    SQLiteOpenHelper(uniq.afw.App.context, name, null, 1), ReadWriteStorage {

    /**
     * Runs only when the database file is first created, so editing these statements does not
     * change an existing file. onUpgrade is empty.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE History (gid TEXT PRIMARY KEY, ari INTEGER, timestamp INTEGER, creator_id TEXT)")
        db.execSQL("CREATE TABLE Marker (gid TEXT PRIMARY KEY, kind INTEGER, ari INTEGER, verseCount INTEGER, caption TEXT, createTime INTEGER, modifyTime INTEGER)")
        db.execSQL("CREATE TABLE Label (gid TEXT PRIMARY KEY, title TEXT, ordering INTEGER, backgroundColor TEXT)")
        db.execSQL("CREATE TABLE Marker_Label (gid TEXT PRIMARY KEY, marker_gid TEXT, label_gid TEXT)")
        // Progress marks are keyed by preset_id rather than gid, so writing a mark replaces the
        // stored mark with the same preset.
        db.execSQL("CREATE TABLE ProgressMark (preset_id INTEGER PRIMARY KEY, ari INTEGER, caption TEXT, modifyTime INTEGER)")
        // done holds day numbers as comma-separated text, for example 1,3,4.
        db.execSQL("CREATE TABLE Rpp (gid TEXT PRIMARY KEY, startTime INTEGER, done TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * The four lists follow the Snapshots order: history, the combined marker, label and
     * marker-label list, pins, and reading-plan progress.
     */
    override fun read(creatorId: String) = Snapshots(
        query("History") { History.Entry(getString(0), getInt(1), getLong(2), getString(3)) }
            .map { it.toEntity(creatorId) },
        query("Marker") {
            // fromCode throws if the stored kind is not 1, 2 or 3. Both times are stored as
            // seconds.
            Marker(getString(0), Marker.Kind.fromCode(getInt(1)), getInt(2), getInt(3), getString(4),
                Sqlitil.toDate(getInt(5)), Sqlitil.toDate(getInt(6)))
        }.map { it.toEntity(creatorId) } +
            query("Label") { Label(getString(0), getString(1), getInt(2), getString(3)) }
                .map { it.toEntity(creatorId) } +
            query("Marker_Label") { Marker_Label(getString(0), getString(1), getString(2)) }
                .map { it.toEntity(creatorId) },
        listOf(query("ProgressMark") {
            // The columns run preset_id, ari, caption, modifyTime, but the constructor takes ari
            // first, so column 1 comes before column 0. All marks go into one pins entity, so pins
            // always has exactly one element, even when the table is empty.
            ProgressMark(getInt(1), getInt(0), getString(2), Sqlitil.toDate(getInt(3)))
        }.toEntity(creatorId)),
        query("Rpp") {
            // Splitting an empty string gives one empty piece, which the filter drops, so an empty
            // done list reads back empty. Text 1,3 becomes [1, 3].
            Rpp(Gid(getString(0)), getLong(1), getString(2).split(',').filter { it.isNotEmpty() }.map { it.toInt() })
        }.map { it.toEntity(creatorId) },
    )

    /**
     * All replaces commit together. If any of them throws, endTransaction runs without
     * setTransactionSuccessful and rolls the whole write back.
     */
    override fun write(snapshots: Snapshots) = with(writableDatabase) {
        beginTransaction()
        try {
            snapshots.history.map { it.toDb() }.forEach {
                replace("History", "gid" to it.gid, "ari" to it.ari, "timestamp" to it.timestamp, "creator_id" to it.creator_id)
            }
            snapshots.mabel.forEach { entity ->
                when (entity) {
                    is MarkerEntity -> entity.toDb().let {
                        replace("Marker", "gid" to it.gid, "kind" to it.kind.code, "ari" to it.ari,
                            "verseCount" to it.verseCount, "caption" to it.caption,
                            "createTime" to Sqlitil.toInt(it.createTime), "modifyTime" to Sqlitil.toInt(it.modifyTime))
                    }
                    is LabelEntity -> entity.toDb().let {
                        replace("Label", "gid" to it.gid, "title" to it.title, "ordering" to it.ordering,
                            "backgroundColor" to it.backgroundColor)
                    }
                    is MarkerLabelEntity -> entity.toDb().let {
                        replace("Marker_Label", "gid" to it.gid, "marker_gid" to it.marker_gid, "label_gid" to it.label_gid)
                    }
                }
            }
            // Pins from every pins entity go into the one ProgressMark table, so a later pin with
            // the same preset_id overwrites an earlier one.
            snapshots.pins.flatMap { it.content.pins }.map { it.toDb() }.forEach {
                replace("ProgressMark", "preset_id" to it.preset_id, "ari" to it.ari, "caption" to it.caption,
                    "modifyTime" to Sqlitil.toInt(it.modifyTime))
            }
            snapshots.rp_progress.map { it.toDb() }.forEach {
                // Joins done with commas, the inverse of the split in read.
                replace("Rpp", "gid" to it.gid.value, "startTime" to it.startTime, "done" to it.done.joinToString(","))
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * Selects every column of every row in creation order, which the row lambdas index by
     * position. The sequence ends when moveToNext reports no more rows, and use closes the cursor
     * even if a row lambda throws.
     */
    private fun <T> query(table: String, row: Cursor.() -> T): List<T> =
        readableDatabase.query(table, null, null, null, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.row() else null }.toList()
        }

    private fun SQLiteDatabase.replace(table: String, vararg values: Pair<String, Any?>) {
        // CONFLICT_REPLACE deletes any row with the same primary key and inserts this one, which
        // gives an upsert.
        insertWithOnConflict(table, null, contentValuesOf(*values), SQLiteDatabase.CONFLICT_REPLACE)
    }
}
