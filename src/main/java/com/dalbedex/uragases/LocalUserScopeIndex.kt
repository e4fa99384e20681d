/*
 * Bundles a bodega id, a client id and four sets of string ids.
 */
package com.dalbedex.uragases

internal data class LocalUserScopeIndex(
    val bodegaId: Int,
    val clientId: String,
    val clientIds: Set<String>,
    val saleIds: Set<String>,
    val carteraIds: Set<String>,
    val liquidationIds: Set<String>
)
