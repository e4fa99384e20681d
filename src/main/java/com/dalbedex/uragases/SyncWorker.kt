/*
 * WorkManager job that, on the IO dispatcher, flushes queued local actions, then syncs data down,
 * then trims local caches, always in that order.
 */
package com.dalbedex.uragases

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            val (queueOk, _) = LocalDb.flushPendingActions(applicationContext)
            val downOk = LocalDb.syncDownAll(applicationContext)
            LocalDb.trimLocalCachesForPerformance(applicationContext)

            when {
                // Succeeds if either the flush or the download succeeded, and the trim runs either
                // way; only when both fail does WorkManager reschedule the job.
                queueOk || downOk -> Result.success()
                else -> Result.retry()
            }
        }
    }
}
