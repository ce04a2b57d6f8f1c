/*
 * Extends the base application so that Firebase starts after the shared context is stored. It also
 * hands out the local broadcast manager for that context.
 */
package uniq.bible.base

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseApp

class App : uniq.afw.App() {

    override fun onCreate() {
        super.onCreate()
        // Options come from the google_app_id, google_api_key, project_id and gcm_defaultSenderId
        // strings.
        FirebaseApp.initializeApp(this)
    }

    companion object {
        fun getLbm(): LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
    }
}
