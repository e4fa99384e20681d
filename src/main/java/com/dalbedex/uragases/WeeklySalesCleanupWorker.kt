/*
 * WorkManager job that only trims local caches on the IO dispatcher and reports success once the
 * trim returns.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WeeklySalesCleanupWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            // Recorta las cachés locales para mantener el rendimiento.
            LocalDb.trimLocalCachesForPerformance(applicationContext)
            // The trim has no result to check, so this job never asks WorkManager for a retry.
            Result.success()
        }
    }
}
