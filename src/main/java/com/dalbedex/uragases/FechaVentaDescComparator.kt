package com.dalbedex.uragases

import org.json.JSONObject

import kotlin.comparisons.compareValues

/**
 * Latest fecha_venta comes first, compared as strings, so the order is by date only if the values
 * sort lexically.
 */
class FechaVentaDescComparator : Comparator<Any> { override fun compare(a: Any, b: Any): Int = compareValues(safeString(b as JSONObject, "fecha_venta"), safeString(a as JSONObject, "fecha_venta")) }
