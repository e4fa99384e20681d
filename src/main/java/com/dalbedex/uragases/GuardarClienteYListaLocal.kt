/*
 * Makes sure a client from the form exists locally, then rereads the client table so the caller
 * gets both the stored client and the current list.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONObject

fun guardarClienteYListaLocal(currentContext: Context, payload: JSONObject): Pair<JSONObject, List<JSONObject>> {
    val clientesLocales = localRows(currentContext, "clientes")
    // A match needs the same identification and the same warehouse id; an existing match is
    // returned unchanged and nothing is written.
    val clienteLocal = clientesLocales.firstOrNull {
        it.safeString("identificacion") == payload.safeString("identificacion") &&
        it.safeString("id_bodega") == payload.safeString("id_bodega")
    } ?: JSONObject(payload.toString()).also {
        LocalDb.upsertRow(currentContext, "clientes", it, listOf("id_cliente"))
    }
    val listaActualizada = localRows(currentContext, "clientes")
    return Pair(clienteLocal, listaActualizada)
}
