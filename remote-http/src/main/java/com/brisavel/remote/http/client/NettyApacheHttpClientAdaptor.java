/*
 * Forwarding side of the proxy: it takes a request received on a Netty channel plus the target's
 * scheme, host, port, timeout, raw body type and serialized SSL settings. It rebuilds the request
 * for Apache HttpClient, sends it, writes the answer back on the channel, or a 500 plain-text
 * answer on an I/O failure, and closes the channel. The raw type picks the entity: a string entity
 * for "RAW" and "x-www-form-urlencoded", a re-encoded multipart for "FORM-DATA", else a stream
 * over the request content. Plain targets share one pooled client; each SSL context gets its own
 * client. httpContext and httpClient also serve ApacheRemoteHTTPClient.
 */
package com.brisavel.remote.http.client;

import com.brisavel.remote.net.netty.NettyPoolUtil;
import com.brisavel.remote.net.ssl.SslContextProperties;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostMultipartRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyApacheHttpClientAdaptor {
    /**
     * Logger shared by all the static methods in this class.
     */
    private static final Logger log = LoggerFactory.getLogger(NettyApacheHttpClientAdaptor.class);
    /**
     * The pool behind the shared default client, used for every call that has no SSL context.
     */
    private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER = new PoolingHttpClientConnectionManager();
    private static final CloseableHttpClient defaultHttpClient;

    static {
        // Up to 3000 open connections in all but only 5 per route, so a sixth concurrent call to
        // one host waits for a free connection, bounded by the connection-request timeout in
        // httpContext.
        CONNECTION_MANAGER.setMaxTotal(3000);
        CONNECTION_MANAGER.setDefaultMaxPerRoute(5);
        // Built once at class load and never closed here; redirectHttps and ApacheRemoteHTTPClient
        // both skip closing it.
        defaultHttpClient = HttpClients.custom().setConnectionManager(CONNECTION_MANAGER).build();
    }


    /**
     * Forwards one request and always answers on ctx's channel, then closes that channel; it
     * returns nothing and reports failures only through the written answer and the log.
     */
    public static void redirectHttps(String sslStr, String traceId, String schema, String host, int port, int timeout, String rawType, FullHttpRequest httpRequest, ChannelHandlerContext ctx) {
        String url = schema + "://" + host + ":" + port + httpRequest.uri();
        if (log.isDebugEnabled())
            log.debug("RawType: {}", rawType);

        ByteBufInputStream byteBufInputStream = null;
        // A stream over the request content is opened only for raw types that httpEntity forwards
        // as a stream; the other three read the content directly.
        if (!"RAW".equals(rawType) && !"x-www-form-urlencoded".equals(rawType) && !"FORM-DATA".equals(rawType)) {
            byteBufInputStream = new ByteBufInputStream(httpRequest.content());
        }
        HttpEntity httpEntity = httpEntity(rawType, httpRequest, byteBufInputStream);
        HttpRequest apacheRequest = NettyApacheHttpClientAdaptor.httpRequest(httpRequest, url, httpEntity);
        // Logs before sending, since a streamed entity can be read only once.
        apacheLog(httpEntity, apacheRequest);
        // A blank, short or undecodable SSL string yields null, which selects the shared plain
        // client.
        SSLContext sslContext = parseSslContext(sslStr);
        if (log.isDebugEnabled())
            log.debug("Apache Http Request Ssl:     {}, context:  {}", sslStr, sslContext);
        // These four are held outside the try so the finally block can close whichever ones were
        // opened.
        CloseableHttpResponse httpsRes = null;
        InputStream httpsResInStream = null;
        ByteBuf byteBuf = null;
        CloseableHttpClient httpClient = null;
        try {
            httpClient = httpClient(sslContext);
            // The target host, port and scheme are passed explicitly, with the timeouts from
            // httpContext.
            httpsRes = httpClient.execute(new HttpHost(host, port, schema), apacheRequest, httpContext(timeout));
            if (log.isInfoEnabled())
                log.info("\r\n\t前置代理服务器 >>> 目标服务器写入成功 By Apache， METHOD：{}，URI：{}，HEADER：{}，CONTENT：{}",
                        apacheRequest.getRequestLine().getMethod(),
                        apacheRequest.getRequestLine().getUri(),
                        Arrays.stream(apacheRequest.getAllHeaders()).map(item -> item.getName() + "=" + item.getValue()).collect(Collectors.joining(",")),
                        httpEntity
                );
            if (log.isDebugEnabled()) log.debug("Apache Http Response Info:  {}", httpsRes);
            HttpEntity resEntity = httpsRes.getEntity();
            // An answer without an entity (204, 304, HEAD) gives an empty body.
            httpsResInStream = Objects.isNull(resEntity) ? ClosedInputStream.INSTANCE : resEntity.getContent();
            // The whole answer body is read into memory before anything is written back.
            byte[] httpsResBodyBytes = IOUtils.toByteArray(httpsResInStream);
            byteBuf = Unpooled.wrappedBuffer(httpsResBodyBytes);
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.valueOf(httpsRes.getProtocolVersion().toString()),
                    HttpResponseStatus.valueOf(httpsRes.getStatusLine().getStatusCode()),
                    byteBuf
            );
            for (Header header : httpsRes.getAllHeaders()) {
                response.headers().add(header.getName(), header.getValue());
            }
            // the buffered body goes out with its own length, not the target's framing
            response.headers().remove(HttpHeaderNames.TRANSFER_ENCODING);
            // Example: a 2048-byte body gets "Content-Length: 2048", whatever framing the target
            // used.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, byteBuf.readableBytes());
            // Retained before the write; the listener releases it together with its buffer once
            // the write completes, and also closes the channel.
            ReferenceCountUtil.retain(response);
            // Line breaks are removed from the logged body so each answer logs as one line.
            log.info("\r\n\t前置代理服务器 >>> 客户端: {}, STATUS:{}, HEADER:{}, CONTENT:{} ", ctx.channel().id(), httpsRes.getStatusLine().getStatusCode(), response.headers(), response.content().toString(StandardCharsets.UTF_8).replaceAll("[\\r\\n]", ""));
            ByteBuf finalByteBuf = byteBuf;
            ctx.channel().writeAndFlush(response).addListeners(ChannelFutureListener.CLOSE, fn -> NettyPoolUtil.releaseObject(response, finalByteBuf));
        } catch (IOException e) {
            log.info("\r\n\t前置代理服务器 >>> 目标服务器异常， EXCEPTION:{}", e.getMessage(), e);
            // The error text is the exception message, or the exception's toString when the
            // message is null.
            byteBuf = Unpooled.wrappedBuffer(Objects.toString(e.getMessage(), e.toString()).getBytes(StandardCharsets.UTF_8));
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                    httpRequest.protocolVersion(),
                    HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    byteBuf
            );
            // The 500 answer is labeled as UTF-8 plain text, matching how its bytes were encoded
            // just above.
            response.headers().add(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN + ";" + HttpHeaderValues.CHARSET + "=" + StandardCharsets.UTF_8.name());
            // Content-Length is set from the error bytes so the client knows where the answer
            // ends.
            response.headers().add(HttpHeaderNames.CONTENT_LENGTH, byteBuf.readableBytes());
            // Same retain-and-release-after-write handling as the success path.
            ReferenceCountUtil.retain(response);
            log.info("\r\n\t前置代理服务器 >>> 客户端: {}异常, HEADER:{}, CONTENT:{} ", ctx.channel().id(), response.headers(), response.content().toString(StandardCharsets.UTF_8).replaceAll("[\\r\\n]", ""));
            ByteBuf finalByteBuf = byteBuf;
            ctx.channel().writeAndFlush(response).addListeners(ChannelFutureListener.CLOSE, fn -> NettyPoolUtil.releaseObject(response, finalByteBuf));
        } finally {
            // The close waits behind the answer's write, so a large answer is not cut off.
            if (Objects.nonNull(ctx))
                ctx.channel().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);

            // Each resource is closed in its own try, so a failure closing one still lets the
            // others close; failures are only logged at debug level.
            try {
                if (Objects.nonNull(byteBufInputStream))
                    byteBufInputStream.close();
            } catch (Throwable t) {
                if (log.isDebugEnabled())
                    log.debug("Close ByteBuf Input Stream Exception Happen:{}", t.getMessage(), t);
            }
            try {
                if (Objects.nonNull(httpsRes))
                    httpsRes.close();
            } catch (Throwable t) {
                if (log.isDebugEnabled())
                    log.debug("Close Apache Http Response Exception Happen:{}", t.getMessage(), t);
            }
            try {
                if (Objects.nonNull(httpsResInStream))
                    httpsResInStream.close();
            } catch (Throwable t) {
                if (log.isDebugEnabled())
                    log.debug("Close ByteBuf Input Stream Exception Happen:{}", t.getMessage(), t);
            }
            // a client built for an SSL context is closed with its connection
            if (httpClient != defaultHttpClient)
                IOUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Example: rawType "RAW" with "application/json; charset=UTF-8" gives a string entity;
     * "FORM-DATA" gives a multipart entity; null or any other value gives a stream entity over the
     * stream opened in redirectHttps.
     */
    private static HttpEntity httpEntity(String rawType, FullHttpRequest httpRequest, ByteBufInputStream byteBufInputStream) {
        String contentTypeStr = httpRequest.headers().get(HttpHeaderNames.CONTENT_TYPE);
        if ("RAW".equals(rawType) || "x-www-form-urlencoded".equals(rawType))
            return httpRawOrFormUrlencodedEntity(httpRequest, contentTypeStr);
        if ("FORM-DATA".equals(rawType))
            return httpFormDataEntity(httpRequest);
        return new InputStreamEntity(byteBufInputStream);
    }

    private static void apacheLog(HttpEntity httpEntity, HttpRequest apacheRequest) {
        // a one-shot stream entity is left unread for the forward
        if (Objects.nonNull(httpEntity) && httpEntity.isRepeatable() && log.isDebugEnabled()) {
            try {
                InputStream content = httpEntity.getContent();
                byte[] bytes = IOUtils.toByteArray(content);
                log.debug("Apache Http Request Line:    {}", apacheRequest);
                log.debug("Apache Http Request Headers: {}", Arrays.stream(apacheRequest.getAllHeaders()).map(Object::toString).collect(Collectors.toList()));
                log.debug("Apache Http Request Body:    {}", new String(bytes, StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
            }
        } else {
            // Runs whenever the detailed debug lines are not written, including for repeatable
            // entities when debug is off.
            log.info("Apache HTTPS Request:{} in...", apacheRequest);
        }
    }

    /**
     * Decodes the received multipart body part by part and rebuilds it: text fields as text parts,
     * uploads as binary parts keeping name, content type and file name. Other part types are
     * skipped.
     */
    private static HttpEntity httpFormDataEntity(FullHttpRequest httpRequest) {
        HttpPostMultipartRequestDecoder decoder = new HttpPostMultipartRequestDecoder(httpRequest);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        while (decoder.hasNext()) {
            InterfaceHttpData next = decoder.next();
            // Each part is retained while its value is copied and released afterwards.
            InterfaceHttpData retain = next.retain();
            try {
                switch (next.getHttpDataType()) {
                    case Attribute:
                        Attribute attribute = (Attribute) retain;
                        builder.addTextBody(attribute.getName(), attribute.getValue());
                        break;
                    case FileUpload:
                        FileUpload fileUpload = (FileUpload) retain;
                        // fileUpload.get() copies the whole file into a byte array, so large
                        // uploads are held in memory.
                        builder.addBinaryBody(fileUpload.getName(), fileUpload.get(), ContentType.parse(fileUpload.getContentType()), fileUpload.getFilename());
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                // The checked IOException from reading a part is rethrown unchecked; the decoder
                // is not destroyed on that path.
                throw new UncheckedIOException(e);
            }
            NettyPoolUtil.releaseObject(retain);
        }
        // Releases the decoded parts, their buffers and temporary files.
        decoder.destroy();
        return builder.build();
    }

    private static HttpEntity httpRawOrFormUrlencodedEntity(FullHttpRequest httpRequest, String contentTypeStr) {
        // The body text is decoded with the charset named in Content-Type, then sent under the
        // same parsed content type.
        return new StringEntity(httpRequest.content().toString(parseCharset(contentTypeStr)),
                ContentType.parse(contentTypeStr));
    }

    private static Charset parseCharset(String contentTypeStr) {
        Charset charset = StandardCharsets.UTF_8;
        // Without "charset" or "encoding" anywhere in the header, UTF-8 is used.
        if (!StringUtils.containsIgnoreCase(contentTypeStr, HttpHeaderValues.CHARSET.toString()) && !StringUtils.containsIgnoreCase(contentTypeStr, "encoding")) {
            return charset;
        }
        // Example: "application/json; charset=ISO-8859-1" splits into "application/json" and "
        // charset=ISO-8859-1"; the second pair has the name " charset", so the charset becomes
        // ISO-8859-1. Segments with more than one '=' are skipped, and a later match overrides an
        // earlier one.
        String[] split = contentTypeStr.split(";");
        for (String s : split) {
            if (!s.contains("=")) {
                continue;
            }
            String[] contentTps = s.split("=");
            if (contentTps.length != 2) {
                continue;
            }
            String name = contentTps[0];
            if (StringUtils.containsIgnoreCase(name, HttpHeaderValues.CHARSET.toString()) || StringUtils.containsIgnoreCase(name, "encoding"))
                charset = Charset.forName(contentTps[1]);
        }
        return charset;
    }

    private static SSLContext parseSslContext(String sslStr) {
        SSLContext sslContext = null;
        try {
            // Strings of four characters or fewer are treated as no SSL settings.
            if (StringUtils.isNotBlank(sslStr) && sslStr.length() > 4) {
                SslContextProperties properties = SslContextProperties.deserialize(sslStr);
                if (Objects.nonNull(properties))
                    sslContext = properties.sslContext();
            }
        } catch (Throwable ignored) {
        }
        return sslContext;
    }


    /**
     * Example: a timeout of 1000 ms gives 4000 ms for connecting and for socket reads, but only
     * 1000 ms to obtain a connection from the pool.
     */
    public static HttpContext httpContext(final int timeout) {
        HttpClientContext context = new HttpClientContext();
        RequestConfig.Builder custom = RequestConfig.custom();
        custom.setSocketTimeout(4 * timeout);
        custom.setConnectTimeout(4 * timeout);
        custom.setConnectionRequestTimeout(timeout);
        context.setRequestConfig(custom.build());
        return context;
    }

    static CloseableHttpClient httpClient(SSLContext sslContext) {
        // Without an SSL context every caller gets the same shared client; with one, a new client
        // is built each time, and callers close it after use.
        if (Objects.isNull(sslContext)) return defaultHttpClient;
        // Null protocols and cipher suites leave the SSL context's defaults in place;
        // DefaultHostnameVerifier checks the target host name against its certificate.
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, null, null, new DefaultHostnameVerifier());
        // 注册访问协议相关的Socket工厂 Registry
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslConnectionSocketFactory)
                .build();
        // A basic manager holds a single connection, enough for the one request this client is
        // built for.
        BasicHttpClientConnectionManager connManager = new BasicHttpClientConnectionManager(socketFactoryRegistry, null, null, null);
        CloseableHttpClient sslHttpClient = HttpClientBuilder.create().setConnectionManager(connManager).build();
        if (log.isDebugEnabled())
            log.debug("\r\n\tSsl http client build: {}", sslHttpClient);
        return sslHttpClient;
    }


    /**
     * Copies headers and trailing headers onto the Apache request, then rewrites them for the
     * target. Host becomes the target host header's value, conditional If-Unmodified-Since and
     * If-None-Match headers are dropped, and every header starting with "_target" plus the request
     * id header is removed. It returns null for unsupported methods.
     */
    private static HttpRequest httpRequest(FullHttpRequest nettyRequest, String uri, HttpEntity httpEntity) {
        HttpRequest target = getHttpRequest(nettyRequest, uri, httpEntity);
        if (Objects.nonNull(target)) {
            HttpHeaders headers = nettyRequest.headers();
            HttpHeaders trailingHeaders = nettyRequest.trailingHeaders();
            if (Objects.nonNull(headers)) {
                headers.entries().forEach(entry -> target.addHeader(entry.getKey(), entry.getValue()));
            }
            if (Objects.nonNull(trailingHeaders)) {
                trailingHeaders.entries().forEach(entry -> target.addHeader(entry.getKey(), entry.getValue()));
            }
            //提升顺位删除重复的请求头，Header属性会被Content中的重复
            target.removeHeaders(HttpHeaderNames.CONTENT_LENGTH.toString());
            // Host is set after copying, so it replaces the proxy's own Host value with the target
            // host.
            target.setHeader(HttpHeaderNames.HOST.toString(), headers.get("_target_host_"));

            target.removeHeaders(HttpHeaderNames.IF_UNMODIFIED_SINCE.toString());
            target.removeHeaders(HttpHeaderNames.IF_NONE_MATCH.toString());
            HeaderIterator headerIterator = target.headerIterator();
            // Removal goes through the iterator, which deletes headers while walking them.
            while (headerIterator.hasNext()) {
                Header header = headerIterator.nextHeader();
                String name = header.getName();
                if (StringUtils.startsWith(name, "_target"))
                    headerIterator.remove();
            }
            target.removeHeaders("_request_id_");
        }
        return target;
    }

    /**
     * Maps the Netty method name to the matching Apache request; only POST, PUT and PATCH receive
     * the entity, and any other method, such as CONNECT, yields null.
     */
    private static HttpRequest getHttpRequest(FullHttpRequest nettyRequest, String uri, HttpEntity httpEntity) {
        HttpRequest target = null;
        switch (nettyRequest.method().name()) {
            case "GET":
                target = new HttpGet(uri);
                break;
            case "HEAD":
                target = new HttpHead(uri);
                break;
            case "OPTIONS":
                target = new HttpOptions(uri);
                break;
            case "DELETE":
                target = new HttpDelete(uri);
                break;
            case "TRACE":
                target = new HttpTrace(uri);
                break;
            case "POST":
                HttpPost httpPost = new HttpPost(uri);
                if (Objects.nonNull(httpEntity))
                    httpPost.setEntity(httpEntity);
                target = httpPost;
                break;
            case "PUT":
                HttpPut httpPut = new HttpPut(uri);
                if (Objects.nonNull(httpEntity))
                    httpPut.setEntity(httpEntity);
                target = httpPut;
                break;
            case "PATCH":
                HttpPatch httpPatch = new HttpPatch(uri);
                if (Objects.nonNull(httpEntity))
                    httpPatch.setEntity(httpEntity);
                target = httpPatch;
                break;
        }
        return target;
    }

}
