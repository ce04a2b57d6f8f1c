/*
 * Launches the sync screen under Robolectric and prints its visible view tree. It prints one line
 * for each view that has an id or is a TextView, giving the id's entry name, or a dash when there
 * is none, followed by any text. Each level of nesting adds two spaces of indent.
 */
package uniq.bible.base

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import by.uniq.king_james_version_kjv_bible_offline_reader.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uniq.bible.base.ac.SyncActivity

/** The start: the real App and SyncActivity in Robolectric, printing the views that show and their texts. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(SyncActivity::class.java, SyncActivity.createIntent()).setup().get()
        fun print(view: View, indent: String) {
            // Returning here skips a hidden view's whole subtree.
            if (view.visibility != View.VISIBLE) return
            val id = if (view.id == View.NO_ID) null else activity.resources.getResourceEntryName(view.id)
            if (id != null || view is TextView) println("$indent${id ?: "-"} ${(view as? TextView)?.text ?: ""}")
            if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
        }
        print(activity.findViewById(R.id.root), "")
    }
}
