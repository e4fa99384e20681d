package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

/**
 * Keeps only the "prestamos_pendientes" rows from localRows that filterPendingLoansByUser accepts
 * for this user.
 * Recupera los prestamos pendientes guardados localmente, filtrados por el usuario.
 */
private fun loadCachedPendingLoans(context: Context, user: SessionUser): List<JSONObject> {
    // Reads the cached "prestamos_pendientes" table, then keeps only rows belonging to this user.
    return filterPendingLoansByUser(localRows(context, "prestamos_pendientes"), user)
}
