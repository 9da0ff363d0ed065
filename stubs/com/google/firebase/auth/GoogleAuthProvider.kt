// Stand-in for firebase-auth's GoogleAuthProvider: wraps a Google ID token (and access token) as a
// credential for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken, accessToken)
}

internal class GoogleAuthCredential(val idToken: String?, val accessToken: String?) : AuthCredential()
