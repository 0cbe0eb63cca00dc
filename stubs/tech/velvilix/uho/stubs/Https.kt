// Stand-in for the internet: one HTTPS server on this machine's port 443 that answers for the hosts
// in stubs/hosts, each through its own stand-in server. Its certificate is made by keytool on
// first use and trusted by this JVM's HttpsURLConnection.
package tech.velvilix.uho.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** One request as a stand-in server sees it. */
class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
    val text get() = body.toString(Charsets.UTF_8)
    val form: Map<String, String> get() = parseQuery(text)
    val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")
}

class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val location: String? = null) {
    constructor(code: Int, text: String, type: String = "application/json") : this(code, text.toByteArray(), type)
}

fun parseQuery(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

object Https {
    /**
     * Host -> handler, kept in the JVM's system properties: one server serves every Robolectric
     * sandbox, and each sandbox puts its own stand-ins in.
     */
    @Suppress("UNCHECKED_CAST")
    private val sites: MutableMap<String, HttpHandler> = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("uho.stub.sites") { ConcurrentHashMap<String, HttpHandler>().also(::start) }
    } as MutableMap<String, HttpHandler>

    fun serve(host: String, site: (Call) -> Reply) {
        sites[host] = HttpHandler { ex -> handle(ex, site) }
    }

    private fun start(sites: Map<String, HttpHandler>) {
        val password = "stand-in".toCharArray()
        val file = File("target/stub-tls.p12")
        if (!file.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", String(password),
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in",
                "-ext", "SAN=dns:ingest.example,dns:auth.idp.example,dns:updates.example")
                .inheritIO().start().waitFor()
        }
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        // Sets the JVM-wide default socket factory to one whose trust manager is built only from
        // this key store, so the HttpsURLConnection trust anchors the JVM ships with are no longer
        // used.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { ex ->
                val site = sites[ex.requestHeaders.getFirst("Host").substringBefore(':')]
                if (site != null) site.handle(ex) else ex.sendResponseHeaders(404, -1).also { ex.close() }
            }
            start()
        }
    }

    private fun handle(ex: HttpExchange, site: (Call) -> Reply) {
        val reply = try {
            site(Call(ex.requestMethod, ex.requestURI.rawPath, parseQuery(ex.requestURI.rawQuery),
                ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() }, ex.requestBody.readBytes()))
        } catch (t: Throwable) {
            Reply(500, t.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }
}
