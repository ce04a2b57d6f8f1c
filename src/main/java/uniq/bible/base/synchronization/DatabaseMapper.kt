/*
 * Converts between local models and the transfer entities used for synchronization, in matching
 * pairs. Each toEntity builds an entity for upload, stamped with the caller's creator id, and each
 * toDb rebuilds a local model from a received entity. Markers, labels and marker-label links
 * become MabelEntity subtypes, each keyed by its own gid. All progress marks are collapsed into
 * one pins entity under a fixed gid. Any field that a toEntity leaves out cannot come back in the
 * matching toDb, so a field added to a model needs both directions updated.
 */
package uniq.bible.base.synchronization

import uniq.bible.base.util.History.Entry
import uniq.bible.base.util.Sqlitil
import uniq.bible.datatransfer.model.Gid
import uniq.bible.datatransfer.model.HistoryContent
import uniq.bible.datatransfer.model.HistoryEntity
import uniq.bible.datatransfer.model.LabelContent
import uniq.bible.datatransfer.model.LabelEntity
import uniq.bible.datatransfer.model.MabelEntity
import uniq.bible.datatransfer.model.MarkerContent
import uniq.bible.datatransfer.model.MarkerEntity
import uniq.bible.datatransfer.model.MarkerLabelContent
import uniq.bible.datatransfer.model.MarkerLabelEntity
import uniq.bible.datatransfer.model.Pin
import uniq.bible.datatransfer.model.PinsContent
import uniq.bible.datatransfer.model.PinsEntity
import uniq.bible.datatransfer.model.Rpp
import uniq.bible.datatransfer.model.RppContent
import uniq.bible.datatransfer.model.RppEntity
import uniq.bible.model.Label
import uniq.bible.model.Marker
import uniq.bible.model.Marker_Label
import uniq.bible.model.ProgressMark

// History //

fun Entry.toEntity(creatorId: String) = HistoryEntity(
    gid, "HistoryEntry", creatorId,
    HistoryContent(ari, timestamp)
)

/**
 * The creator id is taken from the entity, so the restored entry keeps the creator recorded there,
 * not the current user.
 */
fun HistoryEntity.toDb() = Entry(
    gid, content.ari, content.timestamp, creator_id
)

// Marker //

fun Marker.toEntity(creatorId: String): MabelEntity {
    // Kind is stored as its code and the times go through Sqlitil.toInt. toDb reverses these with
    // Marker.Kind.fromCode and Sqlitil.toDate, so the two pairs must stay inverse for the values
    // to survive a round trip.
    return MarkerEntity(
        gid, creatorId, MarkerContent(
            kind.code,
            ari,
            verseCount,
            Sqlitil.toInt(createTime),
            Sqlitil.toInt(modifyTime),
            caption,
        )
    )
}

fun MarkerEntity.toDb(): Marker {
    // Starts from an empty marker and overwrites only the synced fields, so anything MarkerContent
    // does not carry keeps the empty marker's value.
    val newMarker = Marker.createEmptyMarker()
    newMarker.gid = gid
    newMarker.ari = content.ari
    newMarker.kind = Marker.Kind.fromCode(content.kind)
    newMarker.caption = content.caption
    newMarker.verseCount = content.verseCount
    newMarker.createTime = Sqlitil.toDate(content.createTime)
    newMarker.modifyTime = Sqlitil.toDate(content.modifyTime)
    return newMarker
}

// Label //

fun Label.toEntity(creatorId: String): MabelEntity {
    return LabelEntity(
        gid, creatorId, LabelContent(
            title,
            ordering,
            backgroundColor
        )
    )
}

fun LabelEntity.toDb(): Label {
    // As with markers, fields outside LabelContent keep the empty label's values.
    val newLabel = Label.createEmptyLabel()
    newLabel.gid = gid
    newLabel.title = content.title
    newLabel.ordering = content.ordering
    newLabel.backgroundColor = content.backgroundColor
    return newLabel
}

// Marker_Label //

fun Marker_Label.toEntity(creatorId: String): MabelEntity {
    return MarkerLabelEntity(
        gid, creatorId, MarkerLabelContent(
            marker_gid,
            label_gid
        )
    )
}

fun MarkerLabelEntity.toDb(): Marker_Label {
    val newMarkerLabel = Marker_Label.createEmptyMarker_Label()
    newMarkerLabel.gid = gid
    newMarkerLabel.marker_gid = content.marker_gid
    newMarkerLabel.label_gid = content.label_gid
    return newMarkerLabel
}

// Pins //

fun List<ProgressMark>.toEntity(creatorId: String): PinsEntity {
    // The whole list becomes a single entity, so a change to any one pin sends every pin. An empty
    // list yields an entity with no pins.
    return PinsEntity(
        "g2:pins", "Pins", creatorId, PinsContent(
            map { it.toEntity() }
        ))
}

/**
 * Each mark keeps only its ari, modify time, preset id and caption. Pin.toDb restores exactly
 * these four.
 */
fun ProgressMark.toEntity() = Pin(ari, Sqlitil.toInt(modifyTime), preset_id, caption)

fun Pin.toDb(): ProgressMark {
    val newMark = ProgressMark()
    newMark.ari = ari
    newMark.modifyTime = Sqlitil.toDate(modifyTime)
    newMark.preset_id = preset_id
    newMark.caption = caption
    return newMark
}

// Rpp_Progress //

fun Rpp.toEntity(creatorId: String): RppEntity {
    // The Gid wrapper is unwrapped to its value here, and RppEntity.toDb wraps it again.
    return RppEntity(
        gid.value, "RpProgress", creatorId, RppContent(
            startTime,
            done
        )
    )
}

fun RppEntity.toDb(): Rpp {
    return Rpp(
        Gid(gid), content.startTime,
        content.done
    )
}
