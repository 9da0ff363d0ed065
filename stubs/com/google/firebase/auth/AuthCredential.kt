// Stand-in for firebase-auth's AuthCredential: proof of identity handed to
// FirebaseAuth.signInWithCredential (here only Google's, see GoogleAuthProvider).
package com.google.firebase.auth

abstract class AuthCredential
