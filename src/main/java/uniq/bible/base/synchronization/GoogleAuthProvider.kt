/*
 * Runs Google one-tap sign-in and turns its result into a Firebase Auth session. signIn asks for a
 * Google ID token and launches the returned pending intent for an activity result. The activity
 * must then pass that result's data to onResult, which exchanges the token for a Firebase
 * credential and signs in. Errors at each stage go to the caller's onFailure instead of being
 * thrown.
 */
package uniq.bible.base.synchronization

import android.app.Activity
import android.content.Intent
import android.content.IntentSender

import by.uniq.king_james_version_kjv_bible_offline_reader.R

import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

/**
 * One shared instance comes from getInstance. onResult takes its own sign-in client, as the process
 * may have been restarted since signIn.
 */
class GoogleAuthProvider private constructor() {

    private val auth = Firebase.auth

    private lateinit var signInRequest: BeginSignInRequest

    /**
     * An anonymous Firebase user does not count as logged in.
     */
    val isLogged: Boolean
        get() = auth.currentUser.let { it != null && !it.isAnonymous }

    fun signIn(activity: Activity, onFailure: (Throwable) -> Unit) {
        try {
            val oneTapClient = Identity.getSignInClient(activity)
            // setFilterByAuthorizedAccounts(false) also offers accounts that have not signed in to
            // this app before.
            signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(
                    BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(activity.getString(R.string.default_web_client_id))
                        .setFilterByAuthorizedAccounts(false)
                        .build()
                )
                .setAutoSelectEnabled(true)
                .build()

            oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activity) { result ->
                    try {
                        // The activity receives the outcome under request code 13 and must forward
                        // its data to onResult.
                        activity.startIntentSenderForResult(
                            result.pendingIntent.intentSender, 13,
                            null, 0, 0, 0, null
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        onFailure(e)
                    }
                }
                .addOnFailureListener(activity) { e -> onFailure(e) }
        } catch (ex: Throwable) {
            // This catches errors thrown synchronously while getting the client or building the
            // request.
            onFailure(ex)
        }
    }

    fun onResult(
        activity: Activity,
        data: Intent,
        onSuccess: () -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        try {
            val credential = Identity.getSignInClient(activity).getSignInCredentialFromIntent(data)
            val idToken = credential.googleIdToken
            // Without an ID token there is nothing to exchange, so the result is reported as a
            // failure.
            if (idToken != null) {
                val googleCredential = com.google.firebase.auth.GoogleAuthProvider
                    .getCredential(idToken, null)
                auth.signInWithCredential(googleCredential)
                    .addOnCompleteListener(activity) { task ->
                        if (task.isSuccessful) {
                            onSuccess()
                        } else {
                            onFailure(
                                task.exception
                                    ?: IllegalStateException("Task finished with exception")
                            )
                        }
                    }
            } else {
                onFailure(IllegalStateException("Cannot get Token"))
            }
        } catch (e: ApiException) {
            onFailure(e)
        }
    }

    companion object {
        private var instance: GoogleAuthProvider? = null

        fun getInstance() =
            synchronized(this) {
                // The instance is created lazily under the companion's lock, so concurrent first
                // calls share one instance.
                if (instance == null) GoogleAuthProvider().also { instance = it }
                else instance!!
            }
    }
}
