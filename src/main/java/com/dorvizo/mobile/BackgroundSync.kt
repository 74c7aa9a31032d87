/*
 * Registers and cancels one periodic SyncWorker job; both methods address the same unique work
 * name, so they act on that single job.
 */
package com.dorvizo.mobile

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schedules SyncWorker as unique periodic work every 15 minutes. */
object BackgroundSync {
    fun schedule(context: Context) {
        val work = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP leaves an already scheduled job untouched, so calling schedule again does not
        // restart its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
