package com.altarel.tracker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Run by WorkManager at the scheduled time, whether or not the app process is open.
 */
class NudgeWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val c = applicationContext
        // Disabled reminders still report success, so WorkManager does not retry the work.
        if (!Reminders.enabled(c)) return Result.success()
        // Any other kind, including a missing one, falls through to the morning reminder.
        if (inputData.getString("kind") == "evening") {
            val (title, body) = Reminders.composeEvening(c)
            Reminders.show(c, 1002, title, body)
        } else {
            val (title, body) = Reminders.composeMorning(c)
            Reminders.show(c, 1001, title, body)
        }
        return Result.success()
    }
}
