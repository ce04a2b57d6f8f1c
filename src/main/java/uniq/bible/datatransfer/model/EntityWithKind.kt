/*
 * Narrows Entity to serializable records that also carry a kind string.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
sealed class EntityWithKind : Entity() {
    abstract val kind: String
}
