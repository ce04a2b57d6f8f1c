package uniq.bible.datatransfer.model

/**
 * Reading-plan progress: the days done since startTime.
 */
data class Rpp(
    val gid: Gid,
    val startTime: Long,
    val done: List<Int>,
)
