/*
 * Stand-in for Firebase Auth, a sign-in service that no registry here serves. It keeps the
 * signed-in user in memory and takes that user from the claims of the Google id token that a
 * credential carries; its tasks are the real ones of com.google.android.gms.tasks.
 */
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import org.json.JSONObject

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        // The token's signature is never checked here, whereas the real service verifies the token
        // before signing in.
        val payload = requireNotNull(credential.idToken).split('.')[1]
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload)))
        val user = FirebaseUser(
            claims.getString("sub"), claims.optString("name", null), claims.optString("email", null),
            claims.optString("picture", null)?.let { Uri.parse(it) },
        )
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?,
) {
    val isAnonymous get() = false

    fun delete(): Task<Void> {
        if (FirebaseAuth.getInstance().currentUser == this) FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }
}

class AuthCredential internal constructor(internal val idToken: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
