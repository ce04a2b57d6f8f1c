/*
 * Runs a suspending block and reports success as true. Any Throwable is logged under SYNC and
 * turned into false instead of being rethrown.
 */
package uniq.bible.base.synchronization

import android.util.Log

suspend fun runSafe(block: suspend () -> Unit): Boolean =
    try {
        block()
        true
    } catch (ex: Throwable) {
        Log.e("SYNC", ex.toString())
        false
    }
