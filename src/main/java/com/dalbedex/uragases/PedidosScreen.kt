/*
 * Lists pending gas orders and lets the user attend one as a sale. A loading effect syncs when
 * online, then always reads the catalogs and pending orders from the local store. Picking a card
 * fills editable states and stores the order as JSON text, and the sale payload is always rebuilt
 * from that text. After a signature is captured, the sale is sent or queued, the order is dropped
 * from the local list, and a refresh counter reruns the loading effect.
 */
package com.dalbedex.uragases

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PedidosScreen(user: SessionUser, isOnline: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pedidos = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val pedidoSeleccionado = remember { mutableStateOf<JSONObject?>(null) }
    // The selected order as JSON text; payloadPedido and atenderPedido read the order from here,
    // not from pedidoSeleccionado.
    val pedidoSeleccionadoSnapshot = remember { mutableStateOf("") }
    // Holds the captured signature, which the coroutine reads back from state.
    val pedidoFirmaSnapshot = remember { mutableStateOf("") }
    val guardandoPedido = remember { mutableStateOf(false) }
    val showPedidoFirma = remember { mutableStateOf(false) }
    // True while the signature pad is requested; passed to BloquearOrientacion.
    val orientacionFirmaPedido = remember { mutableStateOf(false) }
    val pedidoMarcaId = remember { mutableStateOf("") }
    val pedidoPrecio = remember { mutableStateOf("") }
    // Starts as CONTADO; the installment fields appear only when it is CREDITO.
    val pedidoTipoPago = remember { mutableStateOf("CONTADO") }
    val pedidoMontoPagado = remember { mutableStateOf("") }
    val pedidoNumeroCuotas = remember { mutableStateOf("") }
    val pedidoFechasCuotasStr = remember { mutableStateOf("") }
    val pedidoVaciosRecibidos = remember { mutableStateOf("") }
    val pedidoPresentacionRecibidaId = remember { mutableStateOf("") }
    val pedidoMarcaRecibidaId = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Incremented to rerun the loading effect.
    val refresh = remember { mutableStateOf(0) }
    // Four lists in a fixed order: clients, presentations, brands and zone prices. Destructuring
    // needs at least four entries, and the initial value provides them before loading.
    val catalogos = remember { mutableStateOf<List<List<JSONObject>>>(listOf(emptyList(), emptyList(), emptyList(), emptyList())) }
    val (clientes, presentaciones, marcas, precios) = catalogos.value

    // Online the local cache is synced and the server's pending orders are merged into it; the list is always the local one.
    LaunchedEffect(refresh.value) {
        if (isOnline) {
            try {
                // A failure here or in the fetch sets the error text but does not stop the local
                // list from loading below.
                LocalDb.syncDownAllOrThrow(ctx, user)
                // Asks for up to 1000 rows in one page; rows beyond that page are not fetched.
                val res = ServerApi.get("list", userScopedParams(user, mapOf("table" to "pedidos_pendientes", "q" to "", "page" to "1", "per_page" to "1000")))
                // A response without a rows array saves an empty list.
                withContext(Dispatchers.IO) { savePedidosPendientes(ctx, res.optJSONArray("rows")?.toObjectList().orEmpty()) }
            } catch (e: Exception) {
                // Cancellation is rethrown so the effect ends when refresh changes or the screen
                // leaves.
                if (e is CancellationException) throw e
                error.value = "No se pudieron consultar los pedidos del servidor: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        // Runs offline too, and after a failed sync.
        catalogos.value = withContext(Dispatchers.IO) { catalogosLocales(ctx) }
        pedidos.value = withContext(Dispatchers.IO) {
            localRows(ctx, "pedidos_pendientes").sortedWith(PedidoFechaSolicitudDescendingComparator())
        }
    }
    BloquearOrientacion(orientacionFirmaPedido.value)

    // A linear search comparing the key's string form; null when nothing matches, so callers fall
    // back to empty text or the raw id.
    fun filaPorId(rows: List<JSONObject>, key: String, id: String) = rows.firstOrNull { it.safeString(key) == id }

    // One sale line uses the order's presentation and quantity with the chosen brand and parsed
    // price, plus one returned-empties entry; the order's id_pedido_pen is then added to the sale
    // payload.
    fun payloadPedido(idVenta: Int, firma: String): JSONObject {
        val pedido = JSONObject(pedidoSeleccionadoSnapshot.value)
        val linea = JSONObject().put("id_presentacion", pedido.safeString("id_presentacion").toSafeInt()).put("id_marca", pedidoMarcaId.value.toSafeInt())
            .put("cantidad", pedido.safeString("cantidad").toSafeInt()).put("precio", parseMoneyValue(pedidoPrecio.value))
        val vacios = JSONObject().put("id_presentacion", pedidoPresentacionRecibidaId.value.toSafeInt()).put("id_marca", pedidoMarcaRecibidaId.value.toSafeInt())
            .put("cantidad", pedidoVaciosRecibidos.value.toSafeInt())
        return buildSalePayload(
            ctx, user, idVenta, pedido.safeString("id_cliente"), listOf(linea), listOf(vacios), pedidoTipoPago.value,
            pedidoMontoPagado.value, pedidoNumeroCuotas.value, pedidoFechasCuotasStr.value, firma
        ).put("id_pedido_pen", pedido.opt("id_pedido_pen"))
    }

    // The attend action: the order becomes a sale (sent or queued) and leaves the local pending list.
    fun atenderPedido(firma: String) {
        pedidoFirmaSnapshot.value = firma
        guardandoPedido.value = true
        // Generated once outside the coroutine, so the payload and finalizarPedidoAtendido get the
        // same id.
        val idGeneradoVenta = generateSaleId()
        scope.launch {
            try {
                // Read before sending so the same id later filters the local list.
                val idPedidoPen = JSONObject(pedidoSeleccionadoSnapshot.value).safeString("id_pedido_pen")
                // If this throws, the order is neither removed nor finalized; the exception goes
                // to manejarErrorPedidoAtendido.
                val msgVenta = executeOrQueueAction(ctx, "attend_pending_order", payloadPedido(idGeneradoVenta, pedidoFirmaSnapshot.value), isOnline)
                withContext(Dispatchers.IO) {
                    // Every row with this id is dropped and the whole pending list is rewritten to
                    // the config store.
                    val kept = localRows(ctx, "pedidos_pendientes").filter { it.safeString("id_pedido_pen") != idPedidoPen }
                    LocalDb.saveConfig(ctx, "pedidos_pendientes", JSONArray(kept).toString())
                }
                finalizarPedidoAtendido(
                    msgVenta, ctx, idPedidoPen, idGeneradoVenta, status, pedidoSeleccionado, pedidoSeleccionadoSnapshot, pedidoFirmaSnapshot,
                    guardandoPedido, showPedidoFirma, orientacionFirmaPedido, pedidoMarcaId, pedidoPrecio, pedidoTipoPago, pedidoMontoPagado,
                    pedidoNumeroCuotas, pedidoFechasCuotasStr, pedidoVaciosRecibidos, pedidoPresentacionRecibidaId, pedidoMarcaRecibidaId, refresh
                )
            } catch (e: Exception) {
                manejarErrorPedidoAtendido(e, guardandoPedido, showPedidoFirma, orientacionFirmaPedido, error)
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Pedidos pendientes", fontWeight = FontWeight.Bold, color = corporateGreen)
        if (status.value.isNotBlank()) Text(status.value, color = corporateGreen)
        if (error.value.isNotBlank()) Text(error.value, color = Color.Red)
        val sel = pedidoSeleccionado.value
        // While shown, the signature pad replaces the whole detail form.
        if (showPedidoFirma.value) {
            // Cancelling hides the pad and clears the orientation flag but keeps the selection and
            // the entered fields.
            UragasesSignaturePad(
                busy = guardandoPedido.value,
                onSignatureCaptured = { atenderPedido(it) },
                onCancel = { showPedidoFirma.value = false; orientacionFirmaPedido.value = false }
            )
        } else if (sel != null) {
            val presentacion = filaPorId(presentaciones, "id_presentacion", sel.safeString("id_presentacion"))?.presentacionLabel().orEmpty()
            Text("Atendiendo pedido ${sel.safeString("id_pedido_pen")}: $presentacion × ${sel.safeString("cantidad")}", fontWeight = FontWeight.Bold, color = textColor)
            // A new brand looks up the zone price for the order's bodega and presentation; a blank
            // result keeps the price already typed.
            UragasesDropdown("Marca", filaPorId(marcas, "id_marca", pedidoMarcaId.value)?.marcaLabel().orEmpty(), marcas, MarcaLabel) {
                pedidoMarcaId.value = it.safeString("id_marca")
                precioZona(precios, sel.safeString("id_bodega"), sel.safeString("id_presentacion"), pedidoMarcaId.value).takeIf { p -> p.isNotBlank() }?.let { p -> pedidoPrecio.value = p }
            }
            VentaCampo("Precio", pedidoPrecio, money = true)
            TipoPagoSelector(pedidoTipoPago)
            VentaCampo("Monto pagado", pedidoMontoPagado, money = true)
            if (pedidoTipoPago.value == "CREDITO") CuotasCampos(pedidoNumeroCuotas, pedidoFechasCuotasStr)
            UragasesDropdown("Presentación recibida", filaPorId(presentaciones, "id_presentacion", pedidoPresentacionRecibidaId.value)?.presentacionLabel().orEmpty(), presentaciones, PresentacionLabel) {
                pedidoPresentacionRecibidaId.value = it.safeString("id_presentacion")
            }
            UragasesDropdown("Marca recibida", filaPorId(marcas, "id_marca", pedidoMarcaRecibidaId.value)?.marcaLabel().orEmpty(), marcas, MarcaLabel) {
                pedidoMarcaRecibidaId.value = it.safeString("id_marca")
            }
            // Only digits are kept, so "12a" becomes "12".
            VentaCampo("Vacíos recibidos", pedidoVaciosRecibidos.value) { pedidoVaciosRecibidos.value = it.filter(Char::isDigit) }
            Button(onClick = {
                try {
                    // A dry run with id 0 and no signature: if building the payload throws, its
                    // message is shown and the pad stays closed.
                    payloadPedido(0, "")
                    error.value = ""
                    showPedidoFirma.value = true
                    orientacionFirmaPedido.value = true
                } catch (e: Exception) {
                    error.value = e.message ?: e.javaClass.simpleName
                }
            }, enabled = !guardandoPedido.value, modifier = Modifier.fillMaxWidth()) { Text("Firmar y atender") }
        }
        pedidos.value.forEach { p ->
            key(p.safeString("id_pedido_pen")) {
                // Falls back to the raw client id when the client is not in the catalog.
                val cliente = filaPorId(clientes, "id_cliente", p.safeString("id_cliente"))?.safeString("nombre") ?: p.safeString("id_cliente")
                val presentacion = filaPorId(presentaciones, "id_presentacion", p.safeString("id_presentacion"))?.presentacionLabel().orEmpty()
                val marca = filaPorId(marcas, "id_marca", p.safeString("id_marca"))?.marcaLabel().orEmpty()
                // Fills the form from the order. The brand and the returned brand and presentation
                // default to the ordered ones, empties default to the ordered quantity, and the
                // price is the zone price, which may be blank. Payment type, amount paid and
                // installments are not reset.
                Card(onClick = {
                    pedidoSeleccionado.value = p
                    pedidoSeleccionadoSnapshot.value = p.toString()
                    pedidoMarcaId.value = p.safeString("id_marca")
                    pedidoPrecio.value = precioZona(precios, p.safeString("id_bodega"), p.safeString("id_presentacion"), p.safeString("id_marca"))
                    pedidoPresentacionRecibidaId.value = p.safeString("id_presentacion")
                    pedidoMarcaRecibidaId.value = p.safeString("id_marca")
                    pedidoVaciosRecibidos.value = p.safeString("cantidad")
                }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Pedido #${p.safeString("id_pedido_pen")} · $cliente · $presentacion $marca × ${p.safeString("cantidad")} · ${p.safeString("fecha_solicitud")}",
                        modifier = Modifier.padding(8.dp)
                    )
                }
            }
        }
    }
}
