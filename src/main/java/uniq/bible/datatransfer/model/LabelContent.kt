/*
 * Serializable label payload: title, ordering and an optional backgroundColor.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class LabelContent(
    val title: String,
    val ordering: Int,
    val backgroundColor: String? = null,
) {
    /**
     * Leaves backgroundColor null through its default.
     */
    constructor() : this("", 0)
}
