// Stand-in for Google Sign-In (play-services-auth) without Google Play services. The sign-in intent
// (action "com.google.android.gms.auth.GOOGLE_SIGN_IN") is answered by whoever plays the account
// picker (a test or a start command) with a result Intent carrying the String extras
// "email", "displayName" and "idToken" (a JWT; its "sub" claim becomes the account id).
// A missing result, email or idToken fails with ApiException status 12501 (sign-in cancelled).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.util.Base64

object GoogleSignIn {
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        data ?: return cancelled("Sign-in was cancelled: no account was chosen.")
        val email = data.getStringExtra("email")?.trim()?.takeIf { it.isNotEmpty() }
        val idToken = data.getStringExtra("idToken")?.trim()?.takeIf { it.isNotEmpty() }
        if (email == null || idToken == null) {
            return cancelled("Sign-in was cancelled: the result has no email or ID token.")
        }
        val displayName = data.getStringExtra("displayName")?.trim()?.takeIf { it.isNotEmpty() }
        return Tasks.forResult(GoogleSignInAccount(subjectOf(idToken), email, displayName, idToken))
    }

    private fun cancelled(message: String): Task<GoogleSignInAccount> =
        Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED, message)))

    private fun subjectOf(jwt: String): String? = try {
        val parts = jwt.split('.')
        if (parts.size != 3) null
        else JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
            .asJsonObject.get("sub")?.takeIf { it.isJsonPrimitive }?.asString
    } catch (e: Exception) {
        null
    }
}
