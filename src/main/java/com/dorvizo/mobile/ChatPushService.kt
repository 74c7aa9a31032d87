/*
 * Receives Firebase pushes, turns chat data messages into a posted notification with reply and
 * mark-as-read actions, and hands new push tokens to PushSupport. handleIntent diverts any message
 * carrying a conversationId straight to onMessageReceived, which passes the payload to
 * presentChatNotification. That function ensures the channel exists, optionally downloads an
 * image, builds a picture or messaging card and posts it tagged by conversation. Both actions are
 * broadcasts to NotificationReplyReceiver carrying conversation, workspace, scope and server ids
 * as extras. refreshPushToken fetches the current token on demand and passes it to the same
 * PushSupport calls as onNewToken.
 */
package com.dorvizo.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL

class ChatPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushSupport.saveToken(applicationContext, token)
        PushSupport.notifyTokenToWeb(token)
    }

    /**
     * Chat pushes skip the superclass handling, including its automatic display of notification
     * payloads while the app is in the background, so the app always draws its own card.
     */
    override fun handleIntent(intent: Intent) {
        val extras = intent.extras
        // Only the normal and direct-boot receive actions that carry a conversationId key count as
        // chat data; everything else keeps the default handling.
        val isChatData = extras != null &&
            (intent.action == ACTION_MESSAGE || intent.action == ACTION_MESSAGE_DIRECT_BOOT) &&
            extras.containsKey("conversationId")
        if (!isChatData) {
            super.handleIntent(intent)
            return
        }

        // Works on a copy of the extras and drops the wake-lock id key so it is not carried into
        // the message built from the bundle.
        val dataOnly = Bundle(extras)
        dataOnly.remove("androidx.contentpager.content.wakelockid")
        onMessageReceived(RemoteMessage(dataOnly))
    }

    /**
     * Title, body and image from a notification payload serve only as fallbacks when the data map
     * lacks them.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        presentChatNotification(
            context = applicationContext,
            data = message.data,
            fallbackTitle = message.notification?.title,
            fallbackBody = message.notification?.body,
            fallbackImageUrl = message.notification?.imageUrl?.toString(),
        )
    }

    companion object {
        private const val ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE"
        private const val ACTION_MESSAGE_DIRECT_BOOT = "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT"
        const val EXTRA_ROUTE = "route"
    }
}

/** Creates the high-importance channel used by chat pushes. Safe to call repeatedly. */
fun ensureChatChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // An existing channel is left as it is, so its importance and alert settings are not reapplied
    // over any changes the user made.
    if (manager.getNotificationChannel(CHAT_CHANNEL_ID) != null) return
    NotificationChannel(
        CHAT_CHANNEL_ID,
        "Chat Messages",
        NotificationManager.IMPORTANCE_HIGH,
    ).apply {
        description = "Instant notifications for chat messages and replies"
        enableLights(true)
        enableVibration(true)
        setShowBadge(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }.also { manager.createNotificationChannel(it) }
}

fun refreshPushToken(context: Context) {
    // With no initialized FirebaseApp the request is skipped, since FirebaseMessaging.getInstance
    // would fail without one.
    if (FirebaseApp.getApps(context).isEmpty()) return
    try {
        // The token arrives asynchronously; a null or blank token is ignored, and any failure
        // while requesting it is swallowed.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) {
                PushSupport.saveToken(context, token)
                PushSupport.notifyTokenToWeb(token)
            }
        }
    } catch (e: Throwable) {
    }
}

fun presentChatNotification(
    context: Context,
    data: Map<String, String>,
    fallbackTitle: String? = null,
    fallbackBody: String? = null,
    fallbackImageUrl: String? = null,
) {
    // A title is required: the data title comes first, then the notification title. Example: data
    // title "" with fallbackTitle "Team" gives "Team"; if both are missing or blank, nothing is
    // posted.
    val title = data["title"]?.takeIf { it.isNotBlank() } ?: fallbackTitle?.takeIf { it.isNotBlank() } ?: return
    // The data body is used whenever the key exists, even if blank; the fallback applies only when
    // the key is absent, and otherwise the body is empty.
    val body = data["body"] ?: fallbackBody.orEmpty()
    val route = PushSupport.safeRoute(data["url"]) ?: "/chat"
    val conversationId = data["conversationId"]?.takeIf { it.isNotBlank() } ?: "general"
    val replyToMessageId = data["messageId"]?.takeIf { it.isNotBlank() }
    val workspaceId = data["organizationId"]?.takeIf { it.isNotBlank() }
    // Scope is "individual" only for the exact value INDIVIDUAL; lower-case "individual" or a
    // missing value means organization.
    val scope = if (data["contextType"] == "INDIVIDUAL") "individual" else "organization"
    val imageUrl = data["imageUrl"]?.takeIf { it.isNotBlank() } ?: fallbackImageUrl
    val serverNotificationId = data["notificationId"]?.takeIf { it.isNotBlank() }
    // Only the string "1" marks a test push; "true" does not.
    val isTest = data["test"] == "1"

    ensureChatChannel(context)
    // One id per conversation, so a new message replaces that conversation's earlier card instead
    // of stacking; a missing conversationId shares the id of "general".
    val notificationId = conversationId.hashCode()
    val appIntent = Intent(context, MainActivity::class.java).apply {
        // CLEAR_TOP with SINGLE_TOP hands the route to an already running MainActivity as a new
        // intent instead of stacking a second copy.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(ChatPushService.EXTRA_ROUTE, route)
    }
    // A request code per conversation keeps each conversation's PendingIntent separate, while
    // FLAG_UPDATE_CURRENT refreshes its route extra on every push.
    val appPendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        appIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // The download is best effort: an exception, a non-2xx status or an undecodable stream leaves
    // bitmap null, and the messaging-style card is used instead.
    val bitmap = imageUrl?.takeIf { it.isNotBlank() }?.let { url ->
        try {
            val parsed = URL(url)
            (parsed.openConnection() as HttpURLConnection).run {
                doInput = true
                connectTimeout = 7_000
                readTimeout = 7_000
                instanceFollowRedirects = true
                // WebView cookies for the image URL are attached only over https, letting images
                // that need the web session load without sending cookies over plain http.
                if (parsed.protocol.equals("https", ignoreCase = true)) {
                    CookieManager.getInstance().getCookie(parsed.toString())
                        ?.takeIf { it.isNotBlank() }
                        ?.let { setRequestProperty("Cookie", it) }
                }
                try {
                    connect()
                    // The body is read only for 2xx responses and closed by use; the disconnect in
                    // finally runs on every path.
                    if (responseCode !in 200..299) null else inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    disconnect()
                }
            }
        } catch (e: Throwable) {
            null
        }
    }

    // Message card
    val builder = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
        .setSmallIcon(context.applicationInfo.icon)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setContentIntent(appPendingIntent)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())

    if (bitmap != null) {
        builder.setLargeIcon(bitmap)
        // bigLargeIcon(null) hides the large icon in the expanded view so the picture is not shown
        // twice.
        builder.setStyle(
            NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap)
                .bigLargeIcon(null as Bitmap?)
                .setBigContentTitle(title)
                .setSummaryText(body),
        )
    } else {
        // Without an image, the message appears as a one-to-one conversation from a sender named
        // by the title and keyed by conversationId.
        val currentUser = Person.Builder().setName("You").setKey("current_user").build()
        val sender = Person.Builder().setName(title).setKey(conversationId).build()
        builder.setStyle(
            NotificationCompat.MessagingStyle(currentUser)
                .setConversationTitle(title)
                .setGroupConversation(false)
                .addMessage(body, System.currentTimeMillis(), sender),
        )
    }

    val remoteInput = RemoteInput.Builder(NotificationReplyReceiver.KEY_TEXT_REPLY)
        .setLabel("Reply...")
        .build()
    // Null workspace, reply-to and server ids are still put as extras, and notificationId is the
    // same value used to post the card.
    val replyIntent = Intent(context, NotificationReplyReceiver::class.java).apply {
        action = NotificationReplyReceiver.ACTION_REPLY
        putExtra(NotificationReplyReceiver.EXTRA_CONVERSATION_ID, conversationId)
        putExtra(NotificationReplyReceiver.EXTRA_NOTIFICATION_ID, notificationId)
        putExtra(NotificationReplyReceiver.EXTRA_TITLE, title)
        putExtra(NotificationReplyReceiver.EXTRA_WORKSPACE_ID, workspaceId)
        putExtra(NotificationReplyReceiver.EXTRA_SCOPE, scope)
        putExtra(NotificationReplyReceiver.EXTRA_REPLY_TO_MESSAGE_ID, replyToMessageId)
        putExtra(NotificationReplyReceiver.EXTRA_SERVER_NOTIFICATION_ID, serverNotificationId)
        putExtra(NotificationReplyReceiver.EXTRA_TEST, isTest)
    }
    // Must be mutable because the system writes the typed reply into this intent. Offsets keep the
    // request codes apart: for notificationId 5 the content, reply and mark-read codes are 5, 106
    // and 107.
    val replyPendingIntent = PendingIntent.getBroadcast(
        context,
        notificationId + 101,
        replyIntent,
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // setShowsUserInterface(false) marks the reply as handled without opening the app.
    val replyAction = NotificationCompat.Action.Builder(0, "Reply", replyPendingIntent)
        .addRemoteInput(remoteInput)
        .setAllowGeneratedReplies(true)
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        .setShowsUserInterface(false)
        .build()
    builder.addAction(replyAction)

    val markReadIntent = Intent(context, NotificationReplyReceiver::class.java).apply {
        action = NotificationReplyReceiver.ACTION_MARK_READ
        putExtra(NotificationReplyReceiver.EXTRA_CONVERSATION_ID, conversationId)
        putExtra(NotificationReplyReceiver.EXTRA_NOTIFICATION_ID, notificationId)
        putExtra(NotificationReplyReceiver.EXTRA_WORKSPACE_ID, workspaceId)
        putExtra(NotificationReplyReceiver.EXTRA_SCOPE, scope)
        putExtra(NotificationReplyReceiver.EXTRA_SERVER_NOTIFICATION_ID, serverNotificationId)
        putExtra(NotificationReplyReceiver.EXTRA_TEST, isTest)
    }
    // Immutable, since nothing is added to this intent when it is sent.
    val markReadPendingIntent = PendingIntent.getBroadcast(
        context,
        notificationId + 102,
        markReadIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val markReadAction = NotificationCompat.Action.Builder(0, "Mark as read", markReadPendingIntent)
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
        .setShowsUserInterface(false)
        .build()
    builder.addAction(markReadAction)

    val notification = builder.build()

    try {
        // The pair of tag and id identifies the card, so reposting with the same conversationId
        // overwrites it.
        NotificationManagerCompat.from(context).notify(conversationId, notificationId, notification)
    } catch (e: Throwable) {
        // Failures while posting the notification are ignored.
    }
    // Recorded only when the push carried a server notificationId, and it runs even if notify
    // threw.
    serverNotificationId?.let { ShownNotifications.remember(context, it) }
}

/**
 * The channel id shared by ensureChatChannel and every builder; a channel already created with
 * this id keeps its first settings.
 */
const val CHAT_CHANNEL_ID = "chat_messages_v1"
