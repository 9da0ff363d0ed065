// Stand-in for play-services-auth's GoogleSignInClient: makes the account-picker intent (answered
// as described in GoogleSignIn.kt; it carries the requested server client id as the String extra
// "serverClientId" when one was set). Nothing is cached on the device, so sign-out has nothing to clear.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(SIGN_IN_ACTION).apply {
            options.serverClientId?.let { putExtra("serverClientId", it) }
        }

    fun signOut(): Task<Void> = Tasks.forResult(null)

    private companion object {
        const val SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}
