// Stand-in for the app's backend functions (the MSG91 alert function, the admin password-reset
// callable and the queued-email dispatch callable), which are not reachable here: a small HTTP
// server on 127.0.0.1:18091, the address strings.xml gives, doing their work on this machine. It
// records each alert and answers its ids, sets a new password on the Firebase Auth stand-in's
// account, and marks a user's queued email records SENT (or FAILED) in the Firestore stand-in.
// Protocol: POST {"data": {...}} → {"result": {...}} or an HTTP error with {"error": {"message"}}.
package com.example.host

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object LocalBackendServer {
    const val PORT = 18091

    /** One alert the MSG91 function was asked to send. */
    data class SentAlert(val requestId: String, val alertId: String, val channel: String, val to: String, val alertType: String, val tripCode: String, val text: String)

    val sentAlerts: MutableList<SentAlert> = CopyOnWriteArrayList()
    private val counter = AtomicInteger()
    private var server: HttpServer? = null

    /**
     * Starts the server once per JVM; later calls do nothing. While another process holds the
     * port, it waits up to a minute for it.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        server = startLocalServer(
            PORT, "local-backend",
            "/msg91/sendServerAlert" to HttpHandler { respond(it, ::sendAlert) },
            "/adminResetUserPassword" to HttpHandler { respond(it, ::resetPassword) },
            "/dispatchQueuedEmails" to HttpHandler { respond(it, ::dispatchEmails) },
        )
    }

    /** Frees the port for other processes (tests call it when done). */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private fun respond(exchange: HttpExchange, handler: (JSONObject) -> JSONObject) {
        val (status, body) = try {
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            200 to JSONObject().put("result", handler(request.optJSONObject("data") ?: JSONObject()))
        } catch (e: Exception) {
            val status = (e as? Failure)?.status ?: 400
            status to JSONObject().put("error", JSONObject().put("status", status).put("message", e.message ?: "Request failed"))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendAlert(data: JSONObject): JSONObject {
        val channel = data.optString("channel")
        if (channel != "WHATSAPP" && channel != "SMS") throw Failure(400, "Unknown channel '$channel'.")
        val to = data.optString("to")
        if (!to.matches(Regex("\\+[0-9]{11,15}"))) throw Failure(400, "Invalid recipient '$to'.")
        val n = counter.incrementAndGet()
        val alert = SentAlert("msg91-req-$n", "alert-$n", channel, to, data.optString("alertType"), data.optString("tripCode"), data.optString("text"))
        sentAlerts += alert
        return JSONObject().put("channel", channel).put("requestId", alert.requestId).put("alertId", alert.alertId)
    }

    private fun resetPassword(data: JSONObject): JSONObject {
        val uid = data.optString("uid").trim()
        val password = data.optString("newPassword")
        if (password.length < 6) throw Failure(400, "The new password must have at least 6 characters.")
        val email = FirebaseAuth.getInstance().adminSetPassword(uid, password)
            ?: throw Failure(404, "No Truckwala account has UID $uid.")
        return JSONObject().put("message", "Password reset for $email.")
    }

    private fun dispatchEmails(data: JSONObject): JSONObject {
        val uid = data.optString("uid")
        val emails = FirebaseFirestore.getInstance().collection("emailNotifications")
        val queued = Tasks.await(emails.whereEqualTo("userId", uid).whereEqualTo("deliveryStatus", "QUEUED").get()).documents
        var sent = 0
        queued.forEach { doc ->
            val to = doc.getString("recipientEmail").orEmpty()
            val fields: Map<String, Any> = if (to.matches(Regex("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}"))) {
                sent++
                mapOf("deliveryStatus" to "SENT", "providerMessageId" to "local-mail-${counter.incrementAndGet()}", "deliveryError" to "")
            } else {
                mapOf("deliveryStatus" to "FAILED", "deliveryError" to "Undeliverable address '$to'.")
            }
            Tasks.await(doc.reference.update(fields))
        }
        val failed = queued.size - sent
        val message = if (queued.isEmpty()) "No queued emails to dispatch." else "Dispatched $sent queued email(s)" + if (failed > 0) ", $failed failed." else "."
        return JSONObject().put("message", message).put("dispatched", sent).put("failed", failed)
    }
}

/**
 * Binds an HTTP server on 127.0.0.1:[port] with [routes] and starts it on daemon threads named
 * [threadName]. While another process holds the port, it waits up to a minute for it.
 */
internal fun startLocalServer(port: Int, threadName: String, vararg routes: Pair<String, HttpHandler>): HttpServer {
    val deadline = System.currentTimeMillis() + 60_000
    val http = generateSequence(Unit) { it }.firstNotNullOf {
        try {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (e: BindException) {
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(250)
            null
        }
    }
    routes.forEach { (path, handler) -> http.createContext(path, handler) }
    http.executor = Executors.newCachedThreadPool { r -> Thread(r, threadName).apply { isDaemon = true } }
    http.start()
    return http
}
