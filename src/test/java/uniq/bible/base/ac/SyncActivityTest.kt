/*
 * Drives the sync screen under Robolectric against Firebase auth and the realtime database. The
 * tests cover the signed-out and signed-in layouts, sign-in failure and success, sign-in after the
 * process is recreated, the last-backup line with the restart broadcast, logout and account
 * deletion. Each test starts with signIn, which clears the database and the shared data source.
 * Work that finishes on other threads is awaited by polling while idling the main looper.
 */
package uniq.bible.base.ac

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import by.uniq.king_james_version_kjv_bible_offline_reader.R
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer.serializeToIntentExtra
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uniq.bible.base.App
import uniq.bible.base.idToken
import uniq.bible.base.remote
import uniq.bible.base.signIn
import uniq.bible.base.synchronization.GoogleAuthProvider

@RunWith(RobolectricTestRunner::class)
class SyncActivityTest {
    /**
     * setup takes the activity through create, start and resume before returning it.
     */
    private fun open() = Robolectric.buildActivity(SyncActivity::class.java, SyncActivity.createIntent()).setup().get()

    /**
     * Runs the queued main-looper tasks, including callbacks posted back from other threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Exactly one layout must be visible: signedin_layout when signed in, need_signin_layout
     * otherwise.
     */
    private fun Activity.assertSignedIn(signedIn: Boolean) {
        assertEquals(signedIn, findViewById<View>(R.id.signedin_layout).visibility == View.VISIBLE)
        assertEquals(!signedIn, findViewById<View>(R.id.need_signin_layout).visibility == View.VISIBLE)
    }

    /**
     * Clicks the first child of the sign-in button group.
     */
    private fun Activity.clickSignIn() = findViewById<ViewGroup>(R.id.sign_in_button).getChildAt(0).performClick()

    /** Waits up to two seconds for what comes from other threads. */
    private fun waitUntil(done: () -> Boolean) = repeat(100) { if (!done()) { Thread.sleep(20); idle() } }

    /** Waits for the sync that the signed-in screen starts, until the last-backup line changes. */
    private fun SyncActivity.awaitSync() = text(R.id.sync).let { before -> waitUntil { text(R.id.sync) != before } }

    @Test
    fun opensSignedOut() {
        signIn(null)
        open().assertSignedIn(false)
    }

    @Test
    fun signInFailureShowsSnackbar() {
        // The test expects the click alone, with no result passed back, to end in the no_sign
        // snackbar while the screen stays signed out.
        signIn(null)
        val activity = open()
        activity.clickSignIn()
        // The snackbar's text view id comes from the Material library, not from the app's
        // resources.
        val snackbar = com.google.android.material.R.id.snackbar_text
        waitUntil { activity.findViewById<View>(snackbar) != null }
        assertEquals(activity.getString(R.string.no_sign), activity.text(snackbar))
        activity.assertSignedIn(false)
    }

    /** Passes the sign-in screen's result for Bob, as Play services does, and waits for the sync that follows. */
    private fun SyncActivity.passSignInResult() {
        // The credential's constructor is not public, so it is called by reflection. The test's
        // email, display name and fake id token go in their argument positions.
        val credential = SignInCredential::class.java.declaredConstructors.single().apply { isAccessible = true }
            .newInstance("bob@mail.org", "Bob", null, null, null, null, idToken("u2", "Bob", "bob@mail.org"), null, null)
        val data = Intent()
        // Packs the credential and a success status into the result intent under the keys the
        // sign-in result is read from.
        serializeToIntentExtra(credential as SignInCredential, data, "sign_in_credential")
        serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status")
        // Delivers the result as if the sign-in screen returned request code 13 with RESULT_OK.
        shadowOf(this).callOnActivityResult(13, Activity.RESULT_OK, data)
        // Idling lets the main-thread sign-in callbacks run before the wait for the sync.
        idle()
        awaitSync()
    }

    @Test
    fun signInResultShowsSignedInUser() {
        signIn(null)
        val activity = open()
        activity.clickSignIn()
        activity.passSignInResult()
        activity.assertSignedIn(true)
        assertEquals("Bob", activity.text(R.id.name))
        assertEquals("bob@mail.org", activity.text(R.id.email))
    }

    @Test
    fun signInResultAfterProcessDeath() {
        signIn(null)
        // A new process: the shared provider never ran signIn.
        GoogleAuthProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The result alone must sign the user in, although signIn never ran on the provider.
        open().apply { passSignInResult() }.assertSignedIn(true)
    }

    @Test
    fun lastBackupLineAndRestartBroadcast() {
        // The user is signed in before the screen opens, so opening it starts a sync.
        signIn("u1")
        var received = 0
        // Counts the restart broadcasts sent through the app's local broadcast manager.
        App.getLbm().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received++ }
        }, IntentFilter("uniq.bible.base.IsiActivity.action.NEEDS_RESTART"))
        // A plain string at the data node cannot be decoded as Root, so the sync's first step
        // fails and no last sync time is stored.
        FirebaseDatabase.getInstance().getReference("users/u1/data").setValue("not the data-transfer JSON")
        val failed = open().apply { awaitSync() }
        // With getLastSync still null the line reads no, and exactly one restart broadcast is
        // expected for the failed sync.
        assertEquals("Last backup: no", failed.text(R.id.sync))
        assertEquals(1, received)

        // With the data node gone the remote side is null, so the merge keeps the local records
        // and the whole sync succeeds.
        FirebaseDatabase.getInstance().getReference("users/u1/data").removeValue()
        val synced = open().apply { awaitSync() }
        // After a success the line shows two-digit hours and minutes, then a date of two, two and
        // one or more digits.
        assertTrue(synced.text(R.id.sync).matches(Regex("Last backup: \\d\\d:\\d\\d \\d\\d/\\d\\d/\\d+")))
        // The successful upload wrote the merged JSON under the user's data node.
        assertNotNull(remote("users/u1/data"))
    }

    @Test
    fun logoutSignsOutAndCloses() {
        signIn("u1")
        val activity = open()
        // Logout takes effect at once: right after the click the user is signed out and the screen
        // is finishing.
        activity.findViewById<View>(R.id.logout).performClick()
        assertNull(Firebase.auth.currentUser)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteAccountOnlyWhenConfirmed() {
        signIn("u1")
        // The first sync is awaited before deleting, so no upload is in flight during the
        // deletion.
        val activity = open().apply { awaitSync() }
        activity.findViewById<View>(R.id.delete).performClick()
        // The negative button cancels, so the account and the screen both remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNotNull(Firebase.auth.currentUser)
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.delete).performClick()
        // The neutral button confirms: the user's node and the account are deleted and the screen
        // closes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(Firebase.auth.currentUser)
        assertNull(remote("users/u1"))
        assertTrue(activity.isFinishing)
    }
}
