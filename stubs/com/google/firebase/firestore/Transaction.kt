// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: a transaction. FirebaseFirestore.runTransaction runs it under the database's lock, so
// no other write comes between its reads and its writes, which are applied when its function returns.
package com.google.firebase.firestore

class Transaction internal constructor() {
    private val writes = ArrayList<() -> Unit>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.get().result

    fun set(documentRef: DocumentReference, data: Any): Transaction = apply { writes += { documentRef.set(data) } }

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction =
        apply { writes += { documentRef.update(field, value).exception?.let { throw it } } }

    internal fun commit() = writes.forEach { it() }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}
