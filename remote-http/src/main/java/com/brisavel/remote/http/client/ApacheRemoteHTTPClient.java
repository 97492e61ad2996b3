/*
 * Sends the Netty request prepared by HttpMappingLifeCycle through Apache HttpClient instead of
 * Netty. It reads the request, its info and the promise from the request context, rebuilds the URL
 * and headers, and attaches the entity made earlier by addStringEntity for POST, PUT and PATCH. It
 * then executes with timeouts from the node timeout and copies the answer into a Netty
 * DefaultFullHttpResponse. It completes the promise with that response or the I/O failure, and
 * HttpMappingLifeCycle.after then waits on it and decodes it. The request is marked as sent.
 */
package com.brisavel.remote.http.client;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.annotation.RemoteSubProperty;
import com.brisavel.remote.context.GenericKey;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.http.annotation.HttpProcessLifeCycle;
import com.brisavel.remote.http.request.HttpRequestBody;
import com.brisavel.remote.http.request.HttpRequestInfo;
import com.brisavel.remote.lifecycle.callback.Invoke;
import com.brisavel.remote.net.annotation.Ssl;
import com.brisavel.remote.net.context.RemoteNettyChannelContext;
import com.brisavel.remote.net.netty.NettyPoolUtil;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AsciiString;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * 以 Apache Http Client 发送请求, 代替 Netty 连接池
 * </p>
 */
@RemoteSubProperty("apache.http,https")
public final class ApacheRemoteHTTPClient implements RemoteLifeCycle.LifeCycleHandler<HttpMapping>, Invoke {
    /**
     * Filled only by addStringEntity; when nothing put an entity here, the request goes out
     * without a body.
     */
    private static final GenericKey<HttpEntity> HTTP_ENTITY_GENERIC_KEY = GenericKey.keyOf("APACHE_HTTP_ENTITY_GENERIC_KEY");
    /**
     * Only these methods carry an entity; a DELETE, for example, is sent bodiless even when a body
     * exists.
     */
    private static final List<String> ENTITY_METHODS = Arrays.asList("POST", "PUT", "PATCH");
    /**
     * These headers come from the client itself; Apache HttpClient derives Content-Length from the
     * entity and rejects a request that already carries one.
     */
    private static final List<AsciiString> SKIPPED_HEADERS = Arrays.asList(HttpHeaderNames.HOST, HttpHeaderNames.CONTENT_LENGTH, HttpHeaderNames.CONNECTION);

    @Override
    public int order() {
        // One below the highest int, at the opposite end of the order range from
        // HttpMappingLifeCycle.
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Nothing is needed per method at init; all work happens per call.
     */
    @Override
    public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, HttpMapping annotation) {
    }

    /**
     * 以请求体构建 Apache 请求实体
     *
     * @param req 请求上下文
     */
    public static void addStringEntity(RemoteReqContext req) {
        HttpRequestBody body = req.get(HttpMapping.HTTP_REQUEST_BODY_GENERIC_KEY);
        if (Objects.isNull(body) || Objects.isNull(body.getBody()))
            return;
        // Example: content type "application/json; charset=UTF-8" is parsed, then given the body's
        // charset, and the body text is wrapped as a string entity with that type.
        req.put(HTTP_ENTITY_GENERIC_KEY, new StringEntity(String.valueOf(body.getBody()), ContentType.parse(body.getContentType()).withCharset(body.getCharset())));
    }

    @Override
    public void invoke(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        FullHttpRequest nettyRequest = req.get(HttpMapping.HTTP_REQUEST_GENERIC_KEY);
        HttpRequestInfo info = req.get(HttpMapping.HTTP_REQUEST_INFO_GENERIC_KEY);
        Promise<Object> promise = req.get(RemoteNettyChannelContext.DEFAULT_PROMISE_RES_CONTEXT_KEY);
        // The Netty method name, e.g. "POST", drives both the Apache builder and the entity check.
        String method = nettyRequest.method().name();
        RequestBuilder builder = RequestBuilder.create(method)
                .setUri(info.getSchema() + "://" + info.getHost() + ":" + info.getPort() + nettyRequest.uri());
        for (Map.Entry<String, String> header : nettyRequest.headers()) {
            // Header names are compared case-insensitively, so "content-length" is skipped too.
            if (SKIPPED_HEADERS.stream().noneMatch(name -> name.contentEqualsIgnoreCase(header.getKey())))
                builder.addHeader(header.getKey(), header.getValue());
        }
        if (ENTITY_METHODS.contains(method))
            builder.setEntity(req.get(HTTP_ENTITY_GENERIC_KEY));
        // Released before sending, since everything needed has been copied into the builder.
        NettyPoolUtil.releaseObject(nettyRequest);

        SSLContext sslContext = req.get(Ssl.SSL_CONTEXT_GENERIC_KEY);
        // Without an SSL context the shared pooled client is used; with one, a client is built for
        // this call only.
        CloseableHttpClient client = NettyApacheHttpClientAdaptor.httpClient(sslContext);
        // Timeouts derive from the node timeout, see NettyApacheHttpClientAdaptor.httpContext;
        // try-with-resources closes the response.
        try (CloseableHttpResponse response = client.execute(builder.build(), NettyApacheHttpClientAdaptor.httpContext(info.nodeKey().getTimeout()))) {
            // An answer without an entity becomes an empty body.
            byte[] content = Objects.isNull(response.getEntity()) ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            // The protocol version is carried over by its text, e.g. "HTTP/1.1", and the status by
            // its numeric code.
            DefaultFullHttpResponse fullHttpResponse = new DefaultFullHttpResponse(
                    HttpVersion.valueOf(response.getProtocolVersion().toString()),
                    HttpResponseStatus.valueOf(response.getStatusLine().getStatusCode()),
                    Unpooled.wrappedBuffer(content));
            for (Header header : response.getAllHeaders())
                fullHttpResponse.headers().add(header.getName(), header.getValue());
            // The try variants leave an already completed promise untouched instead of throwing.
            promise.trySuccess(fullHttpResponse);
        } catch (IOException e) {
            promise.tryFailure(e);
        } finally {
            // Only the per-call SSL client is closed; the shared default client stays open for
            // later calls.
            if (Objects.nonNull(sslContext))
                closeQuietly(client);
        }
        // Set after success and after an I/O failure alike.
        req.put(HttpProcessLifeCycle.HTTP_REQUEST_SEND, true);
    }

    /**
     * A failure on close is ignored so it cannot replace the call's result.
     */
    private static void closeQuietly(CloseableHttpClient client) {
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }
}
