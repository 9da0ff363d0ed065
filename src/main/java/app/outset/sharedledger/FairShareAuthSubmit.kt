/*
 * Submits the auth form once to Firebase Auth, reading mode, email, password and name from the
 * form's state holders. In sign-up mode it creates the account, then sets its display name.
 * Otherwise it signs in. On success it shows a toast, clears isLoading and calls onAuthSuccess.
 * Any exception clears isLoading and stores a message in errorMessage instead.
 */
package app.outset.sharedledger

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest

import kotlinx.coroutines.tasks.await

internal class FairShareAuthSubmit(
    private val auth: FirebaseAuth,
    private val context: Context,
    private val onAuthSuccess: () -> Unit,
    private val isSignUp: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val name: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            if (isSignUpValue(isSignUp)) {
                // Both email and password are trimmed, so a password typed as " pass1 " is sent as
                // "pass1".
                val res = auth.createUserWithEmailAndPassword(
                    emailValue(email).trim(),
                    passwordValue(password).trim()
                ).await()
                // The profile update is skipped when the result has no user. If the update fails,
                // the catch block reports an error even though the account was already created.
                res.user?.updateProfile(
                    UserProfileChangeRequest.Builder().setDisplayName(nameValue(name).trim())
                        .build()
                )?.await()
                Toast.makeText(context, "Account created successfully!", Toast.LENGTH_SHORT).show()
            } else {
                auth.signInWithEmailAndPassword(
                    emailValue(email).trim(),
                    passwordValue(password).trim()
                ).await()
                Toast.makeText(context, "Welcome back!", Toast.LENGTH_SHORT).show()
            }
            // If onAuthSuccess itself throws, control still reaches the catch block and that
            // exception is shown as an auth error.
            setLoading(isLoading, false)
            onAuthSuccess()
        } catch (e: Exception) {
            setLoading(isLoading, false)
            // The fixed text is used when the exception has no localized message.
            setErrorMessage(errorMessage, e.localizedMessage ?: "Authentication failed.")
        }
    }
}
