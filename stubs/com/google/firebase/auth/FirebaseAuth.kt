// Stand-in for Firebase Authentication (firebase-auth): keeps this process's accounts in memory,
// signs up and signs in with email and password, and signs in with a Google ID token (a JWT whose
// claims are read without checking its signature).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.Base64

class FirebaseAuth private constructor() {
    private val usersByEmail = HashMap<String, FirebaseUser>()
    private val passwordsByUid = HashMap<String, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val address = email.trim()
        return when {
            address.isEmpty() -> fail("ERROR_INVALID_EMAIL", "Please enter an email address.")
            !EMAIL.matches(address) -> fail("ERROR_INVALID_EMAIL", "\"$address\" is not a valid email address.")
            password.length < 6 -> fail("ERROR_WEAK_PASSWORD", "Choose a password of at least 6 characters.")
            address.lowercase() in usersByEmail ->
                fail("ERROR_EMAIL_ALREADY_IN_USE", "An account already exists for $address.")
            else -> signIn(addUser(address, null).also { passwordsByUid[it.uid] = password })
        }
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val address = email.trim()
        val user = usersByEmail[address.lowercase()]
        return when {
            address.isEmpty() -> fail("ERROR_INVALID_EMAIL", "Please enter an email address.")
            user == null -> fail("ERROR_USER_NOT_FOUND", "No account was found for $address.")
            passwordsByUid[user.uid] != password -> fail("ERROR_WRONG_PASSWORD", "The password is incorrect.")
            else -> signIn(user)
        }
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = (credential as? GoogleAuthCredential)?.idToken?.takeIf { it.isNotBlank() }
            ?: return fail("ERROR_INVALID_CREDENTIAL", "The credential carries no Google ID token.")
        val claims = readClaims(token)
            ?: return fail("ERROR_INVALID_CREDENTIAL", "The Google ID token could not be read.")
        val email = claims.string("email")?.trim()?.takeIf { EMAIL.matches(it) }
            ?: return fail("ERROR_INVALID_CREDENTIAL", "The Google ID token carries no valid email.")
        return signIn(usersByEmail[email.lowercase()] ?: addUser(email, claims.string("name")))
    }

    fun signOut() {
        currentUser = null
    }

    private fun addUser(email: String, displayName: String?): FirebaseUser =
        FirebaseUser(newUid(), email, displayName).also { usersByEmail[email.lowercase()] = it }

    /**
     * The returned Task is already complete, unlike firebase-auth, whose sign-in Task completes
     * later, after the server answers.
     */
    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(Result(user))
    }

    /**
     * Every failure here is a plain FirebaseAuthException, while firebase-auth raises subclasses
     * such as FirebaseAuthWeakPasswordException or FirebaseAuthUserCollisionException, so code
     * that catches those types finds nothing.
     */
    private fun fail(code: String, message: String): Task<AuthResult> =
        Tasks.forException(FirebaseAuthException(code, message))

    private fun readClaims(jwt: String): JsonObject? = try {
        val parts = jwt.trim().split('.')
        if (parts.size != 3) null
        else JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
            .takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: Exception) {
        null
    }

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    private class Result(override val user: FirebaseUser?) : AuthResult

    companion object {
        private val EMAIL = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared

        private fun newUid(): String = String(CharArray(28) { UID_CHARS[random.nextInt(UID_CHARS.length)] })
    }
}
