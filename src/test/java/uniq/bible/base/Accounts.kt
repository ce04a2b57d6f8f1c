/*
 * Test helpers for the sync tests: a fake Google id token whose base64url middle part carries the
 * claims, a reset that mimics a fresh process and then optionally signs in, a reader for any
 * database path, and a blocking sync.
 */
package uniq.bible.base

import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import java.util.Base64
import java.util.concurrent.CountDownLatch
import uniq.bible.base.synchronization.RealtimeDatabaseSyncDataSource
import uniq.bible.base.synchronization.SyncDataSource

/** A Google id token whose claims name the user. */
fun idToken(uid: String, name: String, email: String) = "h." + Base64.getUrlEncoder().withoutPadding()
    .encodeToString("""{"sub":"$uid","name":"$name","email":"$email"}""".toByteArray()) + ".s"

/** As in a new process: signed out, the database empty, no shared sync data source; then signed in as [uid]. */
fun signIn(uid: String?) {
    // Clearing the private singleton field makes the next getInstance build a new data source.
    RealtimeDatabaseSyncDataSource::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    Firebase.auth.signOut()
    FirebaseDatabase.getInstance().getReference("users").removeValue()
    // A null uid skips sign-in and leaves no current user.
    if (uid != null) Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, "Ann", "ann@mail.org"), null))
}

/**
 * result reads the task's value directly, so it throws if the get has not finished yet.
 */
fun remote(path: String) = FirebaseDatabase.getInstance().getReference(path).get().result.value

/**
 * Blocks the calling thread until onComplete counts the latch down.
 */
fun SyncDataSource.syncAndWait() = CountDownLatch(1).also { done -> sync { done.countDown() } }.await()
