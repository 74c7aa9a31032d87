/*
 * Embeds the server's web app in a Compose screen through one configured WebView and decides where
 * each navigation goes. The AndroidView factory builds the WebView once and installs a Chrome
 * client for console errors, progress, file choosing and popup windows, plus a view client. The
 * view client sends download-like URLs to isDownloadUrl and downloadFile and hands phone, mail,
 * SMS and WhatsApp links to the system. It keeps URLs accepted by CompanyServer.isInternalOrAuth
 * inside the WebView and passes other web links to onExternal. The update block loads a page only
 * when the server, route and reloadKey combination changes. Failures reach the caller as messages
 * through onError, and each finished page clears them with null.
 */
package com.dorvizo.mobile

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * onError receives a user-facing message, or null to clear the current one; onWebViewCreated is
 * called from the factory after every client and setting is in place.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CompanyWebView(
    server: Uri,
    route: String,
    reloadKey: Int,
    onError: (String?) -> Unit,
    onExternal: (Uri) -> Unit,
    modifier: Modifier = Modifier,
    onWebViewCreated: (WebView) -> Unit = {},
    onProgressChange: (Int) -> Unit = {},
    onPageCommitted: () -> Unit = {},
) {
    // Holds the last server+route+reloadKey string that was loaded; remember keeps it across
    // recompositions, and since it is a plain holder rather than Compose state, writing to it
    // triggers no recomposition.
    val loadedKey = remember { mutableRefOf("") }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                setVerticalScrollBarEnabled(false)
                setHorizontalScrollBarEnabled(false)
                overScrollMode = View.OVER_SCROLL_NEVER
                setBackgroundColor(0xFF080C14.toInt())
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // The second argument waives the important priority while the view is not visible.
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.allowFileAccess = true
                settings.useWideViewPort = false
                settings.loadWithOverviewMode = false
                settings.textZoom = 110
                settings.setSupportMultipleWindows(true)
                settings.javaScriptCanOpenWindowsAutomatically = true
                // Pages are never served from the HTTP cache, so each load goes to the network.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Removes the "; wv" and "Version/4.0 " markers that identify an embedded WebView,
                // then appends a custom token.
                settings.userAgentString = settings.userAgentString
                    .replace("; wv", "")
                    .replace("Version/4.0 ", "") + " AndroidWorkforce/1.0"

                val cookies = CookieManager.getInstance()
                cookies.setAcceptCookie(true)
                // Third-party cookie acceptance is set per WebView, so it is applied to this
                // instance.
                cookies.setAcceptThirdPartyCookies(this, true)
                // Exposes a WorkforceBridge object to JavaScript in every page this WebView loads,
                // under the given global name.
                addJavascriptInterface(WorkforceBridge(context), "AndroidWorkforce")

                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                        val detail = "${message.message()} @ ${message.sourceId()}:${message.lineNumber()}"
                        // Only error-level messages surface to the user; every message is logged,
                        // and returning true suppresses the default console logging.
                        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                            onError("The app page reported an error. Tap Reload to try again.\n$detail")
                        }
                        Log.e("DorviZoWebView", detail)
                        return true
                    }

                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        onProgressChange(newProgress)
                    }

                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        // When no chooser handler is registered this returns false and the WebView
                        // cancels the request; a true result obliges the handler to invoke
                        // filePathCallback later.
                        return PushSupport.openFileChooser?.invoke(fileChooserParams, filePathCallback) ?: false
                    }

                    // Support window.open() and target="_blank" from JavaScript.
                    // A temporary WebView receives the new window's navigation, which is then
                    // downloaded, loaded into the main view, or opened externally. The temporary
                    // WebView is then destroyed.
                    override fun onCreateWindow(
                        view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
                    ): Boolean {
                        // Without a transport there is nowhere to attach a new window, so the
                        // popup is refused.
                        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                        val tempView = WebView(context)
                        tempView.webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                                val target = request.url
                                val href = target.toString()
                                // The destroy is posted so it runs after this callback returns,
                                // not while the temporary view is still dispatching it.
                                view?.post { v.destroy() }
                                // Check if URL points to a file or a download path, then download on-device
                                if (isDownloadUrl(target)) {
                                    downloadFile(context, href, v.settings.userAgentString, null, null)
                                    return true
                                }
                                // Internal popup targets open in the main view, so the app never
                                // shows a second window.
                                if (CompanyServer.isInternalOrAuth(target, server)) {
                                    view?.loadUrl(href)
                                    return true
                                }
                                onExternal(target)
                                return true
                            }
                        }
                        // Handing tempView to the transport and sending the message makes the
                        // popup's first navigation arrive at tempView's client above.
                        transport.webView = tempView
                        resultMsg.sendToTarget()
                        return true
                    }
                }

                // Covers responses the WebView cannot render, such as a served file whose URL does
                // not match isDownloadUrl.
                setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, _ ->
                    downloadFile(context, downloadUrl, userAgent, contentDisposition, mimetype)
                }
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val target = request.url
                        val href = target.toString()

                        // Downloads: let DownloadManager handle it
                        if (isDownloadUrl(target)) {
                            downloadFile(context, href, view.settings.userAgentString, null, null)
                            return true
                        }

                        // Lowercased so "TEL:" and "tel:" match alike; a URI without a scheme
                        // gives null and falls through.
                        val scheme = target.scheme?.lowercase()
                        when (scheme) {
                            "tel", "mailto", "sms", "whatsapp" -> {
                                try {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, target).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                                    )
                                } catch (_: Exception) { }
                                return true
                            }
                        }

                        if (CompanyServer.isInternalOrAuth(target, server)) {
                            // Cookies are written to storage before the WebView loads the page
                            // itself (false means "not overridden").
                            CookieManager.getInstance().flush()
                            return false
                        }

                        // Other web URLs leave the app; any remaining scheme returns false and is
                        // left to the WebView.
                        if (scheme == "https" || scheme == "http") {
                            onExternal(target)
                            return true
                        }
                        return false
                    }

                    override fun onPageFinished(view: WebView, finishedUrl: String?) {
                        CookieManager.getInstance().flush()
                        // Each finished page clears any earlier error message.
                        onError(null)
                        // Unregisters every service worker and forces the body visible and fully
                        // opaque, in case the page's own styles left it hidden.
                        view.evaluateJavascript(
                            "(function(){try{navigator.serviceWorker&&navigator.serviceWorker.getRegistrations().then(function(rs){rs.forEach(function(r){r.unregister()})});" +
                                "document.documentElement.style.visibility='visible';document.body.style.visibility='visible';document.body.style.opacity='1';" +
                                "}catch(e){};return 'ok'})()",
                            null
                        )
                        // Four seconds later it measures the body; evaluateJavascript returns the
                        // JSON string as a quoted JS string, so inner quotes arrive escaped, e.g.
                        // "{\"ready\":\"complete\",\"text\":0,\"children\":0}", which matches both
                        // checks and reports a blank page.
                        view.postDelayed({
                            view.evaluateJavascript(
                                "(function(){var b=document.body;return JSON.stringify({ready:document.readyState,text:b?b.innerText.length:0,children:b?b.children.length:0})})()"
                            ) { result ->
                                if (result.contains("\\\"text\\\":0") && result.contains("\\\"children\\\":0")) {
                                    onError("The app page loaded without any visible content. Tap Reload to try again.")
                                }
                            }
                        }, 4000)
                        // A blank saved token counts as no token, so nothing is sent to the page.
                        val token = PushSupport.savedToken(context).ifBlank { null }
                        token?.let { PushSupport.notifyTokenToWeb(it) }
                    }

                    override fun onPageCommitVisible(view: WebView, finishedUrl: String?) {
                        // Fires when the new page's content is about to be drawn, which is earlier
                        // than onPageFinished.
                        onPageCommitted()
                        super.onPageCommitVisible(view, finishedUrl)
                    }

                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                        // Only main-frame statuses of 400 or more raise an error; a 404 on an
                        // image or script is ignored.
                        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                            onError("The company server returned ${errorResponse.statusCode}. Tap Reload to try again.")
                        }
                        super.onReceivedHttpError(view, request, errorResponse)
                    }

                    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                        onError("Android stopped the app renderer. Tap Reload to reopen it.")
                        // Returning true tells the system the crash is handled, so the app process
                        // is not killed along with the renderer.
                        return true
                    }

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        // Failures of subresources are ignored; only a failed main document raises
                        // an error.
                        if (request.isForMainFrame) {
                            onError("Company server is unavailable. Check the connection and reload.")
                        }
                    }
                }
                // Push code reaches the current WebView through this lambda; a later factory call
                // replaces it.
                PushSupport.activeWebView = { this }
                onWebViewCreated(this)
            }
        },
        update = { webView ->
            val next = "${server}${route}${reloadKey}"
            if (loadedKey.value != next) {
                // The key is stored before loading; reloadKey is part of the key but not the URL,
                // so bumping it reloads the same address.
                loadedKey.value = next
                CookieManager.getInstance().flush()
                webView.loadUrl("${server.toString().trimEnd('/')}/${route.removePrefix("/")}")
            }
        }
    )
}

// ── Download support ─────────────────────────────────────

/** Check whether a URL points to a file download based on its path or query. */
private fun isDownloadUrl(url: Uri): Boolean {
    // Missing path or query becomes an empty string, so the string checks below never see null.
    val path = url.path?.lowercase().orEmpty()
    val query = url.query?.lowercase().orEmpty()
    // && binds tighter than ||; isHierarchical comes first because getQueryParameter throws on
    // opaque URIs such as mailto. "/files/Report.PDF" matches through lowercasing, and
    // "/attachments/7?download=true" matches the attachments rule.
    return url.isHierarchical && url.getQueryParameter("download") == "1"
        || path.startsWith("/downloads/")
        || path.contains("/attachments/") && query.contains("download")
        || path.endsWith(".apk")
        || path.endsWith(".dmg")
        || path.endsWith(".exe")
        || path.endsWith(".zip")
        || path.endsWith(".pdf")
        || path.endsWith(".tar.gz")
}

/** Download a file via DownloadManager with session cookies to maintain auth. */
private fun downloadFile(
    context: Context,
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimetype: String?
) {
    try {
        val uri = Uri.parse(url)
        // Takes the name from Content-Disposition, else from the URL, and picks the extension from
        // the MIME type.
        var filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
        // A ".bin" name means the type could not be inferred; if the URL mentions .apk, a fixed
        // APK name is used instead.
        if (filename.endsWith(".bin") && url.contains(".apk", ignoreCase = true)) {
            filename = "AI-Workforce.apk"
        }
        // A blank or generic octet-stream type is replaced by the type for the URL's extension,
        // e.g. ".pdf" gives "application/pdf", and only then falls back to octet-stream.
        val safeMime = mimetype
            ?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(url))
            ?: "application/octet-stream"

        val request = DownloadManager.Request(uri).apply {
            setMimeType(safeMime)
            // DownloadManager fetches outside the WebView session, so the WebView's cookies for
            // this URL are copied to keep the request authenticated.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (!cookie.isNullOrBlank()) {
                addRequestHeader("Cookie", cookie)
            }
            if (!userAgent.isNullOrBlank()) {
                addRequestHeader("User-Agent", userAgent)
            }
            setDescription(filename)
            setTitle(filename)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Same-named files in Downloads are handled by DownloadManager, not here.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }
        // With no DownloadManager, the URL is handed to whatever app views it.
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (manager != null) {
            manager.enqueue(request)
            Toast.makeText(context, "Downloading $filename…", Toast.LENGTH_SHORT).show()
        } else {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            )
        }
    } catch (e: Exception) {
        // Any failure above, including a URI DownloadManager rejects, first retries as a view
        // intent; only if that also fails is the original error shown.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
            )
        } catch (_: Exception) {
            Toast.makeText(context, "Download failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }
}

private fun <T> mutableRefOf(value: T): RefHolder<T> = RefHolder(value)

/**
 * A mutable box that Compose does not observe, used to remember values without causing
 * recomposition.
 */
private class RefHolder<T>(var value: T)
