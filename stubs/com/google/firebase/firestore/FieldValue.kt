// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: array sentinels, applied to the stored document when they are written.
package com.google.firebase.firestore

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class FieldValue private constructor(private val union: Boolean, private val elements: List<JsonElement>) {

    /** Rewrites [obj]'s [key] array (a missing or non-array value counts as empty). */
    internal fun applyTo(obj: JsonObject, key: String) {
        val current = obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val result = JsonArray()
        if (union) {
            current.forEach { result.add(it.deepCopy()) }
            elements.forEach { if (!result.contains(it)) result.add(it.deepCopy()) }
        } else {
            current.forEach { if (it !in elements) result.add(it.deepCopy()) }
        }
        obj.add(key, result)
    }

    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = FieldValue(true, elements.map(::encode))

        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = FieldValue(false, elements.map(::encode))
    }
}
