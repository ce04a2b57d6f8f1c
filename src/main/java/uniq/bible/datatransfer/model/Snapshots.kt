package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

/**
 * Markers, labels and marker-labels share one list, each tagged with its type.
 */
@Serializable
data class Snapshots(
    val history: List<HistoryEntity>,
    val mabel: List<MabelEntity>,
    val pins: List<PinsEntity>,
    val rp_progress: List<RppEntity>,
)
