/*
 * Sealed base through which subclasses such as labels and markers serialize polymorphically.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

@Serializable
sealed class MabelEntity: Entity()
