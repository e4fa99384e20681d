/*
 * Loads a user's pending loans from the local cache, deriving them from local movements when the
 * filtered cache is empty.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONObject

internal fun loadCachedPrestamos(
        context: Context,
        user: SessionUser
    ): List<JSONObject> {
        val pendingCache = filterPendingLoansByUser(
            localRows(context, "prestamos_pendientes"),
            user
        )
        if (pendingCache.isNotEmpty()) return pendingCache
        return derivePendingLoansFromLocalMovements(context, user)
    }
