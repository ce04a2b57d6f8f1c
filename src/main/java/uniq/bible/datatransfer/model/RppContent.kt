package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

/**
 * done is a List, so decoding keeps its order and any duplicate values.
 */
@Serializable
data class RppContent(
    val startTime: Long,
    val done: List<Int>,
) {
    // Empty instance; every field is still required when deserializing
    constructor() : this(0L, emptyList())
}
