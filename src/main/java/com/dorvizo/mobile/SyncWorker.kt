/*
 * Runs as a background coroutine job that fetches the notification list from the configured
 * company server and turns unread entries it has not shown before into Android notifications.
 * doWork checks the sync setting and the POST_NOTIFICATIONS permission, validates the server URL,
 * then fetches and parses the JSON. It filters entries through ShownNotifications, then splits
 * them into per-conversation alerts and one summary alert. A failed fetch asks for a retry; every
 * other early exit reports success, so disabled settings or bad data do not cause the job to run
 * again.
 */
package com.dorvizo.mobile

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.firstOrNull
import org.json.JSONObject
import android.content.Context

const val WORK_NAME = "ai-workforce-sync"

private const val CHANNEL_ID = "ai_workforce_activity"

/**
 * Asks the company AI Workforce server for any new agent/activity
 * notifications and surfaces them as native Android notifications.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val settings = ServerSettings(applicationContext)
        // firstOrNull reads only the setting's current value, and a missing value counts as
        // disabled.
        val enabled = settings.backgroundSyncEnabled.firstOrNull() == true
        if (!enabled) return Result.success()

        // Only alert if the user has granted the permission.
        if (!MobileCapabilities.hasPostNotifications(applicationContext)) {
            return Result.success()
        }

        val configuredServer = settings.companyServer.firstOrNull() ?: "https://workforce.example"
        val serverUrl = CompanyServer.validated(configuredServer)
            ?: return Result.success()
        // A null body is treated as a passing failure, so WorkManager is asked to run the job
        // again later.
        val responseBody = MobileApi.get(serverUrl.toString(), "/api/chat/notifications")
            ?: return Result.retry()

        val data = try {
            JSONObject(responseBody)
        } catch (_: Exception) {
            return Result.success()
        }

        val notes = data.optJSONArray("notifications") ?: return Result.success()
        val unread = mutableListOf<JSONObject>()
        for (index in 0 until notes.length()) {
            val note = notes.getJSONObject(index)
            val id = note.optString("id")
            // isNull is true both for a JSON null and for a missing readAt key, so either case
            // counts as unread.
            val isRead = !note.isNull("readAt")
            // Only raise notifications we haven't shown before. Track
            // every unread one whose server id isn't yet in the persistent shown-set.
            if (!isRead && id.isNotBlank() && !ShownNotifications.contains(applicationContext, id)) {
                unread.add(note)
            }
        }
        if (unread.isEmpty()) return Result.success()

        // Raise up to 5 alerts (oldest first so "newest" lands on top), each deep-linking to its
        // chat. If a notification lacks a conversationId, fall back to one summary alert.
        val (threaded, loose) = unread.partition { !it.isNull("conversationId") && it.optString("conversationId").isNotBlank() }
        // take(5) keeps the first five in server order, and reversing them posts the fifth first,
        // so for entries A to E, A is posted last.
        for (note in threaded.take(5).reversed()) {
            val conversationId = note.optString("conversationId")
            // optString turns a JSON null into the text "null", so that text is dropped along with
            // blanks.
            val messageId = note.optString("messageId").takeUnless { it.isBlank() || it == "null" }
            val workspaceId = note.optString("workspaceId").takeUnless { it == "null" }.orEmpty()
            val contextType = note.optString("contextType").takeUnless { it == "null" }
            // For example, conversation c1 with message m9 gives /chat/c1?m=m9, and with no
            // message it gives /chat/c1.
            val target = "/chat/$conversationId" + (messageId?.let { "?m=$it" }.orEmpty())
            presentChatNotification(applicationContext, mapOf(
                "title" to note.optString("title", "AI Workforce"),
                "body" to note.optString("message", ""),
                "conversationId" to conversationId,
                "messageId" to (messageId ?: ""),
                "organizationId" to workspaceId,
                "contextType" to (contextType ?: ""),
                "notificationId" to note.optString("id"),
                "url" to target,
            ))
        }
        if (loose.isNotEmpty()) {
            val note = loose.first()
            // All loose entries collapse into one alert that shows the first entry's title and
            // message along with the total count.
            notify(note.optString("title", "AI Workforce"), note.optString("message", ""), loose.size)

            // Record the summarised ones so they don't re-alert next time.
            for (looseNote in loose) ShownNotifications.remember(applicationContext, looseNote.optString("id"))
        }
        return Result.success()
    }

    private fun notify(title: String, message: String, unread: Int) {
        if (!MobileCapabilities.hasPostNotifications(applicationContext)) return
        ensureChannel()
        // With unread = 3, the title becomes "Title (+2 more)"; a single entry keeps the plain
        // title.
        val contentTitle = if (unread > 1) "$title (+${unread - 1} more)" else title

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(contentTitle)
            .setContentText(message)
            .setAutoCancel(true)
            .build()

        // Because the id is fixed, each new summary replaces the previous one instead of stacking
        // beside it.
        NotificationManagerCompat.from(applicationContext).notify(1001, notification)
    }

    private fun ensureChannel() {
        val manager = applicationContext.getSystemService(NotificationManager::class.java) ?: return
        // Returns early once the channel exists, so it is created only on the first run.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "AI employee activity",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }
}
