/*
 * Sorts JSON objects in descending order of their fecha_venta string values.
 */
package com.dalbedex.uragases

import org.json.JSONObject

class FechaVentaDescComparator : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(safeString(b, "fecha_venta"), safeString(a, "fecha_venta")) }
