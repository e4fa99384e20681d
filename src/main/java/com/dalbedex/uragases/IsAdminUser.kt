/*
 * Classifies a session user's role and resolves the bodega and ids that scoped requests carry,
 * falling back to the cached empleados and bodegas when the session lacks them.
 */
package com.dalbedex.uragases

import android.content.Context
import java.util.Locale

/**
 * Trimmed and lowercased with the root locale, so " Administrador" still contains "admin".
 */
private fun rolName(user: SessionUser) = user.nombreRol.trim().lowercase(Locale.ROOT)

/** Role 1 or a role named admin… sees every bodega and module. */
fun isAdminUser(user: SessionUser): Boolean = user.idRol == 1 || rolName(user).contains("admin")

/**
 * Admins are never clients; otherwise a role name containing "cliente" or any positive idCliente
 * makes one.
 */
fun isClienteUser(user: SessionUser): Boolean = !isAdminUser(user) && (rolName(user).contains("cliente") || user.idCliente > 0)

fun SessionUser?.canSeeWholeCompany(): Boolean = this != null && isAdminUser(this)

/** The user's bodega, else the one its empleados row or a bodega it is responsible for names (as sync_down resolves it). */
fun effectiveUserBodegaId(context: Context, user: SessionUser): Int {
    // Admins keep their own id, and a negative one becomes 0.
    if (user.idBodega > 0 || isAdminUser(user)) return user.idBodega.coerceAtLeast(0)
    // An empleados row matching by employee id or id_usuario_wp with a positive bodega wins; then
    // a bodega whose responsible user is this one; else 0.
    return localRows(context, "empleados").firstOrNull { row ->
        (user.idEmpleado > 0 && safeString(row, "id_empleado").toIntOrNull() == user.idEmpleado) ||
            safeString(row, "id_usuario_wp").toIntOrNull() == user.id
    }?.let { safeString(it, "id_bodega").toIntOrNull() }?.takeIf { it > 0 }
        ?: localRows(context, "bodegas").firstOrNull { safeString(it, "id_usuario_responsable").toIntOrNull() == user.id }
            ?.let { safeString(it, "id_bodega").toIntOrNull() }
        ?: 0
}

/** A non-admin user with the bodega the server resolved, when it gave one. */
fun userWithResolvedBodega(context: Context, user: SessionUser, serverBodega: Int): SessionUser = when {
    isAdminUser(user) -> user
    serverBodega > 0 -> user.copy(idBodega = serverBodega)
    else -> user.copy(idBodega = effectiveUserBodegaId(context, user))
}

/**
 * The session's employee id, else the one from an empleados row linked through id_usuario_wp, else
 * 0.
 */
fun actorEmployeeId(context: Context, user: SessionUser): Int {
    if (user.idEmpleado > 0) return user.idEmpleado
    return localRows(context, "empleados").firstOrNull { safeString(it, "id_usuario_wp").toIntOrNull() == user.id }
        ?.let { safeString(it, "id_empleado").toIntOrNull() } ?: 0
}

/** The actor and scope parameters every scoped GET carries, added to params. */
fun userScopedParams(user: SessionUser, params: Map<String, String>): Map<String, String> {
    val out = linkedMapOf(
        "current_user_id" to user.id.toString(),
        "current_id_rol" to user.idRol.toString(),
        "current_nombre_rol" to user.nombreRol,
        "current_id_bodega" to user.idBodega.toString(),
        "can_view_all_bodegas" to if (isAdminUser(user)) "1" else "0"
    )
    // Only non-admins with a bodega get the forced bodega filters.
    if (!isAdminUser(user) && user.idBodega > 0) {
        out["id_bodega_filter"] = user.idBodega.toString()
        out["scope_id_bodega"] = user.idBodega.toString()
        out["force_bodega_scope"] = "1"
    }
    if (user.username.isNotBlank()) out["current_user_login"] = user.username
    if (user.idCliente > 0) out["current_id_cliente"] = user.idCliente.toString()
    // Caller params go last, so they replace any actor key of the same name.
    out.putAll(params)
    return out
}
