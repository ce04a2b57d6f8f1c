/*
 * Stores sync settings in a private shared-preferences file. The pending FCM registration id
 * written here is read by the sync data source when it uploads.
 */
package uniq.bible.base.sync

import android.content.Context

object Sync {
    private const val PREFERENCES = "sync"
    private const val FCM_REGISTRATION_ID = "fcm_registration_id"

    /**
     * The sync settings, which the sync data source also keeps its last sync time in.
     */
    val preferences get() = uniq.afw.App.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Kept until the next sync puts it in the signed-in user's data.
     */
    fun notifyNewFcmRegistrationId(id: String) {
        // apply writes asynchronously. A newer id overwrites the previous one.
        preferences.edit().putString(FCM_REGISTRATION_ID, id).apply()
    }

    fun getFcmRegistrationId(): String? = preferences.getString(FCM_REGISTRATION_ID, null)
}
