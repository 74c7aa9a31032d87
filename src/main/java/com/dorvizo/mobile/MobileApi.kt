package com.dorvizo.mobile

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking calls to the company server's API. The signed-in session lives in the WebView, so each
 * request carries the WebView's cookies for the server. Callers run these off the main thread.
 */
object MobileApi {
    /** The body of a 2xx answer; null on any other status or failure. */
    fun get(server: String, path: String): String? = request(server, path, "GET", null, emptyMap())

    /** POSTs the JSON body with the given headers; true on a 2xx answer only. */
    fun post(server: String, path: String, body: String, headers: Map<String, String>): Boolean =
        request(server, path, "POST", body, headers) != null

    /** Signed in when the WebView holds a cookie for the server. */
    fun isAuthenticated(server: String): Boolean = !CookieManager.getInstance().getCookie(server).isNullOrBlank()

    private fun request(server: String, path: String, method: String, body: String?, headers: Map<String, String>): String? {
        val url = server.trimEnd('/') + path
        return try {
            (URL(url).openConnection() as HttpURLConnection).run {
                try {
                    requestMethod = method
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
                    headers.forEach { (name, value) -> setRequestProperty(name, value) }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        outputStream.use { it.write(body.toByteArray()) }
                    }
                    if (responseCode in 200..299) inputStream.bufferedReader().use { it.readText() } else null
                } finally {
                    disconnect()
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
