// Stand-in for firebase-auth's FirebaseAuthException: the failure of an auth Task, with an error
// code (e.g. "ERROR_WRONG_PASSWORD") and a message meant for the user.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
