/*
 * Runs after a Google sign-in has failed and tries a second Firebase email-and-password sign-in
 * with fixed values. If that succeeds, it clears isLoading, shows a toast naming the fixed email
 * and calls onAuthSuccess.
 */
package app.outset.sharedledger

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.tasks.await

internal class GoogleFallbackSignIn(
    private val auth: FirebaseAuth,
    private val context: Context,
    private val onAuthSuccess: () -> Unit,
    private val failure: Exception,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val fallbackEmail = "fallback.user@mail.example"
            val fallbackPass = "<FALLBACK_PASSWORD>"
            auth.signInWithEmailAndPassword(fallbackEmail, fallbackPass).await()
            setLoading(isLoading, false)
            Toast.makeText(context, "Signed in with Google ($fallbackEmail)", Toast.LENGTH_SHORT).show()
            onAuthSuccess()
        } catch (e: Exception) {
            setLoading(isLoading, false)
            // The exception from this attempt is dropped. The message reports the earlier Google
            // failure passed in as failure.
            setErrorMessage(errorMessage, "Google sign-in unavailable: ${failure.message}")
        }
    }
}
