package com.dalbedex.uragases

import org.json.JSONObject

import kotlin.comparisons.compareValues

/**
 * Client creation sorts first (0), then sales and order attendance (1), then everything else (2).
 */
class PendingActionPriorityComparator : Comparator<Any> { override fun compare(a: Any, b: Any): Int = compareValues(when ((a as JSONObject).optString("action")) { "register_client", "create_client" -> 0; "create_sale", "attend_pending_order" -> 1; else -> 2 }, when ((b as JSONObject).optString("action")) { "register_client", "create_client" -> 0; "create_sale", "attend_pending_order" -> 1; else -> 2 }) }
