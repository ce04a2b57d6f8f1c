/*
 * Label data. createEmptyLabel gives blank gid and title, ordering 0 and no background color.
 */
package uniq.bible.model

data class Label(
    var gid: String,
    var title: String,
    var ordering: Int,
    var backgroundColor: String?,
) {
    companion object {
        fun createEmptyLabel() = Label("", "", 0, null)
    }
}
