/*
 * Serializable list of pins; the no-argument constructor gives an empty list.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class PinsContent(
    val pins: List<Pin>,
) {
    constructor() : this(emptyList())
}
