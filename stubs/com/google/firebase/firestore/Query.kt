// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: queries over one collection (equality and array-contains filters, limit).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonObject

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(JsonObject) -> Boolean>,
    internal val limit: Long?,
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val expected = encode(value)
        return Query(firestore, path, filters + { doc -> doc.fieldAt(field) == expected }, limit)
    }

    fun whereArrayContains(field: String, value: Any): Query {
        val expected = encode(value)
        return Query(firestore, path, filters + { doc ->
            val array = doc.fieldAt(field)
            array != null && array.isJsonArray && array.asJsonArray.contains(expected)
        }, limit)
    }

    /**
     * This keeps the first n matches in insertion order, while Firestore orders results by
     * document id before limiting.
     */
    fun limit(n: Long): Query {
        require(n > 0) { "Invalid Query. Query limit ($n) is invalid. Limit must be positive." }
        return Query(firestore, path, filters, n)
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.run(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(this, listener)

    internal fun matches(doc: JsonObject): Boolean = filters.all { it(doc) }
}
