package com.galderio.pollipalmtop.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Test host for the stand-ins of the outside servers (PollinationsStub, MailerStub): one HTTPS server
 * on 127.0.0.1:443. The test JVM maps the servers' names to it (stubs/hosts) and trusts its
 * certificate (target/stubs.p12), both through surefire's argLine, so the app's URLs stay unchanged.
 */
object StubServers {

    /** A test's own answer for a request, or null to let the stand-in answer. */
    @Volatile var override: ((RecordedRequest) -> MockResponse?)? = null

    private val server = MockWebServer()

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1) // keeps the Host header that tells the servers apart
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = override?.invoke(request)
                ?: when (request.getHeader("Host")) {
                    "text.pollinations.ai", "image.pollinations.ai" -> PollinationsStub.handle(request)
                    "mailer.example" -> MailerStub.handle(request)
                    else -> MockResponse().setResponseCode(404)
                }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    /** Starts the server once, and forgets what earlier tests served and received. */
    fun reset() {
        override = null
        PollinationsStub.requests.clear()
        MailerStub.outbox.clear()
    }
}
