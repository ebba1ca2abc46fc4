package com.galveria.infotab.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.rules.ExternalResource
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the kiosk's HTTPS servers (catalog, library, documents, images, updates), which
 * cannot be had here. It serves the files under [root] by request path on port 443 of a loopback
 * address (kiosk.address, 127.0.0.1 by default); the runs map the servers' host names to it (jdk.net.hosts.file) and trust its certificate, which
 * the build makes with keytool (target/stubs). A path ending in "/" serves that folder's
 * index.json. Used as a JUnit rule by the tests and the launcher. Files the build makes
 * (target/stubs/content: the update APK and its manifest) are served too; the first root holding a path wins.
 */
class KioskServer(val root: File = File("stubs/content")) : ExternalResource() {
    private val roots = listOf(root, File(File(System.getProperty("kiosk.keystore", "target/stubs/server.p12")).parentFile, "content"))

    private var server: HttpsServer? = null

    /** Request paths in the order they arrived, for tests that check what the app asked for. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    public override fun before() {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(File(System.getProperty("kiosk.keystore", "target/stubs/server.p12"))).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("kiosk.address", "127.0.0.1")), 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { serve(it) } }
            start()
        }
    }

    public override fun after() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += path
        val file = roots.map { File(it, if (path.endsWith("/")) path + "index.json" else path).canonicalFile to it.canonicalPath }
            .firstOrNull { (candidate, base) -> candidate.path.startsWith(base) && candidate.isFile }?.first
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val body = file.readBytes()
        val tag = "\"" + MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", tag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == tag) {
            exchange.sendResponseHeaders(304, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", contentType(file.name))
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "json" -> "application/json"
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }
}
