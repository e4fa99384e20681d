package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

/**
 * Keeps only the "prestamos_pendientes" rows from localRows that filterPendingLoansByUser accepts
 * for this user.
 */
private fun loadCachedPendingLoans(context: Context, user: SessionUser): List<JSONObject> {
    return filterPendingLoansByUser(localRows(context, "prestamos_pendientes"), user)
}
