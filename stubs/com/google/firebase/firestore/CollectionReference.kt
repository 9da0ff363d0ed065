// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: a collection, which is also the query over all its documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, emptyList(), null) {

    fun document(id: String): DocumentReference {
        require(id.isNotBlank() && '/' !in id) { "Invalid document id: '$id'" }
        return DocumentReference(firestore, path, id)
    }

    /** Writes [data] under a new random 20-character alphanumeric id. */
    fun add(data: Any): Task<DocumentReference> {
        var id: String
        do {
            id = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
        } while (firestore.read(path, id) != null)
        val ref = document(id)
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}
