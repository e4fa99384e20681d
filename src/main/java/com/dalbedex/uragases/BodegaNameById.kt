/*
 * Looks up single rows of local tables by id and turns rows of bodegas, marcas, presentaciones,
 * empleados, usuarios, cartera and PUC accounts into display labels. Lookups go through an
 * in-memory index per table and id field. That index is rebuilt whenever LocalDb reports a new
 * config version for the table. Each label takes the first non-blank of several name columns and
 * otherwise falls back to the entity word plus its id.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONObject

/** The row of table whose idField is id, through LocalRowLookupMemoryCache (rebuilt when the table changes). */
internal fun localRowById(context: Context, table: String, idField: String, id: String): JSONObject? {
    localRows(context, table)
    val version = LocalDb.getConfigVersion(table)
    val cacheKey = "$table|$idField"
    // Fast path: an index built for the current version is used without locking.
    val cached = LocalRowLookupMemoryCache.entries[cacheKey]?.takeIf { it.version == version }
        ?: synchronized(LocalRowLookupMemoryCache.locks.getOrPut(cacheKey) { Any() }) {
            LocalRowLookupMemoryCache.entries[cacheKey]?.takeIf { it.version == version }
                ?: LocalRowLookupMemoryCache.Entry(version, localRows(context, table).associateBy { safeString(it, idField) })
                    .also { LocalRowLookupMemoryCache.entries[cacheKey] = it }
        }
    // An id with no row gives null.
    return cached.rowsById[id.trim()]
}

/**
 * Keys are tried in order; the result is "" when all are blank or missing.
 */
private fun nameOf(row: JSONObject, vararg keys: String): String =
    keys.asSequence().map { safeString(row, it) }.firstOrNull { it.isNotBlank() }.orEmpty()

/**
 * A row with only id_bodega 3 is labelled "Bodega 3".
 */
fun bodegaLabel(row: JSONObject): String = nameOf(row, "nombre", "nombre_bodega", "bodega").ifBlank { "Bodega ${safeString(row, "id_bodega")}" }

/**
 * Same pattern for the other entities: first non-blank name column, else the entity word and its
 * id.
 */
fun JSONObject.marcaLabel(): String = nameOf(this, "nombre", "marca", "nombre_marca").ifBlank { "Marca ${safeString(this, "id_marca")}" }

fun JSONObject.presentacionLabel(): String = nameOf(this, "nombre", "presentacion", "descripcion").ifBlank { "Presentación ${safeString(this, "id_presentacion")}" }

fun JSONObject.empleadoLabel(): String = nameOf(this, "nombre", "nombres", "identificacion").ifBlank { "Empleado ${safeString(this, "id_empleado")}" }

fun JSONObject.usuarioLabel(): String = nameOf(this, "display_name", "user_login", "user_email").ifBlank { "Usuario ${safeString(this, "ID")}" }

fun JSONObject.carteraLabel(clientes: List<JSONObject>): String {
    // The client name comes from the matching client row, else from the credit's own
    // cliente_nombre.
    val cliente = clientes.firstOrNull { safeString(it, "id_cliente") == safeString(this, "id_cliente") }
    val nombre = cliente?.let { nameOf(it, "nombre", "apodo") } ?: safeString(this, "cliente_nombre")
    return "#${safeString(this, "id_cartera")} $nombre - ${formatCOP(parseMoneyValue(safeString(this, "saldo_restante")))}".trim()
}

/**
 * Code "1105" and name "Caja" give "1105 - Caja"; a blank part is dropped together with its
 * separator.
 */
fun cuentaPucLabel(row: JSONObject): String = listOf(safeString(row, "codigo"), nameOf(row, "nombre", "cuenta")).filter { it.isNotBlank() }.joinToString(" - ")

/**
 * An id missing from the local table gives "".
 */
fun bodegaNameById(context: Context, idBodega: Int): String = localRowById(context, "bodegas", "id_bodega", idBodega.toString())?.let { bodegaLabel(it) }.orEmpty()

fun cuentaPucNameById(context: Context, idCuenta: Int): String = localRowById(context, "ug_puc_cuentas", "id_cuenta", idCuenta.toString())?.let { cuentaPucLabel(it) }.orEmpty()

/** A mobile bodega (a truck) is one whose type says MOVIL. */
fun Context.bodegaIsMovil(idBodega: Int): Boolean =
    localRowById(this, "bodegas", "id_bodega", idBodega.toString())?.let { nameOf(it, "tipo", "tipo_bodega").uppercase().contains("MOVIL") } == true

/** Lower-case text without accents, for dropdown searches. */
fun String.dropdownSearchKey(): String =
    java.text.Normalizer.normalize(lowercase(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
