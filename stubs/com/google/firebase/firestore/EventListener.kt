// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: the callback of snapshot listeners, called on the main thread.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
