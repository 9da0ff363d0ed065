// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: the error a failed operation reports.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND }
}
