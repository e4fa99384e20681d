package com.dalbedex.uragases

import kotlin.Pair
import org.json.JSONObject

/**
 * Private to this file, so only code here can build or read it. Each cuotasHoy entry holds two
 * JSON rows.
 */
private data class CarteraDerivedRows(
    val ajustesFavor: List<JSONObject>,
    val activosBase: List<JSONObject>,
    val activosFiltrados: List<JSONObject>,
    val pedidosFiltrados: List<JSONObject>,
    val cuotasHoy: List<Pair<JSONObject, JSONObject>>,
    val masDeUnMes: List<JSONObject>,
    val vencidos: List<JSONObject>,
    val porCobrar: List<JSONObject>,
    val comprasHistorial: List<JSONObject>,
    val totalDeuda: Double,
    val cobrosHoy: Double,
    val ventasContadoMixtoHoy: Double,
    val ventasCreditoHoy: Double,
    val pedidosPendientes: Int,
    val creditoGenerado: Double,
    val totalRecaudado: Double,
    val vendidoTotal: Double,
)
