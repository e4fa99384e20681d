package com.dalbedex.uragases

/**
 * The tables kept with the generic module screen (ModuleCrudScreen). The key is the table name,
 * which is also the permission module; the primary key is never a form field.
 */
val moduleConfigs: List<ModuleConfig> = listOf(
    ModuleConfig(
        "clientes", "Clientes", "clientes", "id_cliente",
        listOf("id_bodega", "identificacion", "nombre", "apodo", "telefono", "whatsapp", "correo", "municipio", "vereda", "direccion", "clasificacion", "limite_credito", "precio_especial"),
        listOf("nombre", "identificacion"), "👥"
    ),
    ModuleConfig("wp_users", "Usuarios del sistema", "wp_users", "ID", listOf("user_login", "display_name", "user_email", "user_pass", "Rol", "user_status"), listOf("user_login", "display_name"), "🔐"),
    ModuleConfig("empleados", "Empleados", "empleados", "id_empleado", listOf("nombre", "identificacion", "cargo", "telefono", "id_bodega", "id_usuario_wp"), listOf("nombre", "cargo"), "🧑"),
    ModuleConfig("bodegas", "Bodegas", "bodegas", "id_bodega", listOf("nombre", "tipo", "municipio", "direccion", "id_usuario_responsable"), listOf("nombre", "tipo"), "🏬"),
    ModuleConfig("marcas", "Marcas", "marcas", "id_marca", listOf("nombre"), listOf("nombre"), "🏷️"),
    ModuleConfig("presentaciones_cilindros", "Presentaciones", "presentaciones_cilindros", "id_presentacion", listOf("nombre"), listOf("nombre"), "🛢️"),
    ModuleConfig("precios_zona", "Precios por zona", "precios_zona", "id_precio", listOf("id_bodega", "id_presentacion", "id_marca", "precio"), listOf("id_bodega", "id_presentacion", "id_marca", "precio"), "💲"),
    ModuleConfig("proveedores", "Proveedores", "proveedores", "id_proveedor", listOf("nombre", "nit", "telefono", "direccion"), listOf("nombre"), "🚚"),
    ModuleConfig("tbl_rol", "Roles", "tbl_rol", "id_rol", listOf("Rol"), listOf("Rol"), "🛡️"),
    ModuleConfig("ug_puc_cuentas", "Cuentas PUC", "ug_puc_cuentas", "id_cuenta", listOf("codigo", "nombre"), listOf("codigo", "nombre"), "📒")
)
