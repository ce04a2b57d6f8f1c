/*
 * Wraps a gid string. Equality and hashing compare the wrapped value.
 */
package uniq.bible.datatransfer.model

data class Gid(val value: String)
