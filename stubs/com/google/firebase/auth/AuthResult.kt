// Stand-in for firebase-auth's AuthResult: what a successful sign-up or sign-in returns.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}
