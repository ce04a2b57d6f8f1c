/*
 * Base activity whose toolbar up arrow finishes the current screen rather than navigating to a
 * parent.
 */
package uniq.bible.base.ac.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    /**
     * The up arrow closes the screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
