/*
 * Passes remote pending-loan search results, with context and user, unchanged to
 * mergePendingLoanSearchCachePreservingQueue.
 */
package com.dalbedex.uragases

import android.content.Context

import org.json.JSONObject

internal fun mergePendingLoanSearch(
    context: Context,
    user: SessionUser,
    remote: List<JSONObject>
): List<JSONObject> {
    return mergePendingLoanSearchCachePreservingQueue(
        context,
        user,
        remote
    )
}
