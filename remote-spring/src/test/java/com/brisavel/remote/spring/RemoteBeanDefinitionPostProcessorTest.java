/*
 * Boots a Spring application without a web server whose configuration imports a @Server interface.
 * The context should then hold a JDK proxy bean under the lower-camel name "myRemote", and it must
 * be the same instance that a lookup by type returns. A call on it must reach the local TestServer
 * and return its text.
 */
package com.brisavel.remote.spring;

import com.brisavel.remote.http.TestServer;
import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.net.annotation.Server;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteBeanDefinitionPostProcessorTest {
    static final int PORT = 28095;

    @Server(host = "127.0.0.1", port = PORT)
    public interface MyRemote {
        @HttpMapping(uri = "/hello")
        String hello();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(MyRemote.class)
    static class Application {
    }

    @Test
    void importedRemoteBecomesANamedProxyBean() throws Exception {
        // The server is opened first so it listens before the context starts; try-with-resources
        // closes the context first, then the server.
        try (TestServer server = new TestServer(PORT, false, exchange -> new TestServer.Answer(200, "text/plain", "hello from server"));
             ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).run()) {
            MyRemote remote = context.getBean("myRemote", MyRemote.class);
            assertTrue(Proxy.isProxyClass(remote.getClass()));
            // Looking up by type must return the same single bean as by name, so no second
            // instance is registered.
            assertSame(remote, context.getBean(MyRemote.class));
            assertEquals("hello from server", remote.hello());
        }
    }
}
