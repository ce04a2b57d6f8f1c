/*
 * Converts dates to and from whole seconds and truncates milliseconds: Date(1999) becomes 1, and 1
 * becomes Date(1000).
 */
package uniq.bible.base.util

import java.util.Date

/**
 * Times are kept as whole seconds since the epoch.
 */
object Sqlitil {
    fun toInt(date: Date): Int = (date.time / 1000).toInt()

    /**
     * Multiplying by 1000L makes the product a Long, so large second counts do not overflow.
     */
    fun toDate(seconds: Int) = Date(seconds * 1000L)
}
