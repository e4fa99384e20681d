/*
 * Data class describing a module: its table, primary key name, field lists and icon.
 */
package com.dalbedex.uragases

data class ModuleConfig(
    val key: String,
    val title: String,
    val table: String,
    val primaryKey: String,
    val fields: List<String>,
    val mainFields: List<String>,
    val icon: String
)
