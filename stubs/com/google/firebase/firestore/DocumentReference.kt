// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: a reference to one document (set, merge, update, get, delete).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonObject

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    val id: String,
) {
    fun set(data: Any): Task<Void> = write(data, merge = false)

    fun set(data: Any, options: SetOptions): Task<Void> = write(data, options.isMerge)

    /** Replaces one field (a dotted path reaches nested maps); fails with NOT_FOUND on a missing document. */
    fun update(field: String, value: Any?): Task<Void> {
        val tree = if (value is FieldValue) null else encode(value)
        return try {
            firestore.write(collectionPath, id) { current ->
                val doc = current ?: throw FirebaseFirestoreException(
                    "No document to update: $collectionPath/$id",
                    FirebaseFirestoreException.Code.NOT_FOUND,
                )
                val keys = field.split('.')
                var parent = doc
                for (key in keys.dropLast(1)) {
                    val child = parent.get(key)
                    parent = if (child != null && child.isJsonObject) child.asJsonObject
                    else JsonObject().also { parent.add(key, it) }
                }
                if (value is FieldValue) value.applyTo(parent, keys.last()) else parent.add(keys.last(), tree)
                doc
            }
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(collectionPath, id)))

    fun delete(): Task<Void> {
        firestore.write(collectionPath, id) { null }
        return Tasks.forResult(null)
    }

    private fun write(data: Any, merge: Boolean): Task<Void> {
        val fields = JsonObject()
        val sentinels = LinkedHashMap<String, FieldValue>()
        if (data is Map<*, *>) {
            for ((key, value) in data) {
                val name = requireNotNull(key) { "Map keys must not be null" }.toString()
                // Only a FieldValue at the top level of a Map is applied as a sentinel; a deeper
                // one goes through Gson as an ordinary object, unlike Firestore, which applies
                // sentinels at any depth.
                if (value is FieldValue) sentinels[name] = value else fields.add(name, encode(value))
            }
        } else {
            // Gson builds the fields from the object's Java fields, not through Firestore's bean
            // mapping with getters and annotations.
            val tree = encode(data)
            require(tree.isJsonObject) { "Invalid data. Data must be a Map or an object, got ${data.javaClass.name}" }
            tree.asJsonObject.entrySet().forEach { (key, value) -> fields.add(key, value) }
        }
        firestore.write(collectionPath, id) { current ->
            val doc = if (merge && current != null) current.also { mergeInto(it, fields) } else fields.deepCopy()
            sentinels.forEach { (key, sentinel) -> sentinel.applyTo(doc, key) }
            doc
        }
        return Tasks.forResult(null)
    }

    /** Nested objects merge deeply; any other value replaces the target's. */
    private fun mergeInto(target: JsonObject, source: JsonObject) {
        for ((key, value) in source.entrySet()) {
            val existing = target.get(key)
            if (value.isJsonObject && existing != null && existing.isJsonObject) {
                mergeInto(existing.asJsonObject, value.asJsonObject)
            } else {
                target.add(key, value.deepCopy())
            }
        }
    }
}
