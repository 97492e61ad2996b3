/*
 * Sets the HTTPS key store and trust store for a remote interface, read as classpath resources.
 * SslLifeCycle.doInit reads both stores once, Base64-encodes their bytes, and builds an
 * SslContextProperties and its SSLContext. It keeps both in the method config under the two keys
 * declared here. Before each call, before copies both into the request context. Because of this, a
 * missing or unreadable store fails when the interface is set up, not when a request is sent.
 */
package com.brisavel.remote.net.annotation;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.context.GenericKey;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.annotation.ApacheHTTPSslLifeCycle;
import com.brisavel.remote.lifecycle.callback.Before;
import com.brisavel.remote.net.ssl.SslContextProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Base64;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * HTTPS 证书配置: key store 与 trust store 为 classpath 资源
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@RemoteLifeCycle({Ssl.SslLifeCycle.class, ApacheHTTPSslLifeCycle.class})
public @interface Ssl {
    // Typed key used both in the method config and in the request context, so what doInit writes,
    // before can read back with the same type.
    GenericKey<SslContextProperties> SSL_CONTEXT_PROPERTIES_GENERIC_KEY = GenericKey.keyOf("SSL_CONTEXT_PROPERTIES_GENERIC_KEY");
    GenericKey<SSLContext> SSL_CONTEXT_GENERIC_KEY = GenericKey.keyOf("SSL_CONTEXT_GENERIC_KEY");

    /**
     * @return key store 资源路径
     */
    String keyStore() default "";

    String keyPassword() default "";

    // Store format name, passed on as keyStoreAlgorithm4Key. The trust store has its own type
    // setting.
    String keyStoreType() default "PKCS12";

    /**
     * @return trust store 资源路径
     */
    String trustStore() default "";

    String trustPassword() default "";

    String trustStoreType() default "PKCS12";

    // Protocol name passed on as sslProtocol.
    String protocol() default "TLS";

    /**
     * <p>
     * SSL 生命周期: 初始化时构建一次 SSL 配置, 请求前放入请求上下文
     * </p>
     */
    class SslLifeCycle implements RemoteLifeCycle.LifeCycleHandler<Ssl>, Before {
        @Override
        public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, Ssl annotation) {
            // A blank store path gives null bytes, so the properties can hold no key material or
            // no trust material.
            SslContextProperties properties = SslContextProperties.builder()
                    .keyByteArrays(base64(annotation.keyStore()))
                    .keyPassword(annotation.keyPassword())
                    .keyStoreAlgorithm4Key(annotation.keyStoreType())
                    .trustByteArrays(base64(annotation.trustStore()))
                    .trustPassword(annotation.trustPassword())
                    .keyStoreAlgorithm4Trust(annotation.trustStoreType())
                    .sslProtocol(annotation.protocol())
                    .build();
            methodConfig.config(SSL_CONTEXT_PROPERTIES_GENERIC_KEY, properties);
            // The SSLContext is built once here. Every call then copies the same stored instance
            // into its request context.
            methodConfig.config(SSL_CONTEXT_GENERIC_KEY, properties.sslContext());
        }

        @Override
        public void before(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            req.put(SSL_CONTEXT_PROPERTIES_GENERIC_KEY, methodConfig.config(SSL_CONTEXT_PROPERTIES_GENERIC_KEY));
            req.put(SSL_CONTEXT_GENERIC_KEY, methodConfig.config(SSL_CONTEXT_GENERIC_KEY));
        }

        /**
         * Returns null for a blank path. Otherwise it returns the Base64 text of the resource's
         * full contents.
         */
        private static String base64(String resource) {
            if (StringUtils.isBlank(resource))
                return null;
            // Classloader resource names have no leading slash, so "/certs/a.p12" is looked up as
            // "certs/a.p12". A null stream is allowed in try-with-resources and is simply not
            // closed.
            try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(StringUtils.removeStart(resource, "/"))) {
                if (Objects.isNull(inputStream))
                    throw new IllegalArgumentException("SSL store not found in classpath: " + resource);
                return Base64.getEncoder().encodeToString(IOUtils.toByteArray(inputStream));
            } catch (IOException e) {
                throw new IllegalArgumentException("SSL store can not be read: " + resource, e);
            }
        }
    }
}
