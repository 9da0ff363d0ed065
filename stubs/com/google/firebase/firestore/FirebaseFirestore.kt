// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: the process-wide database (collections of Gson trees), writes, transactions and snapshot listeners.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

internal val gson = Gson()

/** Converts a written value to a Gson tree; null becomes JSON null. */
internal fun encode(value: Any?): JsonElement = if (value == null) JsonNull.INSTANCE else gson.toJsonTree(value)

class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val collections = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val registrations = ArrayList<Registration>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun collection(path: String): CollectionReference {
        require(path.isNotBlank()) { "Collection path must not be empty" }
        return CollectionReference(this, path)
    }

    /** Runs [function] and applies its writes, with no other write between its reads and them. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> = synchronized(lock) {
        try {
            val transaction = Transaction()
            Tasks.forResult(function.apply(transaction).also { transaction.commit() })
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** A deep copy of the stored document, or null when it does not exist. */
    internal fun read(path: String, id: String): JsonObject? =
        synchronized(lock) { collections[path]?.get(id)?.deepCopy() }

    /**
     * Replaces a document with what [change] returns (null deletes it). [change] gets a deep copy
     * of the current document, or null; if it throws, nothing is stored.
     */
    internal fun write(path: String, id: String, change: (JsonObject?) -> JsonObject?) {
        synchronized(lock) {
            val docs = collections.getOrPut(path) { LinkedHashMap() }
            val updated = change(docs[id]?.deepCopy())
            if (updated == null) docs.remove(id) else docs[id] = updated
            registrations.filter { it.query.path == path }.forEach { it.refresh() }
        }
    }

    internal fun run(query: Query): QuerySnapshot = synchronized(lock) {
        val docs = collections[query.path].orEmpty().entries.asSequence()
            .filter { query.matches(it.value) }
            .let { if (query.limit != null) it.take(query.limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) else it }
            .map { DocumentSnapshot(it.key, it.value.deepCopy()) }
            .toList()
        QuerySnapshot(docs)
    }

    internal fun listen(query: Query, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        synchronized(lock) { Registration(query, listener).also { registrations += it; it.refresh() } }

    private inner class Registration(
        val query: Query,
        val listener: EventListener<QuerySnapshot>,
    ) : ListenerRegistration {
        @Volatile private var active = true
        private var last: List<Pair<String, JsonObject?>>? = null

        /** Called under the lock: posts the current result if it differs from the last one posted. */
        fun refresh() {
            val snapshot = run(query)
            val key = snapshot.documents.map { it.id to it.tree }
            if (key == last) return
            last = key
            mainHandler.post { if (active) listener.onEvent(snapshot, null) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { registrations.remove(this) }
        }
    }

    companion object {
        private val default = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = default
    }
}
