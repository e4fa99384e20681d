/*
 * Reads the cartera overview snapshot LocalDb saved for this user and bodega scope; the result may
 * be null.
 */
package com.dalbedex.uragases

import android.content.Context

/**
 * Returns what LocalDb holds for this user and bodega scope.
 */
fun cachedCarteraOverview(currentContext: Context, user: SessionUser, overviewScopeBodega: Int): LocalDb.SummarySnapshot? {
    return LocalDb.loadCarteraOverview(currentContext, user, overviewScopeBodega)
}
