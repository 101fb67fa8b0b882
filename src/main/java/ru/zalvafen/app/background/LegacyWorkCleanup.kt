/*
 * Cancels two named WorkManager jobs and deletes the radars notification channel. Cancelling or
 * deleting something that is absent does nothing, so repeated calls are harmless.
 */
package ru.zalvafen.app.background

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager

object LegacyWorkCleanup {
    /** Отменяет старые фоновые задания и удаляет их канал уведомлений. */
    fun cancel(context: Context) {
        val work = WorkManager.getInstance(context)
        work.cancelUniqueWork("zalvafen-radars")
        work.cancelUniqueWork("zalvafen-refresh")
        context.getSystemService(NotificationManager::class.java).deleteNotificationChannel("radars")
    }
}
