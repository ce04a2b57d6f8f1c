/*
 * Sealed serializable root for transfer records, each carrying a gid and creator_id.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
sealed class Entity {
    abstract val gid: String
    abstract val creator_id: String
}
