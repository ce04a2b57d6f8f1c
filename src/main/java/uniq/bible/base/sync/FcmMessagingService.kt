/*
 * Receives Firebase Cloud Messaging callbacks: each message's data pairs are copied onto an Intent
 * for FcmIntentService and enqueued through its enqueueWork, and a refreshed registration token is
 * handed to Sync.
 */
package uniq.bible.base.sync

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import uniq.bible.base.util.AppLog

private const val TAG = "FcmMessagingService"

class FcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        AppLog.d(TAG, "@@onReceive from: " + remoteMessage.from)

        // Build Intent for Receiver
        val intent = Intent(this, FcmIntentService::class.java)
        for ((key, value) in remoteMessage.data) {
            // Entries whose value is null are dropped instead of being added as extras.
            if (value != null) intent.putExtra(key, value)
        }

        // Enqueue Job
        FcmIntentService.enqueueWork(this, intent)
    }


    override fun onNewToken(token: String) {
        AppLog.d(TAG, "Refreshed token")
        Sync.notifyNewFcmRegistrationId(token)

    }
}
