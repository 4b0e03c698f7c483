package com.beldevia.kidclass.production

import org.json.JSONArray
import org.json.JSONObject

// Small JSON builders shared by the parser tests.

/** A JSON object; a Kotlin null becomes JSON null. */
internal fun obj(vararg pairs: Pair<String, Any?>) =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

internal fun arr(vararg values: Any?) = JSONArray().apply { values.forEach { put(it ?: JSONObject.NULL) } }

/** Canonical lowercase version-4 UUID numbered [n]. */
internal fun uuid(n: Int) = "00000000-0000-4000-8000-%012d".format(n)

/** Marks a key to drop in [with]. */
internal val REMOVE = Any()

/**
 * The document with the value at each dotted path ("series.0.sort_order") replaced, added or
 * dropped ([REMOVE]); the original stays unchanged.
 */
internal fun JSONObject.with(vararg changes: Pair<String, Any?>): String {
    val copy = JSONObject(toString())
    changes.forEach { (path, value) ->
        val keys = path.split('.')
        var node: Any = copy
        keys.dropLast(1).forEach { key -> node = (node as? JSONArray)?.get(key.toInt()) ?: (node as JSONObject).get(key) }
        val last = keys.last()
        when (val target = node) {
            is JSONArray -> if (value === REMOVE) target.remove(last.toInt()) else target.put(last.toInt(), value ?: JSONObject.NULL)
            is JSONObject -> if (value === REMOVE) target.remove(last) else target.put(last, value ?: JSONObject.NULL)
        }
    }
    return copy.toString()
}

/** Each named document must be refused by [parse] with IllegalArgumentException. */
internal fun assertRefused(parse: (String) -> Any?, vararg cases: Pair<String, String>) {
    cases.forEach { (name, document) ->
        val error = runCatching { parse(document) }.exceptionOrNull()
        if (error !is IllegalArgumentException) throw AssertionError("accepted or wrong error for: $name -> $error")
    }
}
