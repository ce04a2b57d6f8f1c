/*
 * Serializable link pairing one marker identifier with one label identifier.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkerLabelContent(
    val marker_gid: String,
    val label_gid: String,
) {
    constructor() : this("", "")
}
