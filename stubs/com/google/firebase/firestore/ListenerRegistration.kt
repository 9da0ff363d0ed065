// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: the handle of a snapshot listener.
package com.google.firebase.firestore

interface ListenerRegistration {
    /** Stops further deliveries, including ones already posted to the main thread. */
    fun remove()
}
