/*
 * Serializable MabelEntity subclass with serial name Marker_Label, carrying its own gid and
 * creator_id plus one marker-label link; the no-argument constructor fills empty values.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Marker_Label")
data class MarkerLabelEntity(
    override val gid: String,
    override val creator_id: String,
    val content: MarkerLabelContent,
) : MabelEntity() {
    constructor() : this("", "", MarkerLabelContent())
}
