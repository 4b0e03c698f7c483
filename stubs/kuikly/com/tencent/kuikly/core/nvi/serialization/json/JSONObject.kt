// Stands in for the Kuikly framework: the page-side JSON object (kept in an org.json object).
package com.tencent.kuikly.core.nvi.serialization.json

class JSONObject {
    internal val json = org.json.JSONObject()

    fun put(key: String, value: Any?): JSONObject {
        json.put(key, value)
        return this
    }

    override fun toString(): String = json.toString()
}
