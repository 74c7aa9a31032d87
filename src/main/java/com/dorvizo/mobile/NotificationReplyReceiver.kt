/*
 * Handles the two actions on chat notifications: an inline typed reply and Mark as read. Each
 * broadcast carries the conversation and notification ids, plus optional workspace, scope,
 * reply-target and server-notification extras. The reply path first rewrites the notification to
 * echo the text. It then posts the text to the server on a background coroutine and rewrites the
 * notification again to show success or failure. Mark as read cancels the local notification at
 * once, then clears the unread flags on the server. Both network paths hold the broadcast open
 * with goAsync, and a test flag runs the same code without any network calls.
 */
package com.dorvizo.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class NotificationReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a conversation id there is nothing to post to, tag or cancel, so the broadcast
        // is dropped with no visible effect.
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return
        // Every notify and cancel below uses the pair (conversationId, notificationId). With this
        // hash fallback, the echo, the result and the final cancel all replace one and the same
        // notification.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, conversationId.hashCode())
        val workspaceId = intent.getStringExtra(EXTRA_WORKSPACE_ID)
        val scope = intent.getStringExtra(EXTRA_SCOPE)
        val replyToMessageId = intent.getStringExtra(EXTRA_REPLY_TO_MESSAGE_ID)
        // This title is used only on the echo and success notifications; the test and failure
        // notifications set their own titles.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "AI Workforce"
        // The server-side notification id travels with the broadcast so Mark as
        // read can settle the server-side flag, not just cancel the local shade.
        val serverNotificationId = intent.getStringExtra(EXTRA_SERVER_NOTIFICATION_ID)
            ?.takeIf { it.isNotBlank() }
        // Self-test broadcasts: same receiver code path, but nothing goes to
        // the network.
        val isTest = intent.getBooleanExtra(EXTRA_TEST, false)
        when (intent.action) {
            ACTION_REPLY -> {
                // The reply is read under KEY_TEXT_REPLY and trimmed, so an input of only spaces
                // becomes empty. The next line then returns before any echo or post happens.
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_TEXT_REPLY)?.toString()?.trim()
                if (text.isNullOrEmpty()) return
                // 1) Immediate local confirmation: the moment the user hits send
                // in the shade, the notification updates to echo what was sent.
                val echo = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                    .setSmallIcon(context.applicationInfo.icon)
                    .setContentTitle(title)
                    .setContentText("Sending: $text")
                    .setRemoteInputHistory(arrayOf(text))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build()
                // A failure to show the echo is swallowed so the send still goes ahead.
                runCatching { NotificationManagerCompat.from(context).notify(conversationId, notificationId, echo) }
                // goAsync keeps the broadcast alive after onReceive returns. The finally block
                // must call finish on every path, or the broadcast stays open until the system
                // times it out.
                val pending = goAsync()
                // A fresh IO-dispatcher scope is created for each broadcast, so the settings read
                // and the network calls stay off the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        if (isTest) {
                            // Self-test flow: prove the typed-reply round trip
                            // with no network at all. The echo above already
                            // confirmed the receiver fired and RemoteInput
                            // returned the text; this update confirms it was
                            // received by the phone. Then fade out.
                            val ok = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                                .setSmallIcon(context.applicationInfo.icon)
                                .setContentTitle("Test notification")
                                .setContentText("Reply works: \"$text\" was received on this phone.")
                                .setRemoteInputHistory(arrayOf(text))
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .build()
                            NotificationManagerCompat.from(context).notify(conversationId, notificationId, ok)
                            // The confirmation stays visible for four seconds before the
                            // notification is removed.
                            delay(4_000)
                            NotificationManagerCompat.from(context).cancel(conversationId, notificationId)
                        } else {
                            // The server is resolved again for each reply, so a change in settings
                            // takes effect on the next send.
                            val server = configuredServer(context)
                            val headers = mutableMapOf<String, String>()
                            // The workspace and scope headers are added only when their extras are
                            // non-blank; otherwise the request goes out without them.
                            if (!workspaceId.isNullOrBlank()) headers["x-workspace-id"] = workspaceId
                            if (!scope.isNullOrBlank()) headers["x-account-scope"] = scope
                            val body = JSONObject()
                            body.put("text", text)
                            // Each broadcast gets a new random clientMessageId, and this code
                            // sends each reply at most once.
                            body.put("clientMessageId", UUID.randomUUID().toString())
                            if (!replyToMessageId.isNullOrBlank()) body.put("replyToMessageId", replyToMessageId)
                            // Authentication is checked on its own so the failure text can tell
                            // "not signed in" apart from "send failed". The && short-circuits, so
                            // no post is made when signed out.
                            val authenticated = MobileApi.isAuthenticated(server)
                            val ok = authenticated && MobileApi.post(server, "/api/chat/conversations/$conversationId/messages", body.toString(), headers)
                            // On failure, a PendingIntent opens MainActivity on the conversation
                            // route. Its request code is notificationId + 103, and
                            // FLAG_UPDATE_CURRENT refreshes the extras of any existing intent with
                            // that code.
                            if (!ok) {
                                // Not signed in or the send failed: tell the user
                                // instead of claiming a send that never happened.
                                val openApp = PendingIntent.getActivity(
                                    context,
                                    notificationId + 103,
                                    Intent(context, MainActivity::class.java)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        .putExtra(
                                            ChatPushService.EXTRA_ROUTE,
                                            "/chat/$conversationId"
                                        ),
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                )
                                // The failure notification replaces the echo under the same tag
                                // and id. Unlike the success case, it is never cancelled here; it
                                // stays until tapped, when auto-cancel removes it.
                                val failure = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                                    .setSmallIcon(context.applicationInfo.icon)
                                    .setContentTitle("Couldn't send reply")
                                    .setContentText(
                                        if (authenticated) "Tap to open the conversation and try again"
                                        else "Open the app and sign in, then try again"
                                    )
                                    .setContentIntent(openApp)
                                    .setAutoCancel(true)
                                    .build()
                                NotificationManagerCompat.from(context).notify(conversationId, notificationId, failure)
                            } else {
                                // 2) Confirmed by the server: the post succeeded,
                                // so rewrite the shade to show it and fade out
                                // after a beat.
                                val done = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                                    .setSmallIcon(context.applicationInfo.icon)
                                    .setContentTitle(title)
                                    .setContentText("Replied: $text")
                                    .setRemoteInputHistory(arrayOf(text))
                                    .setPriority(NotificationCompat.PRIORITY_LOW)
                                    .build()
                                NotificationManagerCompat.from(context).notify(conversationId, notificationId, done)
                                // The "Replied" state shows for 1.8 seconds before the
                                // notification is cleared.
                                delay(1_800)
                                NotificationManagerCompat.from(context).cancel(conversationId, notificationId)
                            }
                        }
                    } finally {
                        // This runs after success, failure or an exception, so the async broadcast
                        // is always released.
                        pending.finish()
                    }
                }
            }
            ACTION_MARK_READ -> {
                // The local cancel happens before any network work, so the shade clears even in
                // test mode or when the server calls fail.
                NotificationManagerCompat.from(context).cancel(conversationId, notificationId)
                // Test broadcasts return before goAsync, so no pending result is opened that would
                // need finishing.
                if (isTest) return
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val server = configuredServer(context)
                        val headers = mutableMapOf<String, String>()
                        if (!workspaceId.isNullOrBlank()) headers["x-workspace-id"] = workspaceId
                        if (!scope.isNullOrBlank()) headers["x-account-scope"] = scope
                        // Clear the server's unread marker for this conversation
                        // and, if known, the server notification.
                        MobileApi.post(server, "/api/chat/conversations/$conversationId/read", "{}", headers)
                        // The second call runs only when a non-blank server notification id was
                        // supplied. The Boolean results of both posts are ignored.
                        if (serverNotificationId != null) {
                            MobileApi.post(server, "/api/chat/notifications/$serverNotificationId/read", "{}", headers)
                        }
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    /**
     * Takes the first saved company server from the settings flow and validates it. A missing
     * value, or one that validation rejects, falls back to the built-in default server string.
     */
    private suspend fun configuredServer(context: Context): String {
        val saved = ServerSettings(context.applicationContext).companyServer.firstOrNull()
        return CompanyServer.validated(saved ?: "https://aiintelligence.in")?.toString() ?: "https://aiintelligence.in"
    }

    /**
     * The action strings and extra keys must match those put on the broadcast intents.
     * KEY_TEXT_REPLY must equal the key the RemoteInput was built with, or the reply reads as null
     * and is dropped.
     */
    companion object {
        const val ACTION_REPLY = "com.dorvizo.mobile.ACTION_REPLY"
        const val ACTION_MARK_READ = "com.dorvizo.mobile.ACTION_MARK_READ"
        const val EXTRA_CONVERSATION_ID = "conversationId"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
        const val EXTRA_WORKSPACE_ID = "workspaceId"
        const val EXTRA_SCOPE = "scope"
        const val EXTRA_REPLY_TO_MESSAGE_ID = "replyToMessageId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_SERVER_NOTIFICATION_ID = "serverNotificationId"
        const val EXTRA_TEST = "test"
        const val KEY_TEXT_REPLY = "key_text_reply"
    }
}
