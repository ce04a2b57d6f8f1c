package uniq.bible.datatransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the name "Marker", so renaming this class leaves that name unchanged.
 */
@Serializable
@SerialName("Marker")
data class ReadingProgressEntity(
    val lastBookId: Int,
    val lastChapter: Int,
    val lastVerse: Int,
    val lastVersionId: String,
) {
    // Empty instance; every field is still required when deserializing
    constructor() : this(0, 0, 0, "")
}
