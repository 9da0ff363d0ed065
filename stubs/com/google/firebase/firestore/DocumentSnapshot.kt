// Stand-in for Cloud Firestore: an in-memory replacement of the server, kept in this process.
// This part: a read of one document, holding a deep copy of its tree taken when it was read.
package com.google.firebase.firestore

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class DocumentSnapshot internal constructor(val id: String, internal val tree: JsonObject?) {
    fun exists(): Boolean = tree != null

    fun <T> toObject(cls: Class<T>): T? = tree?.let { gson.fromJson(it, cls) }

    /** The field's text, or null when it is missing or not a string. */
    fun getString(field: String): String? =
        tree?.fieldAt(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    fun get(field: String): Any? = tree?.fieldAt(field).toValue()

    /** Fresh plain values (String, Long, Double, Boolean, List, Map, null); null when it does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any?>?
        get() = tree.toValue() as Map<String, Any?>?
}

/** Looks up a field; a dotted path reaches into nested objects. */
internal fun JsonObject.fieldAt(field: String): JsonElement? {
    var element: JsonElement = this
    for (key in field.split('.')) {
        if (!element.isJsonObject) return null
        element = element.asJsonObject.get(key) ?: return null
    }
    return element
}

internal fun JsonElement?.toValue(): Any? = when {
    this == null || isJsonNull -> null
    isJsonObject -> asJsonObject.entrySet().associateTo(LinkedHashMap<String, Any?>()) { it.key to it.value.toValue() }
    isJsonArray -> asJsonArray.map { it.toValue() }
    asJsonPrimitive.isBoolean -> asBoolean
    asJsonPrimitive.isString -> asString
    else -> when (val n = asNumber) {
        is Double, is Float -> n.toDouble()
        is Long, is Int, is Short, is Byte -> n.toLong()
        else -> n.toString().let { it.toLongOrNull() ?: it.toDouble() }
    }
}
