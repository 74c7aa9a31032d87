/*
 * Stand-in for the company server, which can't be had here: its chat API, over HTTPS on loopback,
 * with a certificate made at run time (by the JDK's keytool) and all state in memory. It answers
 * only the calls the app makes, each computed from its state:
 *   GET  /api/chat/notifications               -> {"notifications": [...]}
 *   POST /api/chat/conversations/{id}/messages -> stores the message and its workspace / scope headers
 *   POST /api/chat/conversations/{id}/read     -> marks that conversation's notifications read
 *   POST /api/chat/notifications/{id}/read     -> marks that notification read
 * A request without a session cookie issued by signIn() (the web sign-in's stand-in) gets 401.
 */
package com.dorvizo.mobile.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class CompanyServerStub : AutoCloseable {
    class Notification(
        val id: String, val title: String, val message: String, val conversationId: String?,
        val messageId: String?, val workspaceId: String?, val contextType: String?, var readAt: String? = null,
    )

    class Message(
        val conversationId: String, val text: String, val clientMessageId: String, val replyToMessageId: String?,
        val workspaceId: String?, val scope: String?,
    )

    val notifications = CopyOnWriteArrayList<Notification>()
    val messages = CopyOnWriteArrayList<Message>()
    private val sessions = CopyOnWriteArrayList<String>()

    private val loopback = InetAddress.getLoopbackAddress()
    private val sslContext = selfSignedContext(loopback.hostAddress)
    val http: HttpsServer = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext("/api/chat/") { exchange ->
            try { answer(exchange) } finally { exchange.close() }
        }
        start()
    }

    /** The server's origin, e.g. for the app's company server setting. */
    val url = "https://${loopback.hostAddress}:${http.address.port}"

    /** Makes HTTPS clients in this process trust the certificate made at start. */
    fun trust() = HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)

    /** Issues a session, as the web sign-in would; returns the cookie to hand to the client. */
    fun signIn(): String = "session=${UUID.randomUUID()}".also { sessions += it }

    private fun answer(exchange: HttpExchange) {
        // Read the whole request before answering: the JDK server drains an unread body only after the
        // answer, and that drain can swallow the client's next request on a kept-alive TLS connection.
        val request = exchange.requestBody.bufferedReader().readText()
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
        if (cookies.none { it in sessions }) return send(exchange, 401, JSONObject().put("error", "unauthorized"))
        val path = exchange.requestURI.path.removePrefix("/api/chat/").split("/")
        val post = exchange.requestMethod == "POST"
        when {
            !post && path == listOf("notifications") -> send(exchange, 200, JSONObject().put("notifications",
                JSONArray(notifications.map { n ->
                    JSONObject().put("id", n.id).put("title", n.title).put("message", n.message)
                        .put("conversationId", n.conversationId ?: JSONObject.NULL).put("messageId", n.messageId ?: JSONObject.NULL)
                        .put("workspaceId", n.workspaceId ?: JSONObject.NULL).put("contextType", n.contextType ?: JSONObject.NULL)
                        .put("readAt", n.readAt ?: JSONObject.NULL)
                })))
            post && path.size == 3 && path[0] == "conversations" && path[2] == "messages" -> {
                val body = JSONObject(request)
                val message = Message(path[1], body.getString("text"), body.getString("clientMessageId"),
                    body.optString("replyToMessageId").ifEmpty { null },
                    exchange.requestHeaders.getFirst("x-workspace-id"), exchange.requestHeaders.getFirst("x-account-scope"))
                messages += message
                send(exchange, 201, JSONObject().put("id", messages.size).put("clientMessageId", message.clientMessageId))
            }
            post && path.size == 3 && path[0] == "conversations" && path[2] == "read" ->
                send(exchange, 200, JSONObject().put("read", markRead { it.conversationId == path[1] }))
            post && path.size == 3 && path[0] == "notifications" && path[2] == "read" ->
                send(exchange, 200, JSONObject().put("read", markRead { it.id == path[1] }))
            else -> send(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun markRead(which: (Notification) -> Boolean): Int {
        val unread = notifications.filter { it.readAt == null && which(it) }
        unread.forEach { it.readAt = Instant.now().toString() }
        return unread.size
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = http.stop(0)

    private companion object {
        fun selfSignedContext(host: String): SSLContext {
            val dir = Files.createTempDirectory("company-stub").toFile()
            val store = File(dir, "stub.p12")
            val password = UUID.randomUUID().toString()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val exit = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=$host", "-ext", "SAN=ip:$host,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(File(dir, "keytool.log")).start().waitFor()
            check(exit == 0) { "keytool failed: " + File(dir, "keytool.log").readText() }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
            dir.deleteRecursively()
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, password.toCharArray()) }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keys) }.trustManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        }
    }
}
