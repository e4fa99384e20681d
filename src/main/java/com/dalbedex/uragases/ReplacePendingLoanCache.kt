/*
 * Delegates replacement of the user's pending-loan cache with remote rows, returning the
 * delegate's list.
 */
package com.dalbedex.uragases

import android.content.Context
import org.json.JSONObject

internal fun replacePendingLoanCache(
        context: Context,
        user: SessionUser,
        remote: List<JSONObject>
    ): List<JSONObject> = replacePendingLoanServerCachePreservingQueue(context, user, remote)
