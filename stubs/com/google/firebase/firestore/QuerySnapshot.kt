// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: the result of a query, in the collection's insertion order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun isEmpty(): Boolean = documents.isEmpty()

    fun size(): Int = documents.size
}
