/*
 * Tests TLS calls and the SslContextProperties holder. TestServer runs in HTTPS mode with the
 * localhost.p12 key. TrustedRemote names trust.p12 through @Ssl and gets the answer, while
 * UntrustedRemote has no @Ssl and fails with an SSLException as the cause. The remaining tests
 * cover round-tripping the properties through serialize and deserialize, nodeKey equality, hiding
 * secrets in toString, and building JDK and Netty contexts from the same stores.
 */
package com.brisavel.remote.http;

import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.net.annotation.Server;
import com.brisavel.remote.net.annotation.Ssl;
import com.brisavel.remote.net.ssl.SslContextProperties;
import com.brisavel.remote.proxy.RemoteProxy;

import io.netty.handler.ssl.SslContext;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SslTest {
    static final int PORT = 28085;
    static TestServer server;

    @Server(schema = "https", host = "localhost", port = PORT)
    @Ssl(trustStore = "trust.p12", trustPassword = "changeit")
    interface TrustedRemote {
        @HttpMapping(uri = "/secure")
        String secure();
    }

    @Server(schema = "https", host = "localhost", port = PORT)
    interface UntrustedRemote {
        @HttpMapping(uri = "/secure")
        String secure();
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(PORT, true, exchange -> new TestServer.Answer(200, "text/plain", "over tls"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void trustedServerAnswersOverTls() {
        assertEquals("over tls", RemoteProxy.create(TrustedRemote.class).secure());
    }

    @Test
    void untrustedServerGivesTheTlsFailure() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> RemoteProxy.create(UntrustedRemote.class).secure());
        assertInstanceOf(SSLException.class, e.getCause());
    }

    static String store(String name) throws Exception {
        // Base64 of a classpath resource, the form the keyByteArrays and trustByteArrays fields
        // take.
        return Base64.getEncoder().encodeToString(IOUtils.toByteArray(SslTest.class.getResourceAsStream("/" + name)));
    }

    /**
     * With withKey false the key store and key password stay null; the trust store and protocols
     * are always set.
     */
    public static SslContextProperties properties(boolean withKey) throws Exception {
        return SslContextProperties.builder()
                .keyByteArrays(withKey ? store("localhost.p12") : null).keyPassword(withKey ? "changeit" : null).keyStoreAlgorithm4Key("PKCS12")
                .trustByteArrays(store("trust.p12")).trustPassword("changeit").keyStoreAlgorithm4Trust("PKCS12")
                .sslProtocol("TLS").supportedProtocols(new String[]{"TLSv1.2", "TLSv1.3"})
                .build();
    }

    @Test
    void serializeRoundTripAndChecks() throws Exception {
        SslContextProperties properties = properties(true);
        String serialized = properties.serialize();
        // The serialized form has 12 fields separated by |.
        assertEquals(12, serialized.split("\\|").length);
        SslContextProperties back = SslContextProperties.deserialize(serialized);
        assertEquals(properties.getKeyByteArrays(), back.getKeyByteArrays());
        assertEquals(properties.getTrustPassword(), back.getTrustPassword());
        // Two separately built but equal property sets give the same nodeKey; dropping the key
        // material changes it.
        assertEquals(properties.nodeKey(), properties(true).nodeKey());
        // Empty properties serialize to a fixed marker that deserializes back with no key
        // material.
        assertEquals("DEFAULT_SSL_TRUST_ALL", new SslContextProperties().serialize());
        assertNull(SslContextProperties.deserialize("DEFAULT_SSL_TRUST_ALL").getKeyByteArrays());
        // Too few fields deserializes to null rather than throwing.
        assertNull(SslContextProperties.deserialize("a|b|c"));
        assertNotEquals(properties.nodeKey(), properties(false).nodeKey());
        // Neither the password nor the Base64 key text may appear in toString.
        assertFalse(properties.toString().contains("changeit") || properties.toString().contains(properties.getKeyByteArrays()));
    }

    @Test
    void contextsNeedKeyMaterialAndWorkWithNetty() throws Exception {
        // Without key material no JDK SSLContext is built.
        assertNull(properties(false).sslContext());
        SSLContext context = properties(true).sslContext();
        assertNotNull(context);
        assertEquals("TLS", context.getProtocol());
        // A client context needs only the trust store, while a server context needs the key store.
        SslContext client = properties(false).clientSslContext();
        SslContext serverContext = properties(true).serverSslContext();
        assertTrue(client.isClient());
        assertTrue(serverContext.isServer());
        SslContextProperties wrongTrustPassword = properties(false);
        wrongTrustPassword.setTrustPassword("wrong");
        // A wrong trust password surfaces as IllegalArgumentException when the context is built.
        assertThrows(IllegalArgumentException.class, wrongTrustPassword::clientSslContext);
    }
}
