/*
 * Declares a method annotation that binds a remote method to an HTTP method (GET unless set) and a
 * URI, and attaches three lifecycle handlers to it. The nested handler keeps the annotation in the
 * method config at init. In before it builds an HttpRequestInfo from the configured scheme, host,
 * port, proxy and SSL settings. In invoke it turns that info into a Netty FullHttpRequest plus a
 * fresh promise. In after it waits on the promise up to the node timeout and decodes the response.
 * Each step reads what the previous one put into the request context, so the order must hold.
 */
package com.brisavel.remote.http.annotation;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.context.GenericKey;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.client.ApacheRemoteHTTPClient;
import com.brisavel.remote.http.request.HttpRequestBody;
import com.brisavel.remote.http.request.HttpRequestInfo;
import com.brisavel.remote.lifecycle.callback.After;
import com.brisavel.remote.lifecycle.callback.Before;
import com.brisavel.remote.lifecycle.callback.Invoke;
import com.brisavel.remote.net.annotation.Ssl;
import com.brisavel.remote.net.constant.RemoteConstant;
import com.brisavel.remote.net.context.RemoteNettyChannelContext;
import com.brisavel.remote.net.netty.NettyPoolUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * <p>
 * HTTP 请求映射
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@RemoteLifeCycle({HttpMapping.HttpMappingLifeCycle.class, HttpProcessLifeCycle.class, ApacheRemoteHTTPClient.class})
public @interface HttpMapping {
    // Key under which invoke stores the built Netty request; ApacheRemoteHTTPClient reads it back
    // from the same request context to copy method, URI and headers.
    GenericKey<FullHttpRequest> HTTP_REQUEST_GENERIC_KEY = GenericKey.keyOf("HTTP_REQUEST_GENERIC_KEY");
    // Key for the per-call HttpRequestInfo created in before; body handlers add their body and
    // Content-Type to this same object, so it must exist before they run.
    GenericKey<HttpRequestInfo> HTTP_REQUEST_INFO_GENERIC_KEY = GenericKey.keyOf("HTTP_REQUEST_INFO_GENERIC_KEY");
    // Key for the request body placed by a body-annotation handler;
    // ApacheRemoteHTTPClient.addStringEntity turns it into an Apache entity.
    GenericKey<HttpRequestBody> HTTP_REQUEST_BODY_GENERIC_KEY = GenericKey.keyOf("HTTP_REQUEST_BODY_GENERIC_KEY");

    /**
     * @return 请求方法
     */
    String method() default "GET";

    /**
     * @return 请求路径
     */
    String uri();

    /**
     * <p>
     * 请求映射生命周期: 构建请求信息与请求, 等待并解析响应
     * </p>
     */
    final class HttpMappingLifeCycle implements RemoteLifeCycle.LifeCycleHandler<HttpMapping>, Before, Invoke, After {
        /**
         * Private key holding this annotation in the method config, written once in doInit and
         * read on every call in before.
         */
        private static final GenericKey<HttpMapping> HTTP_MAPPING = GenericKey.keyOf("HTTP_MAPPING");
        /**
         * Single mapper shared by all calls; it is only used to read response bodies in decode.
         */
        private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

        @Override
        public int order() {
            // One above the lowest int, while ApacheRemoteHTTPClient returns one below the
            // highest, placing the two handlers near opposite ends of the order range.
            return Integer.MIN_VALUE + 1;
        }

        @Override
        public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, HttpMapping annotation) {
            // Runs once per annotated method, so before can read method and URI from the config on
            // each call.
            methodConfig.config(HTTP_MAPPING, annotation);
        }

        @Override
        public void before(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            // The mapping must have been stored by doInit for this method config, otherwise the
            // method and uri calls below have nothing to read.
            HttpMapping mapping = methodConfig.config(HTTP_MAPPING);
            HttpRequestInfo info = new HttpRequestInfo();
            info.setMethod(mapping.method());
            info.setUri(mapping.uri());
            info.setSchema(methodConfig.config(RemoteConstant.SCHEMA));
            info.setHost(methodConfig.config(RemoteConstant.HOST));
            // An absent port is stored as 0 rather than null; the same applies to the proxy port
            // two lines down.
            info.setPort(Optional.ofNullable(methodConfig.config(RemoteConstant.PORT)).orElse(0));
            info.setProxyHost(methodConfig.config(RemoteConstant.PROXY_HOST));
            info.setProxyPort(Optional.ofNullable(methodConfig.config(RemoteConstant.PROXY_PORT)).orElse(0));
            // Proxying is switched on purely by a non-blank proxy host, e.g. a host of "   "
            // leaves proxyable false and invoke then adds no forwarding headers.
            info.setProxyable(StringUtils.isNotBlank(info.getProxyHost()));
            info.setSslContextProperties(methodConfig.config(Ssl.SSL_CONTEXT_PROPERTIES_GENERIC_KEY));
            info.setSslContext(methodConfig.config(Ssl.SSL_CONTEXT_GENERIC_KEY));
            // Body handlers' doBefore reads this entry, so they depend on this before having run
            // first in the same request.
            req.put(HTTP_REQUEST_INFO_GENERIC_KEY, info);
        }

        @Override
        public void invoke(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            // Reads the info built in before; body handlers may have filled its body and headers
            // in between.
            HttpRequestInfo info = req.get(HTTP_REQUEST_INFO_GENERIC_KEY);
            FullHttpRequest request;
            try {
                request = info.httpRequest();
            } catch (IOException e) {
                // The checked IOException from building the request is rethrown unchecked, so
                // invoke keeps the callback's signature.
                throw new IllegalStateException(e);
            }
            // Content-Length is taken from the readable bytes of the built content, e.g. a 12-byte
            // JSON body gives "Content-Length: 12" and no body gives 0.
            HttpUtil.setContentLength(request, request.content().readableBytes());
            // Forwarding headers are only added when before found a proxy host.
            if (info.proxyable())
                addProxyHeaders(info, request);
            req.put(HTTP_REQUEST_GENERIC_KEY, request);
            // A new promise per call, run on the global executor; the sending client completes it
            // and after waits on it.
            req.put(RemoteNettyChannelContext.DEFAULT_PROMISE_RES_CONTEXT_KEY, new DefaultPromise<>(GlobalEventExecutor.INSTANCE));
            // Starts as not sent; ApacheRemoteHTTPClient flips it to true once it has executed the
            // request.
            req.put(HttpProcessLifeCycle.HTTP_REQUEST_SEND, false);
        }

        /**
         * 经前置代理服务器转发时, 告知代理目标服务器
         */
        private static void addProxyHeaders(HttpRequestInfo info, FullHttpRequest request) {
            // The real destination travels as headers for the proxy; NettyApacheHttpClientAdaptor
            // later sets Host from the target host header and removes every header whose name
            // starts with "_target".
            request.headers().set("_target_schema_", info.getSchema());
            request.headers().set("_target_host_", info.getHost());
            request.headers().set("_target_port_", info.getPort());
            // The timeout header carries the same node timeout that after uses as its waiting
            // deadline.
            request.headers().set("_target_timeout_", info.nodeKey().getTimeout());
            // Sent only when a body handler set a raw type, e.g. "RAW" for JSON or XML; the
            // adaptor picks the entity form from it.
            if (StringUtils.isNotBlank(info.getRawBodyType()))
                request.headers().set("_target_raw_type_", info.getRawBodyType());
            // SSL settings are serialized only for an https target, matched case-insensitively, so
            // "HTTPS" counts too.
            if ("https".equalsIgnoreCase(info.getSchema()))
                request.headers().set("_target_ssl_", info.getSslContextProperties().serialize());
            // Reuses the caller's REQUEST_ID from the logging MDC when present, else each call
            // gets a new random UUID.
            request.headers().set("_request_id_", Optional.ofNullable(MDC.get("REQUEST_ID")).orElseGet(() -> UUID.randomUUID().toString()));
        }

        @Override
        public void after(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            // Both entries come from invoke; if either is missing, invoke did not run for this
            // call and nothing is awaited.
            Promise<Object> promise = req.get(RemoteNettyChannelContext.DEFAULT_PROMISE_RES_CONTEXT_KEY);
            HttpRequestInfo info = req.get(HTTP_REQUEST_INFO_GENERIC_KEY);
            if (Objects.isNull(promise) || Objects.isNull(info))
                return;
            long timeout = info.nodeKey().getTimeout();
            // Example: a node timeout of 3000 ms started at time T sets the deadline to T + 3000.
            long deadline = System.currentTimeMillis() + timeout;
            try {
                // Waits in 5 ms slices so the loop also stops as soon as another handler records a
                // throwable, not only when the promise completes or the deadline passes.
                while (!promise.isDone() && Objects.isNull(res.getThrowable()) && System.currentTimeMillis() < deadline)
                    promise.await(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by await and reports the interruption as the
                // call's failure.
                Thread.currentThread().interrupt();
                res.setThrowable(e);
                return;
            }
            if (!promise.isSuccess()) {
                if (Objects.isNull(res.getThrowable()))
                    res.setThrowable(promise.isDone() ? promise.cause() : new TimeoutException(methodConfig.getRemoteName() + " no answer within " + timeout + " ms"));
                return;
            }
            // Reached only after isSuccess, so getNow holds the response the client stored.
            FullHttpResponse response = (FullHttpResponse) promise.getNow();
            try {
                res.setData(decode(methodConfig, response));
            } catch (Exception e) {
                res.setThrowable(e);
            } finally {
                // The response is released in every case, whether decoding succeeds or throws.
                NettyPoolUtil.releaseObject(response);
            }
        }

        /**
         * Picks the result form from the declared return type: void or Void gives null without
         * reading the body, byte[] gives the raw bytes, String decodes with the response's
         * charset, and anything else goes through Jackson.
         */
        private static Object decode(RemoteMethodConfig methodConfig, FullHttpResponse response) throws IOException {
            Class<?> returnType = methodConfig.getMethod().getReturnType();
            if (returnType == void.class || returnType == Void.class)
                return null;
            byte[] bytes = ByteBufUtil.getBytes(response.content());
            if (returnType == byte[].class)
                return bytes;
            if (returnType == String.class)
                return new String(bytes, HttpUtil.getCharset(response, StandardCharsets.UTF_8));
            Type genericReturnType = methodConfig.getMethod().getGenericReturnType();
            // The generic return type keeps type arguments, so a method returning List<Foo> gets
            // Foo elements rather than plain maps.
            return OBJECT_MAPPER.readValue(bytes, OBJECT_MAPPER.constructType(genericReturnType));
        }
    }
}
