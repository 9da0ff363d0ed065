/*
 * Completes a Google sign-in by passing a prepared AuthCredential to Firebase Auth. The
 * GoogleSignInAccount is used only for the greeting text. On success it clears isLoading, shows
 * the display name (or the email when the name is null) and calls onAuthSuccess. On failure it
 * clears isLoading and writes the exception message, or a fixed fallback, to errorMessage.
 */
package app.outset.sharedledger

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.tasks.await

internal class GoogleCredentialSignIn(
    private val auth: FirebaseAuth,
    private val credential: AuthCredential,
    private val context: Context,
    private val account: GoogleSignInAccount,
    private val onAuthSuccess: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // await suspends until the task finishes and throws on failure, which sends control to
            // the catch block.
            auth.signInWithCredential(credential).await()
            setLoading(isLoading, false)
            Toast.makeText(context, "Signed in as ${account.displayName ?: account.email}", Toast.LENGTH_SHORT)
                .show()
            onAuthSuccess()
        } catch (e: Exception) {
            setLoading(isLoading, false)
            setErrorMessage(errorMessage, e.localizedMessage ?: "Google sign-in failed.")
        }
    }
}
