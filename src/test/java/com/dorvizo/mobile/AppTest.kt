/*
 * Drives MainActivity under Robolectric from a real launch intent, and checks behaviour through
 * the Screen helpers and the WebView's shadow. Before each test a test WorkManager is installed, a
 * server URL with an extra path is stored, and the activity is launched. Tests then call the
 * WebView's client and chrome callbacks directly and idle the main looper, so Compose recomposes
 * before the screen is read. The stored path is expected to be dropped, so loads go to the server
 * origin plus /assistant.
 */
package com.dorvizo.mobile

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The screen: MainActivity with WorkforceRoot and CompanyWebView, as the launcher starts them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = Screen.app
    /**
     * start() stores this origin with /ignored/path appended; loads are expected to use only the
     * origin.
     */
    private val server = "https://corp.example.com"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The not-null assertion fails the test if no WebView was composed.
     */
    private val web get() = Screen.webView(activity)!!

    @Before
    fun start() {
        // Must run before launch, because MainActivity.onCreate schedules BackgroundSync through
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // runBlocking waits for the DataStore write, so the launched screen reads this server.
        runBlocking { ServerSettings(app).setCompanyServer("$server/ignored/path") }
        controller = Screen.launch()
    }

    /**
     * Advances the main looper's clock, which drives the 15-second load timeout in WorkforceRoot's
     * LaunchedEffect.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A minimal WebResourceRequest; mainFrame decides whether the client treats an error as the
     * page's own.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Matches a substring across all on-screen texts.
     */
    private fun shows(part: String) = Screen.shown(activity).any { it.contains(part) }

    @Test
    fun appStartLoadsStoredServerAndSchedulesSync() {
        assertTrue(app is WorkforceApplication)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(CHAT_CHANNEL_ID))
        assertEquals("$server/assistant", Screen.loadedUrl(activity))
        // A lambda, so the state is read again after cancel; single() also asserts that exactly
        // one unique work has this name.
        val sync = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("ai-workforce-sync").get().single().state }
        assertFalse(sync().isFinished)
        BackgroundSync.cancel(app)
        assertEquals(WorkInfo.State.CANCELLED, sync())
    }

    @Test
    fun screenStatesShowTheirMessagesAndReloadClearsThem() {
        val chrome = shadowOf(web).webChromeClient
        val client = shadowOf(web).webViewClient
        // 40 falls within 1..99, so the bar shows; 100 hides it.
        chrome.onProgressChanged(web, 40)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Screen.shown(activity).contains("progress"))
        chrome.onProgressChanged(web, 100)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Screen.shown(activity).contains("progress"))

        // The commit marks the page as loaded, so idling past 15 seconds shows no timeout message.
        client.onPageCommitVisible(web, "$server/assistant")
        idleFor(16)
        assertTrue(Screen.shown(activity).isEmpty())
        // A 404 on a subresource (mainFrame false) must leave the screen empty; only the
        // main-frame 500 below shows an error.
        client.onReceivedHttpError(web, request("$server/logo.png", mainFrame = false), WebResourceResponse("image/png", null, 404, "Not Found", null, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Screen.shown(activity).isEmpty())
        client.onReceivedHttpError(web, request("$server/assistant"), WebResourceResponse("text/html", null, 500, "Server Error", null, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows("The company server returned 500."))
        // Changes lastLoadedUrl, so the assertion after the tap proves that Reload loaded the
        // route again.
        web.loadUrl("about:blank")
        Screen.tap(activity, "Reload")
        assertFalse(shows("returned 500") || shows("Reload"))
        assertEquals("$server/assistant", Screen.loadedUrl(activity))
        // Reload restarted the timer, and no page commits this time.
        idleFor(16)
        assertTrue(shows("The app did not finish loading."))

        // A host lookup failure for the main frame is expected to show the unavailable message.
        client.onReceivedError(web, request("$server/assistant"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows("Company server is unavailable."))
        client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows("Android stopped the app renderer."))
        // After onPageFinished and five seconds, the renderer message is expected to be gone and a
        // check script to have been evaluated.
        client.onPageFinished(web, "$server/assistant")
        idleFor(5)
        assertFalse(shows("renderer"))
        // The callback gets the JSON as a JavaScript string, as evaluateJavascript returns it;
        // ready complete with zero text and zero children must report an empty page.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"ready\\\":\\\"complete\\\",\\\"text\\\":0,\\\"children\\\":0}\"")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows("The app page loaded without any visible content."))
    }

    @Test
    fun backGoesBackInWebViewHistory() {
        // Two history entries make canGoBack true, and the progress callback forces the
        // recomposition in which BackHandler reads canGoBack again.
        shadowOf(web).pushEntryToHistory("$server/assistant")
        shadowOf(web).pushEntryToHistory("$server/chat")
        shadowOf(web).webChromeClient.onProgressChanged(web, 50) // recomposes, as page loads do
        shadowOf(Looper.getMainLooper()).idle()
        // With the handler enabled, back moves the WebView back instead of finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun notificationRouteOpensAtLaunchAndWhileRunning() {
        // A second activity starts with the route extra; the padded route is expected to be
        // trimmed and appended to the server.
        val opened = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(ChatPushService.EXTRA_ROUTE, " /chat/c1?m=m9 ")).setup()
        assertTrue(Screen.idleUntil { Screen.loadedUrl(opened.get()) == "$server/chat/c1?m=m9" })

        // The literal key route is used here, so EXTRA_ROUTE is expected to equal it; a
        // protocol-relative route must leave /assistant loaded.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("route", "//evil.example/chat"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$server/assistant", Screen.loadedUrl(activity))
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("route", "/chat/c2"))
        assertTrue(Screen.idleUntil { Screen.loadedUrl(activity) == "$server/chat/c2" })
    }

    @Test
    fun linkPolicyKeepsCompanyPagesAndHandsTheRestOn() {
        val client = shadowOf(web).webViewClient
        // The server, a subdomain of it and a sign-in host stay in the WebView; false means the
        // load is not overridden.
        for (url in listOf("$server/chat", "https://eu.corp.example.com/x", "https://accounts.google.com/o/oauth2")) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        }
        val started = shadowOf(app)
        // Other hosts and non-web schemes are handed to ACTION_VIEW; the intent may be started
        // from the application or from the activity, so both are checked.
        for (url in listOf("https://news.example.org/story", "tel:+15550100", "mailto:a@corp.example.com", "whatsapp://send?phone=1")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val intent = started.nextStartedActivity ?: shadowOf(activity).nextStartedActivity
            assertEquals(url, Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }

        // The session cookie must be copied onto the download request.
        CookieManager.getInstance().setCookie(server, "session=s1")
        // A file URL is overridden and queued with DownloadManager; the title is expected to be
        // the decoded file name and the MIME type to follow the extension.
        assertTrue(client.shouldOverrideUrlLoading(web, request("$server/files/Q3%20report.pdf")))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val download = shadowOf(downloads.getRequest(0))
        assertEquals("Q3 report.pdf", download.title)
        assertEquals("application/pdf", download.mimeType)
        val headers = download.requestHeaders.associate { it.first to it.second }
        assertEquals("session=s1", headers["Cookie"])
        assertTrue(headers["User-Agent"]!!.endsWith("AndroidWorkforce/1.0"))

        // window.open / target=_blank: the new window's first navigation is routed the same way.
        val transport = web.WebViewTransport()
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true,
            Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        val window = transport.webView
        assertTrue(shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, request("https://partner.example.net/")))
        assertEquals("https://partner.example.net/", activity.let { shadowOf(it).nextStartedActivity.dataString })
        // A server link opened in the new window is expected to load in the main WebView.
        assertTrue(shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, request("$server/chat/c3")))
        assertEquals("$server/chat/c3", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun fileChooserHandsChosenFilesOrNullToThePage() {
        // Collects every value handed to the page callback, null included.
        val chosen = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { chosen += it }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val file = Uri.parse("content://media/external/images/1")
        // The flow runs twice: OK delivers the picked uri, and CANCELED delivers null even though
        // result data is set, because MainActivity checks resultCode.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, callback, params))
            // Takes the picker intent launched through PushSupport.openFileChooser.
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, result, Intent().setData(file))
        }
        assertEquals(listOf(file), chosen[0]!!.toList())
        assertNull(chosen[1])
    }

    @Test
    fun foregroundOnlyWhileResumed() {
        // Launch leaves the activity resumed, so foreground is already true.
        assertTrue(AppVisibility.foreground)
        controller.pause()
        assertFalse(AppVisibility.foreground)
        controller.resume()
        assertTrue(AppVisibility.foreground)
    }

    @Test
    fun javascriptBridgeActsForThePage() {
        val bridge = shadowOf(web).getJavascriptInterface("AndroidWorkforce") as WorkforceBridge
        val started = shadowOf(app)
        // Phone and text are percent-encoded: + becomes %2B, a space %20 and & %26.
        bridge.composeSend("whatsapp", "+1 555", "hi & bye")
        assertEquals("whatsapp://send?phone=%2B1%20555&text=hi%20%26%20bye", started.nextStartedActivity.dataString)
        bridge.composeSend("sms", "5550100", "hi")
        started.nextStartedActivity.let { assertEquals("smsto:5550100", it.dataString); assertEquals("hi", it.getStringExtra("sms_body")) }
        // From here an unresolved intent makes startActivity fail, so composeSend with an unknown
        // channel must not throw.
        started.checkActivities(true) // nothing installed to take it
        bridge.composeSend("signal", "x", "hi")
        started.checkActivities(false)

        // Plain http and an https URL without a host must both start nothing.
        bridge.openExternal("http://news.example.org/")
        bridge.openExternal("https:///no-host")
        assertNull(started.nextStartedActivity)
        bridge.openExternal("https://news.example.org/a")
        assertEquals("https://news.example.org/a", started.nextStartedActivity.dataString)

        // requestPush runs the permission launcher that MainActivity.onCreate installed.
        bridge.requestPush()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // capabilities() returns compact JSON whose postNotifications follows the permission
        // grant.
        assertEquals("{\"postNotifications\":false,\"platform\":\"android\"}", bridge.capabilities())
        started.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(JSONObject(bridge.capabilities()).getBoolean("postNotifications"))
    }

    @Test
    fun pushTokenIsSavedAndSentToThePage() {
        val service = Robolectric.buildService(ChatPushService::class.java).create().get()
        // The quote in the token checks escaping in the script the page receives.
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-'1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("tok-'1", PushSupport.savedToken(app))
        assertEquals("tok-'1", (shadowOf(web).getJavascriptInterface("AndroidWorkforce") as WorkforceBridge).pushToken())
        val event = "window.dispatchEvent(new CustomEvent('aw:native-push-token', { detail: { token: \"tok-'1\" } }));"
        assertEquals(event, shadowOf(web).lastEvaluatedJavascript)
        // Another script overwrites lastEvaluatedJavascript, so the token event seen after
        // onPageFinished must have been sent again.
        web.evaluateJavascript("other()", null)
        shadowOf(web).webViewClient.onPageFinished(web, "$server/assistant")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(event, shadowOf(web).lastEvaluatedJavascript)
    }
}
