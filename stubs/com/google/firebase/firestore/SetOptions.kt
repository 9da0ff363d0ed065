// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: options for DocumentReference.set (merge into the existing document).
package com.google.firebase.firestore

class SetOptions private constructor(internal val isMerge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
