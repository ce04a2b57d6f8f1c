/*
 * Shows the cloud sync screen for the signed-in state or the sign-in prompt, depending on whether
 * the Google auth provider reports a logged-in user. When signed in, setupActivity fills the
 * profile views, starts a sync and refreshes the last-sync label when the sync callback fires. A
 * sign-in result comes back through onActivityResult, which rebuilds the screen by calling
 * setupActivity again. Logout and account deletion both go through the shared sync data source and
 * then close the activity.
 */
package uniq.bible.base.ac

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import coil.load
import coil.transform.CircleCropTransformation
import by.uniq.king_james_version_kjv_bible_offline_reader.R
import com.google.android.gms.common.SignInButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import uniq.bible.base.App
import uniq.bible.base.ac.base.BaseActivity
import uniq.bible.base.synchronization.GoogleAuthProvider
import uniq.bible.base.synchronization.RealtimeDatabaseSyncDataSource
import uniq.bible.base.synchronization.SyncDataSource
import uniq.bible.datatransfer.process.ReadWriteStorageImpl

class SyncActivity : BaseActivity() {
    /**
     * Built on first use, so no data source is created until setupActivity or a button handler
     * reads it.
     */
    private val syncDataSource: SyncDataSource by lazy { RealtimeDatabaseSyncDataSource.getInstance(ReadWriteStorageImpl()) }
    /**
     * Read once on first access and then kept for the activity's lifetime; it is first read only
     * in the signed-in branch.
     */
    private val user by lazy { Firebase.auth.currentUser }
    private val dateFormat by lazy { SimpleDateFormat("HH:mm dd/MM/yyy", Locale.getDefault()) }

    companion object {
        /**
         * Uses the global app context, so callers need no Context of their own to build the
         * intent.
         */
        fun createIntent(): Intent = Intent(uniq.afw.App.context, SyncActivity::class.java)
    }

    private fun setupActivity() {
        // Check if user is signed in and update UI accordingly.
        val googleAuthProvider = GoogleAuthProvider.getInstance()
        // Decides which of the two layouts is visible; the other is set to GONE so only one takes
        // space.
        if (googleAuthProvider.isLogged) {
            findViewById<View>(R.id.signedin_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.need_signin_layout).visibility = View.GONE
            findViewById<ImageView>(R.id.avatar).apply {
                load(user?.photoUrl) {
                    transformations(CircleCropTransformation())
                }
            }
            findViewById<TextView>(R.id.name).text = user?.displayName
            findViewById<TextView>(R.id.email).text = user?.email
            findViewById<TextView>(R.id.sync).text = getLastSyncText()
            findViewById<TextView>(R.id.logout).setOnClickListener { logout() }
            findViewById<TextView>(R.id.delete).setOnClickListener { deleteAccount() }
            // Sent every time the signed-in layout is built, including the rebuild after a fresh
            // sign-in.
            App.getLbm().sendBroadcast(Intent("uniq.bible.base.IsiActivity.action.NEEDS_RESTART"))

            // The completion callback may not run on the main thread, so the label update is
            // posted to Dispatchers.Main before it touches the view.
            syncDataSource.sync {
                MainScope().launch(Dispatchers.Main) {
                    findViewById<TextView>(R.id.sync).text = getLastSyncText()
                }
            }
        } else {
            findViewById<View>(R.id.signedin_layout).visibility = View.GONE
            findViewById<View>(R.id.need_signin_layout).visibility = View.VISIBLE
            findViewById<SignInButton>(R.id.sign_in_button).setOnClickListener {
                // The lambda is the failure handler: it logs the error to Crashlytics and shows a
                // short snackbar.
                googleAuthProvider.signIn(this) { e ->
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Snackbar.make(findViewById(R.id.root), getString(R.string.no_sign), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
        findViewById<Toolbar>(R.id.toolbar).also { setSupportActionBar(it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the Google sign-in flow.
        if (requestCode == 13 && data != null) {
            val googleAuthProvider = GoogleAuthProvider.getInstance()
            // On success the screen is rebuilt, which swaps the sign-in prompt for the profile and
            // starts a sync. Any other request code, or null data, skips this and only reaches
            // super.
            googleAuthProvider.onResult(this, data, {
                setupActivity()
            }, { e ->
                Snackbar.make(findViewById(R.id.root), getString(R.string.no_sign), Snackbar.LENGTH_SHORT).show()
            })
        }
        super.onActivityResult(requestCode, resultCode, data)
    }



    private fun logout() {
        // The activity closes right after logout rather than switching back to the sign-in prompt.
        syncDataSource.logout();
        finish()
    }


    private fun deleteAccount() {
        // Cancel has an empty handler and only dismisses the dialog. Only the neutral button
        // deletes.
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_account_title)
            .setMessage(R.string.delete_account_message)
            .setNegativeButton(R.string.cancel) { _, _ ->
            }
            .setNeutralButton(R.string.delete_yes) { dialog, _ ->
                try {
                    // The activity finishes only when deletion reports completion. The dialog is
                    // dismissed at once, and errors thrown here are recorded without telling the
                    // user.
                    this.syncDataSource.deleteAccount {
                        this.finish()
                    }
                    dialog.dismiss()
                } catch (e: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

            }
            .show()
    }

    /**
     * If getLastSync returns null, the same template is filled with the "no" string instead of a
     * formatted time.
     */
    public fun getLastSyncText(): String {
        return syncDataSource.getLastSync()?.let {
            getString(R.string.sync_last_backup, dateFormat.format(it))
        } ?: getString(R.string.sync_last_backup, getString(R.string.no))
    }
}
