/*
 * Orders pending actions by kind: client registrations or creations first, then sales and attended
 * orders, then any other or missing action.
 */
package com.dalbedex.uragases

import org.json.JSONObject

class PendingActionPriorityComparator : Comparator<JSONObject> { override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(when (a.optString("action")) { "register_client", "create_client" -> 0; "create_sale", "attend_pending_order" -> 1; else -> 2 }, when (b.optString("action")) { "register_client", "create_client" -> 0; "create_sale", "attend_pending_order" -> 1; else -> 2 }) }
