/*
 * Reduces user-entered server addresses to a bare https origin and decides whether URLs share an
 * origin or belong to app-internal hosts.
 */
package com.dorvizo.mobile

import android.net.Uri

/** Company server URLs are accepted only over https://. */
object CompanyServer {
    const val DEFAULT = "https://app-server.example"

    private val debugLocalHosts = setOf("localhost", "127.0.0.1", "::1", "10.0.2.2")

    fun validated(value: String): Uri? {
        val raw = value.trim()
        if (raw.isEmpty()) return null
        val uri = try { Uri.parse(raw) } catch (e: Throwable) { return null }
        val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
        if (uri.userInfo != null || uri.scheme != "https") return null
        return Uri.parse("https://$host${if (uri.port == -1) "" else ":${uri.port}"}")
    }

    fun sameOrigin(a: Uri, b: Uri): Boolean {
        val pa = if (a.port != -1) a.port else if (a.scheme == "https") 443 else 80
        val pb = if (b.port != -1) b.port else if (b.scheme == "https") 443 else 80
        return a.scheme == b.scheme && a.host == b.host && pa == pb
    }

    /** App-internal hosts: the server itself (incl. subdomains), auth providers,
     *  and a few fixed first-party hosts. */
    fun isInternalOrAuth(url: Uri, server: Uri): Boolean {
        val host = url.host?.lowercase() ?: return true
        val base = server.host?.lowercase().orEmpty().removePrefix("www.")
        if (base.isNotEmpty() && (host == base || host.endsWith(".$base"))) return true
        return host == "app-server.example" || host.endsWith(".app-server.example") ||
            host == "partner-site.example" || host.endsWith(".partner-site.example") ||
            host == "accounts.google.com" || host == "ssl.gstatic.com"
    }
}
