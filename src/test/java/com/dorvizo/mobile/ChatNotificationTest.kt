/*
 * Runs ChatPushService under Robolectric against CompanyServerStub, and checks the notification
 * shade and what the stub received. Before each test, notification n1 is put on the stub, the
 * stub's URL is stored and cookies are cleared, so every test starts signed out. Pushes are fed in
 * as raw intents, and actions are fired by sending their PendingIntents with a fill-in intent.
 * Replies and mark-as-read finish on other threads, so results are awaited with Screen.idleUntil.
 */
package com.dorvizo.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.dorvizo.mobile.stubs.CompanyServerStub
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** Chat pushes become notifications, whose Reply and Mark as read reach the company server. */
@RunWith(RobolectricTestRunner::class)
class ChatNotificationTest {
    private val app get() = Screen.app
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh stub, closed in stop().
     */
    private val server = CompanyServerStub()
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    /**
     * Cards are expected under tag c1 with the conversation id's hash as the id, which gives one
     * card per conversation.
     */
    private val id = "c1".hashCode()

    @Before
    fun start() {
        server.trust()
        server.notifications += CompanyServerStub.Notification("n1", "Ava", "Ready?", "c1", "m1", "w1", "INDIVIDUAL")
        runBlocking { ServerSettings(app).setCompanyServer(server.url) }
        CookieManager.getInstance().removeAllCookies(null)
    }

    @After
    fun stop() = server.close()

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(ChatPushService::class.java).create().get()
        val extras = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        // Extras of a receive intent arrive as the push's data fields.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras))
    }

    /**
     * test set to 1 marks a test push, whose reply is answered on the phone.
     */
    private fun chatPush(test: Boolean = false) = push("conversationId" to "c1", "title" to "Ava", "body" to "Ready?",
        "messageId" to "m1", "organizationId" to "w1", "contextType" to "INDIVIDUAL", "notificationId" to "n1",
        "url" to "/chat/c1?m=m1", "test" to if (test) "1" else "0")

    private fun shown(): Notification? = shade.getNotification("c1", id)

    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun tapAction(index: Int, reply: String? = null) {
        val fillIn = Intent()
        if (reply != null) {
            // Adds the reply under key_text_reply, as the system does when text is typed into the
            // card.
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("key_text_reply").build()), fillIn,
                Bundle().apply { putCharSequence("key_text_reply", reply) })
        }
        // Index 0 is Reply and 1 is Mark as read, the order asserted below.
        shown()!!.actions[index].actionIntent.send(app, 0, fillIn)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun chatPushPostsOneNotificationPerConversation() {
        // A loopback image server lets the picture fetch run without outside network.
        val loopback = InetAddress.getLoopbackAddress()
        val image = HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
            createContext("/a.png") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(File("src/main/res/drawable/ic_launcher.png").readBytes()) } }
            start()
        }
        push("conversationId" to "c1", "title" to "Ava", "body" to "First", "notificationId" to "n0",
            "imageUrl" to "http://${loopback.hostAddress}:${image.address.port}/a.png")
        image.stop(0)
        // The first push carried imageUrl, so it has a picture; the later push without one
        // replaces the card and drops the picture.
        assertNotNull(shown()!!.extras.get(Notification.EXTRA_PICTURE))
        chatPush()
        chatPush() // the same conversation replaces its card
        // Without a title, nothing is posted, so the count stays at one.
        push("conversationId" to "c2", "body" to "no title") // posts nothing
        assertEquals(1, shade.size())
        val n = shown()!!
        assertEquals(CHAT_CHANNEL_ID, n.channelId)
        val card = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
        assertEquals(listOf("Ava", "Ready?"), listOf(card.conversationTitle, card.messages.single().text).map { it.toString() })
        assertNull(n.extras.get(Notification.EXTRA_PICTURE))
        assertEquals("/chat/c1?m=m1", shadowOf(n.contentIntent).savedIntent.getStringExtra("route"))
        assertEquals(listOf("Reply", "Mark as read"), n.actions.map { it.title.toString() })
        assertTrue(ShownNotifications.contains(app, "n1"))
    }

    @Test
    fun replySendsWhenSignedInAndSaysSoWhenNot() {
        chatPush()
        // A blank reply is ignored and the card keeps its text.
        tapAction(0, reply = "   ")
        assertEquals("Ready?", text(shown()))

        // While signed out, the card turns into an error that opens /chat/c1, and nothing reaches
        // the server.
        tapAction(0, reply = "On it")
        assertTrue(Screen.idleUntil { text(shown()) == "Open the app and sign in, then try again" })
        assertEquals("Couldn't send reply", shown()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("/chat/c1", shadowOf(shown()!!.contentIntent).savedIntent.getStringExtra("route"))
        assertTrue(server.messages.isEmpty())

        CookieManager.getInstance().setCookie(server.url, server.signIn())
        chatPush()
        tapAction(0, reply = " On it ")
        assertTrue(Screen.idleUntil { text(shown()) == "Replied: On it" })
        val sent = server.messages.single()
        // The reply is trimmed, and scope INDIVIDUAL is sent in lower case.
        assertEquals(listOf("c1", "On it", "m1", "w1", "individual"),
            listOf(sent.conversationId, sent.text, sent.replyToMessageId, sent.workspaceId, sent.scope))
        // Two seconds after the confirmation, the card is expected to be dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(Screen.idleUntil { shown() == null })
    }

    @Test
    fun testModeReplyConfirmsWithoutNetwork() {
        CookieManager.getInstance().setCookie(server.url, server.signIn())
        chatPush(test = true)
        tapAction(0, reply = "ping")
        assertTrue(Screen.idleUntil { text(shown()) == "Reply works: \"ping\" was received on this phone." })
        assertTrue(server.messages.isEmpty())
    }

    @Test
    fun markAsReadClearsLocallyAndOnTheServer() {
        CookieManager.getInstance().setCookie(server.url, server.signIn())
        server.notifications += CompanyServerStub.Notification("n2", "Ava", "Older", null, null, null, null)
        chatPush(test = true)
        // In test mode, Mark as read clears the card but must leave n1 unread on the server.
        tapAction(1)
        assertNull(shown())
        assertNull(server.notifications[0].readAt)

        // With notificationId n2, every server notification, n1 included, is expected to end up
        // read.
        push("conversationId" to "c1", "title" to "Ava", "body" to "Ready?", "notificationId" to "n2")
        tapAction(1)
        assertNull(shown())
        assertTrue(Screen.idleUntil { server.notifications.all { it.readAt != null } })
    }
}
