/*
 * Serializable label record that pairs its gid and creator id with a LabelContent payload and is
 * tagged "Label" when serialized.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Label")
data class LabelEntity(
    override val gid: String,
    override val creator_id: String,
    val content: LabelContent
) : MabelEntity() {
    constructor() : this("", "", LabelContent())
}
