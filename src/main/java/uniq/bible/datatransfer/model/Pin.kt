/*
 * Serializable pin record; caption defaults to null when absent from input.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
data class Pin(
    val ari: Int,
    val modifyTime: Int,
    val preset_id: Int,
    val caption: String? = null,
) {
    constructor() : this(0, 0, 0)
}
