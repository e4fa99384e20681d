/*
 * Names the tables synced whole for offline use and the id column of each table.
 */
package com.dalbedex.uragases

/** Tables the offline sync downloads whole, page by page through "list". */
val FULL_OFFLINE_SYNC_TABLES: List<String> = listOf("clientes", "bodegas", "presentaciones_cilindros", "marcas", "precios_zona", "ug_puc_cuentas")

/**
 * Maps each table to its id column. The pending orders use id_pedido_pen, the key PedidosScreen
 * filters and keys rows by, and wp_users uses upper-case "ID" instead of an id_ name.
 */
val primaryKeys: Map<String, String> = mapOf(
    "abonos" to "id_abono",
    "bodegas" to "id_bodega",
    "cartera" to "id_cartera",
    "cartera_cuotas" to "id_cuota",
    "clientes" to "id_cliente",
    "empleados" to "id_empleado",
    "marcas" to "id_marca",
    "pedidos_pendientes" to "id_pedido_pen",
    "precios_zona" to "id_precio",
    "presentaciones_cilindros" to "id_presentacion",
    "proveedores" to "id_proveedor",
    "tbl_rol" to "id_rol",
    "ventas" to "id_venta",
    "liquidaciones_dia" to "id_liquidacion",
    "ug_gastos" to "id_gasto",
    "ug_puc_cuentas" to "id_cuenta",
    "wp_users" to "ID"
)
