/*
 * Thin wrapper that sends debug messages to Android's Log.d.
 */
package uniq.bible.base.util

import android.util.Log

object AppLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
