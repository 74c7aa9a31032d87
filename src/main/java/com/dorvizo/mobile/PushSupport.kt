/*
 * Keeps process-wide hooks and helpers that link native push handling to the web UI. It stores a
 * push token in private shared preferences and forwards it to the current WebView as a DOM event.
 * It also filters routes to plain in-app paths.
 */
package com.dorvizo.mobile

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.json.JSONObject

object PushSupport {
    private const val PREFS = "push"
    private const val TOKEN = "token"

    /**
     * These are volatile function references that another component assigns. They are null until
     * set, so callers reach them through safe calls.
     */
    @Volatile var activeWebView: (() -> WebView?)? = null
    @Volatile var requestPermission: (() -> Unit)? = null
    @Volatile var openFileChooser: ((WebChromeClient.FileChooserParams, ValueCallback<Array<Uri>>) -> Boolean)? = null

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
    }

    fun notifyTokenToWeb(token: String) {
        if (token.isBlank()) return
        // The script is posted to the main looper because WebView calls must run on the UI thread.
        // A missing WebView makes the call a no-op.
        Handler(Looper.getMainLooper()).post {
            try {
                // Quoted as a JavaScript string literal so the token cannot break out of it.
                val escaped = JSONObject.quote(token)
                activeWebView?.invoke()?.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('aw:native-push-token', { detail: { token: $escaped } }));",
                    null
                )
            } catch (e: Exception) {
                // The WebView may be gone; the token is delivered again on the next notify.
            }
        }
    }

    fun savedToken(context: Context): String {
        // Returns an empty string when no token has been saved.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "") ?: ""
    }

    /**
     * Accepts only trimmed paths of at most 600 characters that start with one slash and contain
     * no backslash. For example, "/chat/42" passes, while "//host/x", "https:x" and "/a\b" return
     * null. A null input trims to an empty string and also fails.
     */
    fun safeRoute(value: String?): String? {
        val route = value?.trim().orEmpty()
        if (route.length > 600) return null
        if (!route.startsWith("/")) return null
        if (route.startsWith("//")) return null
        if (route.contains("\\")) return null
        return route
    }
}
