/*
 * Holds a decoded payload: a success flag plus its snapshots.
 */
package uniq.bible.datatransfer.model

import kotlinx.serialization.Serializable

/**
 * No empty constructor here; decoding needs both fields.
 */
@Serializable
data class Root(
    val success: Boolean,
    val snapshots: Snapshots
)
