/*
 * Wraps the JDK's built-in HttpServer on a free loopback port. Routes are added before start; each
 * request is recorded in calls and answered with its route's status and body, and tests inspect
 * calls afterwards.
 */
package fr.alvoro.core

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress

/** A test HTTP server on 127.0.0.1: each route answers (status, body) from the request's method and body. */
class LoopbackServer : Closeable {
    class Call(val method: String, val path: String, val body: String, val headers: Map<String, String>)

    /**
     * Port 0 lets the system choose the port; url reads it back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val calls = mutableListOf<Call>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun route(path: String, answer: (Call) -> Pair<Int, String>): LoopbackServer {
        // Contexts match by path prefix, so a route like "/tasks/" also serves "/tasks/t+1".
        server.createContext(path) { ex ->
            val call = Call(
                ex.requestMethod, ex.requestURI.toString(), ex.requestBody.readBytes().decodeToString(),
                ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
            )
            synchronized(calls) { calls += call }
            val (status, body) = answer(call)
            val bytes = body.toByteArray()
            // A length of -1 means no body; 0 would mean a chunked one.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        return this
    }

    fun start(): LoopbackServer = apply { server.start() }

    override fun close() = server.stop(0)
}
