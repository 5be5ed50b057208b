// Stand-in for the maker's config and analytics servers and the pages they host (ad services that
// can't be had here). Listens on localhost only, at the port its caller chooses: serves the files
// under its roots (the first root that has the path wins), answers 404 to what it lacks, and
// records every POSTed report body.
package net.pubnative.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.Executors

class StubServer(port: Int, private vararg val roots: File) : AutoCloseable {
    /** Every POSTed body, in the order received. */
    val reports: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod == "POST") {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            reports.add(body)
            println("stub server received ${exchange.requestURI.path}: $body")
            respond(exchange, 200, "text/plain", "ok".toByteArray())
            return
        }
        val path = exchange.requestURI.path.trimStart('/')
        val file = roots.map { File(it, path) }.firstOrNull { file ->
            file.isFile && roots.any { file.canonicalPath.startsWith(it.canonicalPath + File.separator) }
        }
        if (file == null) {
            respond(exchange, 404, "text/plain", "not found".toByteArray())
        } else {
            respond(exchange, 200, contentType(file), file.readBytes())
        }
    }

    private fun contentType(file: File) = when (file.extension) {
        "json" -> "application/json"
        "xml" -> "application/xml"
        "html" -> "text/html; charset=utf-8"
        else -> "application/octet-stream"
    }

    private fun respond(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
