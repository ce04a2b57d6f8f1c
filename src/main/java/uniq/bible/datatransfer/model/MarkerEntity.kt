/*
 * Serializable marker record that pairs gid and creator id with MarkerContent and is tagged
 * "Marker" as its polymorphic discriminator.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Marker")
data class MarkerEntity(
    override val gid: String,
    override val creator_id: String,
    val content: MarkerContent
) : MabelEntity() {
    constructor() : this("", "", MarkerContent())
}
