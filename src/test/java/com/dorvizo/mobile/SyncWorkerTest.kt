/*
 * Runs SyncWorker against CompanyServerStub over HTTPS on loopback and reads the posted
 * notifications back from Robolectric's notification manager, matching each by tag and reading its
 * content intent's "route" extra. start() trusts the stub's certificate, signs in through
 * CookieManager, grants notification permission, points the settings at the stub and enables sync,
 * then seeds ten entries.
 */
package com.dorvizo.mobile

import android.Manifest
import android.app.NotificationManager
import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.dorvizo.mobile.stubs.CompanyServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Background sync against the company server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app get() = Screen.app
    /**
     * JUnit makes a new test instance per method, so each test gets its own server, port and
     * in-memory state.
     */
    private val server = CompanyServerStub()
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    @Before
    fun start() {
        // The certificate is made when the stub starts, so clients must trust it before any sync
        // connects.
        server.trust()
        // Without this cookie the stub answers every call with 401.
        CookieManager.getInstance().setCookie(server.url, server.signIn())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            ServerSettings(app).setCompanyServer(server.url)
            ServerSettings(app).setBackgroundSyncEnabled(true)
        }
        for (i in 1..7) {
            // Only n2 lacks a message id, so its route is expected as /chat/c2 with no m
            // parameter.
            server.notifications += CompanyServerStub.Notification("n$i", "Title $i", "Message $i", "c$i", "m$i".takeIf { i != 2 }, "w1", "ORGANIZATION")
        }
        // n8 and n9 have no conversation (null, then empty) and are expected to fold into one
        // summary titled "Digest (+1 more)".
        server.notifications += CompanyServerStub.Notification("n8", "Digest", "Eight", null, null, null, null)
        server.notifications += CompanyServerStub.Notification("n9", "Digest", "Nine", "", null, null, null)
        // Already read, so c10 is expected never to alert.
        server.notifications += CompanyServerStub.Notification("n10", "Old", "Read", "c10", null, null, null, readAt = "2026-01-01T00:00:00Z")
    }

    @After
    fun stop() = server.close()

    private fun sync(): Result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    /**
     * Uses tag.hashCode() as the id; null means nothing was posted for that tag.
     */
    private fun route(tag: String) =
        shade.getNotification(tag, tag.hashCode())?.let { shadowOf(it.contentIntent).savedIntent.getStringExtra("route") }

    @Test
    fun unreadEntriesAlertOnceEach() {
        assertEquals(Result.success(), sync())
        assertEquals(listOf("/chat/c1?m=m1", "/chat/c2", "/chat/c3?m=m3", "/chat/c4?m=m4", "/chat/c5?m=m5", null, null),
            (1..7).map { route("c$it") })
        val summary = shade.getNotification(1001)
        assertEquals("ai_workforce_activity", summary.channelId)
        assertEquals("Digest (+1 more)", summary.extras.getCharSequence("android.title").toString())
        // Five conversation alerts plus the summary.
        assertEquals(6, shade.size())

        // Past the first five, the rest alert on the next run; none alerts twice.
        server.notifications += CompanyServerStub.Notification("n11", "New", "Eleven", "c11", "m11", null, null)
        for (expected in listOf(setOf("/chat/c6?m=m6", "/chat/c7?m=m7", "/chat/c11?m=m11"), emptySet())) {
            // Clearing first makes each run's set hold only what it posted; the empty second set
            // shows no entry alerts twice.
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            assertEquals(Result.success(), sync())
            assertEquals(expected, shade.allNotifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("route") }.toSet())
        }
    }

    @Test
    fun nothingAlertsWhenDisabledOrNotAllowed() {
        runBlocking { ServerSettings(app).setBackgroundSyncEnabled(false) }
        assertEquals(Result.success(), sync())
        runBlocking { ServerSettings(app).setBackgroundSyncEnabled(true) }
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(Result.success(), sync())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { ServerSettings(app).setCompanyServer(server.url.replace("https:", "http:")) }
        assertEquals(Result.success(), sync())
        // Disabled sync, denied permission and an http address each still return success; the zero
        // count shows none posted.
        assertEquals(0, shade.size())
    }

    @Test
    fun failedFetchRetriesAndBadBodySucceedsQuietly() {
        // Without a session the stub returns 401, expected to yield retry.
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(Result.retry(), sync())
        CookieManager.getInstance().setCookie(server.url, server.signIn())
        server.http.removeContext("/api/chat/")
        // A 200 carrying HTML instead of JSON is expected to end in success with nothing posted.
        server.http.createContext("/api/chat/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<html>sign in</html>".toByteArray()) } }
        assertEquals(Result.success(), sync())
        // A stopped server refuses the connection, again expected as retry.
        server.close()
        assertEquals(Result.retry(), sync())
        assertEquals(0, shade.size())
    }
}
