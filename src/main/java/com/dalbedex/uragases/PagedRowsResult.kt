/*
 * Holds one page of JSON rows, its paging counts, and whether the server supplied it.
 */
package com.dalbedex.uragases

import org.json.JSONObject

data class PagedRowsResult(
    val rows: List<JSONObject>,
    val total: Int,
    val page: Int,
    val perPage: Int,
    val pages: Int,
    val fromServer: Boolean,
)
