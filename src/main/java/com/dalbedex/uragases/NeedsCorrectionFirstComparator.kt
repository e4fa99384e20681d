/*
 * Puts rows whose needs_correction is true before the rest; a missing flag counts as false.
 */
package com.dalbedex.uragases

import org.json.JSONObject

class NeedsCorrectionFirstComparator : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.optBoolean("needs_correction", false), a.optBoolean("needs_correction", false)) }
