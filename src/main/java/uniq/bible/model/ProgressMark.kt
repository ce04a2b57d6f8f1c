/*
 * Progress mark with all fields defaulted, modifyTime to the epoch. ari comes before preset_id in
 * the constructor.
 */
package uniq.bible.model

import java.util.Date

data class ProgressMark(
    var ari: Int = 0,
    var preset_id: Int = 0,
    var caption: String? = null,
    var modifyTime: Date = Date(0),
)
