/*
 * Validates an expense form held in Compose state and builds a JSON payload from it and the
 * session user. The payload goes to executeOrQueueAction as "save_expense" with the online flag,
 * and a sync is then requested. Any failure, including each validation message, is caught and
 * written to status as "ERROR: ..."; on success the entry fields are cleared. savingExpense is
 * reset to false on every exit.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class SaveExpenseAction(
    private val user: SessionUser,
    private val idBodega: Int,
    private val idCuentaPuc: Int,
    private val currentContext: Context,
    private val isOnline: Boolean,
    private val selectedBodega: MutableState<JSONObject?>,
    private val total: MutableState<String>,
    private val concepto: MutableState<String>,
    private val soporteBase64: MutableState<String>,
    private val esGastoGeneralEmpresa: Boolean,
    private val fechaGasto: MutableState<String>,
    private val selectedCuentaPuc: MutableState<JSONObject?>,
    private val descripcion: MutableState<String>,
    private val proveedor: MutableState<String>,
    private val metodoPago: MutableState<String>,
    private val referenciaPago: MutableState<String>,
    private val soporteNombre: MutableState<String>,
    private val status: MutableState<String>,
    private val savingExpense: MutableState<Boolean>,
) {
    /**
     * Checks run in a fixed order, and the first one that fails sets the message shown, so nothing
     * is sent until all of them pass.
     */
    suspend fun save() {
        try {
            if (!canReportExpenseApp(user)) throw Exception("No tiene permiso para reportar gastos.")
            // Admins only need some choice in selectedBodega, the company-wide option included;
            // other users must have a positive assigned idBodega.
            if (isAdminUser(user)) {
                if (selectedBodega.value == null) {
                    throw Exception("Seleccione una bodega o GASTO GENERAL DE LA EMPRESA.")
                }
            } else if (idBodega <= 0) {
                throw Exception("No se pudo identificar la bodega asignada.")
            }

            if (idCuentaPuc <= 0) throw Exception("Seleccione la cuenta PUC asociada al gasto.")
            val valorGasto = parseMoneyValue(total.value)
            if (valorGasto <= 0.0) throw Exception("Ingrese un valor mayor a cero.")
            if (concepto.value.isBlank()) throw Exception("Ingrese el concepto del gasto.")
            if (soporteBase64.value.isBlank()) throw Exception("Debe tomar foto o cargar el documento/foto soporte del gasto.")

            val soporteMime = soporteMimeFromDataUrl(soporteBase64.value)
            val gasto = JSONObject()
            gasto.put("id_gasto", generateId().toString())
            // A fixed noon time is appended to the form's date value.
            gasto.put("fecha_gasto", fechaGasto.value + " 12:00:00")
            // A company-wide expense stores a JSON null warehouse and flag 1; otherwise the
            // numeric idBodega is stored with flag 0.
            if (esGastoGeneralEmpresa) gasto.put("id_bodega", JSONObject.NULL) else gasto.put("id_bodega", idBodega)
            gasto.put("gasto_general_empresa", if (esGastoGeneralEmpresa) 1 else 0)
            gasto.put("id_cuenta", idCuentaPuc)
            gasto.put("cuenta_puc", cuentaPucLabel(selectedCuentaPuc.value ?: JSONObject()))
            gasto.put("id_usuario_registra", user.id)
            gasto.put("concepto", concepto.value)
            gasto.put("descripcion", descripcion.value)
            gasto.put("proveedor", proveedor.value)
            gasto.put("metodo_pago", metodoPago.value)
            gasto.put("referencia_pago", referenciaPago.value)
            gasto.put("total", valorGasto)
            gasto.put("estado", "Registrado")
            // The same support data is copied under three keys, and under a fourth only when its
            // MIME type is an image type.
            gasto.put("soporte_base64", soporteBase64.value)
            gasto.put("support_base64", soporteBase64.value)
            gasto.put("soporte_documento_base64", soporteBase64.value)
            if (soporteMime.startsWith("image/")) gasto.put("soporte_imagen_base64", soporteBase64.value)
            // A blank file name gets a default here and a pending label in soporte_archivo, so
            // both keys are always non-blank.
            gasto.put("soporte_nombre", if (soporteNombre.value.isBlank()) "soporte_gasto" else soporteNombre.value)
            gasto.put("soporte_tipo", soporteMime)
            gasto.put("soporte_archivo", if (soporteNombre.value.isBlank()) "SOPORTE PENDIENTE" else soporteNombre.value)
            // Session details are sent along with the payload; login and email are added only when
            // they are non-blank.
            gasto.put("current_user_id", user.id)
            gasto.put("current_id_rol", user.idRol)
            gasto.put("current_nombre_rol", user.nombreRol)
            gasto.put("current_id_bodega", user.idBodega)
            if (user.username.isNotBlank()) gasto.put("current_user_login", user.username)
            if (user.email.isNotBlank()) gasto.put("current_user_email", user.email)

            val actionResult = executeOrQueueAction(currentContext, "save_expense", gasto, isOnline)
            LocalDb.requestSyncNow(currentContext)
            // Reached only if executeOrQueueAction returned without throwing; its result text is
            // shown as it is.
            status.value = "GASTO GUARDADO: $actionResult"
            // Date, payment method and warehouse choice are left unchanged, so the next entry
            // starts from them.
            concepto.value = ""
            descripcion.value = ""
            proveedor.value = ""
            referenciaPago.value = ""
            total.value = ""
            soporteBase64.value = ""
            soporteNombre.value = ""
            selectedCuentaPuc.value = null
        } catch (e: Exception) {
            status.value = "ERROR: ${e.message}"
        } finally {
            savingExpense.value = false
        }
    }
}
