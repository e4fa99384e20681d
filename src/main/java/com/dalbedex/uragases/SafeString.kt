/*
 * Helpers for reading org.json values as text, listing the objects of an array, parsing whole
 * numbers leniently and making numeric ids.
 */
package com.dalbedex.uragases

import org.json.JSONArray
import org.json.JSONObject

/** The value of key as trimmed text; a missing key or JSON null gives "". */
fun safeString(o: JSONObject, key: String): String {
    if (!o.has(key) || o.isNull(key)) return ""
    // Whole doubles below 1e15 print without ".0", so 5.0 gives "5" while 5.5 stays "5.5"; other
    // values are trimmed.
    return when (val value = o.opt(key)) {
        is Double -> if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) value.toLong().toString() else value.toString()
        else -> value.toString().trim()
    }
}

@JvmName("safeStringOf")
fun JSONObject.safeString(key: String): String = safeString(this, key)

/**
 * Entries that are not objects are skipped, not returned as nulls.
 */
fun toObjectList(arr: JSONArray): List<JSONObject> = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

@JvmName("objectListOf")
fun JSONArray.toObjectList(): List<JSONObject> = toObjectList(this)

/**
 * "3.7" gives 3 by truncation; text that parses as neither number gives 0.
 */
fun String.toSafeInt(): Int = trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: 0

/**
 * The current milliseconds times 1000, plus a random number from 0 to 999.
 */
fun generateId(): Long = System.currentTimeMillis() * 1000 + (0 until 1000).random()
