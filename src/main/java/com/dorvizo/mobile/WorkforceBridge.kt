/*
 * Exposes native actions to JavaScript running in a WebView: sending through another app, opening
 * https links, refreshing push registration and reporting device capabilities. The methods share
 * no state beyond the Context. Failures to start an activity are swallowed, so calls from the web
 * page do not crash the app.
 */
package com.dorvizo.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** The native bridge. Methods annotated with @JavascriptInterface are
 *  callable from the site's JavaScript. */
class WorkforceBridge(private val context: Context) {

    @JavascriptInterface
    fun composeSend(app: String, target: String, text: String) {
        try {
            // startActivity throws when no installed app handles the intent, and the catch absorbs
            // it.
            context.startActivity(composeSendIntent(app, target, text))
        } catch (_: Exception) {
            // No app able to handle it — ignore rather than crash.
        }
    }

    /** Open an external link in the device browser. Only https URLs with a host are opened. */
    @JavascriptInterface
    fun openExternal(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        // http, javascript and host-less URIs stop here without opening anything.
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) return
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // --- native push ---

    /** Refresh the push token and ask for the notification permission needed to receive push. */
    @JavascriptInterface
    fun requestPush() {
        refreshPushToken(context)
        // requestPermission is nullable, so the prompt is skipped when no handler has been set.
        PushSupport.requestPermission?.invoke()
    }

    /** The saved push token. */
    @JavascriptInterface
    fun pushToken(): String = PushSupport.savedToken(context)

    /** Device capabilities the web UI can read before registering for push. */
    @JavascriptInterface
    fun capabilities(): String =
        JSONObject()
            .put("postNotifications", MobileCapabilities.hasPostNotifications(context))
            .put("platform", "android")
            .toString()
}

/**
 * The intent that hands text to the app the page names, addressed to target: WhatsApp, SMS and
 * e-mail by their schemes, any other app as a plain-text share.
 */
fun composeSendIntent(app: String, target: String, text: String): Intent =
    when (app) {
        "whatsapp" -> Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=${Uri.encode(target)}&text=${Uri.encode(text)}"))
        "sms" -> Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(target)}")).putExtra("sms_body", text)
        "email" -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(target)}")).putExtra(Intent.EXTRA_TEXT, text)
        else -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

object MobileCapabilities {
    /** Whether POST_NOTIFICATIONS is granted, the check SyncWorker makes before alerting. */
    fun hasPostNotifications(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
