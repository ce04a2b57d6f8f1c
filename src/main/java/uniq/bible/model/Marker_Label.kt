/*
 * Links a marker to a label by their gids. The empty factory blanks all three fields.
 */
package uniq.bible.model

data class Marker_Label(
    var gid: String,
    var marker_gid: String,
    var label_gid: String,
) {
    companion object {
        fun createEmptyMarker_Label() = Marker_Label("", "", "")
    }
}
