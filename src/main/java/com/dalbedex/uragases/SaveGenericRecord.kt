/*
 * Saves one generic module form. Each field is normalized by type, then rules specific to the
 * clientes and wp_users tables are applied, and blank user-owned fields are filled from the
 * logged-in user. The data is wrapped in a body carrying the table, primary key, edited id and
 * actor. Users are sent straight to the server; every other table goes through
 * executeOrQueueAction. On success the form closes and refreshKey changes on the main thread; any
 * exception becomes the error text.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveGenericRecord(config:ModuleConfig,user:SessionUser,currentContext:Context,isOnline:Boolean,form:MutableState<Map<String,String>>,editing:MutableState<JSONObject?>,status:MutableState<String>,showForm:MutableState<Boolean>,refreshKey:MutableState<Int>,error:MutableState<String?>){
try{val datos=JSONObject()
form.value.forEach{(key,value)->
// El cambio de contraseña es opcional al editar: si queda vacío no se envía para no borrarla.
if(config.table=="wp_users"&&key=="user_pass"&&value.isBlank()&&editing.value!=null){
return@forEach
}
// Money fields go through parseMoneyValue, estado_cilindro is stored as its label, and every other
// field through normalizeTextForSave.
val normalizedValue= when{
key in moneyFieldNames->parseMoneyValue(value)
key=="estado_cilindro"->estadoCilindroLabel(value)
else->normalizeTextForSave(key,value)
}
datos.put(key,normalizedValue)
}
if(config.table=="clientes"){
val municipioConfirmado=datos.optString("municipio").trim()
// Se envían alias del municipio bajo varios nombres de campo.
datos.put("municipio",municipioConfirmado)
datos.put("municipio_cliente",municipioConfirmado)
datos.put("cliente_municipio",municipioConfirmado)
datos.put("ciudad",municipioConfirmado)
// When editing, the id comes from the row being edited, so the duplicate search below skips the
// client itself.
val idClienteActual=(editing.value?.safeString("id_cliente")?:datos.optString("id_cliente")).trim()
// A blank bodega falls back to the user's bodega when it is positive; otherwise it stays blank and
// validation rejects it.
val bodegaCliente=datos.optString("id_bodega").trim().ifBlank{if(user.idBodega>0)user.idBodega.toString()else""}
datos.put("id_bodega",bodegaCliente)
// Administrators get the edit rules, needing only bodega, identificación and nombre. Validation
// and the duplicate search use this bodega, which the override for non-admin fixed-bodega users
// below may still replace.
requiredClientValidationErrorFromData(datos,isAdminUser(user))?.let{throw Exception(it)}
// No puede haber dos clientes con el mismo número de identificación
// en la misma bodega. Sí se permite repetir entre bodegas distintas.
val identificacionCliente=datos.optString("identificacion").trim()
// Only the locally cached clientes are searched. Equal identificación, equal bodega and a
// different id_cliente count as a duplicate.
val dupLocal=localRows(currentContext,"clientes").firstOrNull{
it.safeString("identificacion").trim()==identificacionCliente&&
it.safeString("id_bodega").trim()==bodegaCliente&&
it.safeString("id_cliente").trim()!=idClienteActual
}
if(dupLocal!=null)throw Exception("Ya existe un cliente con esa identificación en esta misma bodega. Puede existir en otra bodega, pero no repetirse en la misma.")
}
if(config.table=="wp_users"){
if(datos.optString("user_login").isBlank())throw Exception("El usuario es obligatorio")
// A password is required only when creating a user.
if(editing.value==null){
val passwordNueva=datos.optString("user_pass")
if(passwordNueva.isBlank())throw Exception("La contraseña es obligatoria para crear usuario")
}
if(datos.optString("Rol").isBlank())throw Exception("Debe seleccionar un rol")
// Si el formulario no trae estado del usuario, se guarda como "0".
if(!datos.has("user_status")||datos.optString("user_status").isBlank())datos.put("user_status","0")
// These columns are never sent, whatever the form holds.
datos.remove("user_registered")
datos.remove("user_url")
datos.remove("user_activation_key")
datos.remove("user_nicename")
}
// Filled from the logged-in user only when the module has this field and the form left it blank.
if("id_usuario" in config.fields&&datos.optString("id_usuario").isBlank())datos.put("id_usuario",user.id)
// Usuario receptor: si viene vacío se toma el usuario logueado.
if("id_usuario_recibe" in config.fields&&datos.optString("id_usuario_recibe").isBlank())datos.put("id_usuario_recibe",user.id)
// Empleado que reparte: si viene vacío se toma el usuario logueado.
if("id_usuario_reparte" in config.fields&&datos.optString("id_usuario_reparte").isBlank())datos.put("id_usuario_reparte",user.id)
// En formularios donde hay campo de empleado, se toma el usuario logueado automáticamente.
if("id_empleado_atendiendo" in config.fields&&datos.optString("id_empleado_atendiendo").isBlank())datos.put("id_empleado_atendiendo",user.id)
// Un usuario no administrador de bodega fija queda amarrado a su propia bodega:
// al guardar se fuerza id_bodega = bodega del usuario logueado.
if(!isAdminUser(user)&&!currentContext.bodegaIsMovil(user.idBodega)&&"id_bodega" in config.fields)datos.put("id_bodega",user.idBodega)
// The body carries the table and primary key name, so one save path serves every module.
val body=JSONObject()
body.put("table",config.table)
body.put("pk",config.primaryKey)
body.put("data",datos)
// On an edit the id is the edited row's primary key value, with the form's value as the fallback.
if(editing.value!=null)body.put("id",editing.value?.safeString(config.primaryKey)?:datos.optString(config.primaryKey))
body.put("current_user_id",user.id)
body.put("current_id_rol",user.idRol)
body.put("current_nombre_rol",user.nombreRol)
// Reafirma la bodega del usuario.
body.put("current_id_bodega",user.idBodega)
// The message returned by whichever path ran becomes the status text.
val msg=if(config.table=="wp_users")saveSystemUserDirectToServer(currentContext,body,isOnline)else executeOrQueueAction(currentContext,"save",body,isOnline)
// The UI states are written on Main. Incrementing refreshKey tells whatever observes it that the
// data changed.
withContext(Dispatchers.Main){status.value=msg;showForm.value=false;editing.value=null;refreshKey.value++}
}catch(e:Exception){withContext(Dispatchers.Main){error.value="Error: ${e.message?:e.javaClass.simpleName}"}}
}
