/*
 * Forwards one HTTP request received on a Netty channel to a target server through Apache
 * HttpClient, then writes the target's answer back on the same channel and closes it.
 * redirectHttps drives the path: rawType decides how the Netty body becomes an Apache entity, and
 * the method and headers become an Apache request. An optional serialized SSL setting becomes an
 * SSLContext, which picks either the shared pooled client or a client built for this call. The
 * buffered target answer becomes a Netty full response, and IO failures become a plain-text 500
 * answer. The pool and default client are static, created once when the class loads, and shared by
 * every call without SSL settings.
 */
package com.brisavel.remote.http.client;

import com.brisavel.remote.http.request.RawTypeUtils;
import com.brisavel.remote.net.netty.NettyPoolUtil;
import com.brisavel.remote.net.ssl.SslContextProperties;
import com.google.common.net.MediaType;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.lang3.ArrayUtils;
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
import org.slf4j.MDC;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 基于Apache Http Client Builder适配实现HTTPS请求转发
 *
 */
public class NettyApacheHttpClientAdaptor {

    private static final Logger  log = LoggerFactory.getLogger(NettyApacheHttpClientAdaptor.class);

    /** 未启用Ssl时使用的共享连接池及默认Http Client*/
    private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER;
    private static final CloseableHttpClient defaultHttpClient;

    static {
        // The shared pool allows at most 3000 open connections in all but only 5 per route
        // (scheme, host and port). A sixth concurrent forward to the same target waits for a
        // lease, bounded by the connection request timeout set in httpContext.
        CONNECTION_MANAGER = new PoolingHttpClientConnectionManager();
        CONNECTION_MANAGER.setMaxTotal(3_000);
        CONNECTION_MANAGER.setDefaultMaxPerRoute(5);

        // Every call without a usable SSLContext shares this client and its pool, and
        // redirectHttps never closes it.
        defaultHttpClient = HttpClients.custom().setConnectionManager(CONNECTION_MANAGER).build();
    }

    /**
     * Runs the whole forward on the calling thread and blocks until the target answers or fails.
     * timeout is in milliseconds and feeds httpContext. The finally block closes the channel on
     * every exit from the try, whether the answer, the 500 answer or an unchecked exception ended
     * it.
     */
    public static void redirectHttps(
            String sslStr,
            String traceId,
            String schema,
            String host,
            int port,
            int timeout,
            final String rawType,
            final FullHttpRequest fullHttpRequest,
            ChannelHandlerContext ctx
    ){
        // The finally block clears the whole MDC of this thread, not only this key.
        MDC.put("REQUEST_ID",traceId);
        final String url = schema+"://"+host+":"+port+fullHttpRequest.uri();
        if(log.isDebugEnabled())
            log.debug("RawType: {}", rawType);
        /* 仅在请求体不按文本或FormData处理时，以原始流形式转发 */
        ByteBufInputStream byteBufInputStream = "RAW".equals(rawType)||"x-www-form-urlencoded".equals(rawType)||"FORM-DATA".equals(rawType)
                ? null
                : new ByteBufInputStream(fullHttpRequest.content());
        HttpEntity httpEntity = httpEntity(rawType,fullHttpRequest, byteBufInputStream);
        // Null when the method is none of the eight that getHttpRequest handles.
        HttpRequest httpRequest = httpRequest(fullHttpRequest, url, httpEntity);
        apacheLog(httpEntity, httpRequest);

        // A blank, short or unreadable SSL setting yields null, which selects the shared default
        // client below.
        SSLContext context = parseSslContext(sslStr);
        if(log.isDebugEnabled())
            log.debug("Apache Http Request Ssl:     {}, context:  {}", sslStr,context);

        CloseableHttpResponse response=null;
        InputStream content=null;
        CloseableHttpClient httpsClient=null;
        try {
            // Built inside the try so that the finally block closes a per-call client even when
            // execute fails.
            httpsClient = httpClient(context);
            // The target is given as an HttpHost, so the route, and with it the pool's per-route
            // limit, is keyed on schema, host and port.
            response = httpsClient.execute(new HttpHost(host, port, schema), httpRequest, httpContext(timeout));

            /* 传递请求到远程服务器 */
            log.info("\r\n\t前置代理服务器 >>> 目标服务器写入成功 By Apache，"
                    +" METHOD：{}，"
                    +"URI：{}，"
                    +"HEADER：{}，"
                    +"CONTENT：{}",
                    httpRequest.getRequestLine().getMethod(),
                    httpRequest.getRequestLine().getUri(),
                    Arrays.stream(httpRequest.getAllHeaders()).map(item->item.getName()+"="+item.getValue()).collect(Collectors.joining(",")),
                    httpEntity);
            if(log.isDebugEnabled())
                log.debug("Apache Http Response Info:  {}",  response);

            /* 读取远程服务器的响应 */
            HttpEntity resEntity = response.getEntity();
            // The whole response body is buffered in memory so Content-Length can be set and the
            // body logged. An answer without an entity (204, 304, HEAD) gives an empty body.
            content = Objects.isNull(resEntity) ? ClosedInputStream.INSTANCE : resEntity.getContent();
            byte[] bytes = IOUtils.toByteArray(content);
            ByteBuf resBody = Unpooled.wrappedBuffer(bytes);
            // The target's protocol version text, such as HTTP/1.1, is parsed into Netty's
            // version, and the numeric status code is kept as it is.
            DefaultFullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.valueOf(response.getProtocolVersion().toString()), HttpResponseStatus.valueOf(response.getStatusLine().getStatusCode()), resBody);
            Map<String, String> headers = new HashMap<>();
            String contentTypeStr = "";
            // Every target header is copied verbatim but for the framing: the buffered body goes out
            // with its own Content-Length and without Transfer-Encoding. If Content-Type occurs more
            // than once, the last one picks the charset. The log map keeps only the last value per name.
            for (Header header : response.getAllHeaders()) {
                String name = header.getName();
                if(StringUtils.equalsIgnoreCase(name,  HttpHeaderNames.CONTENT_TYPE.toString())){
                    contentTypeStr = header.getValue();
                }
                httpResponse.headers().add(header.getName(), header.getValue());
                headers.put(header.getName(), header.getValue());
            }
            // A missing Content-Type leaves contentTypeStr empty, which parseCharset maps to
            // UTF-8. The charset is used only to build the log text.
            Charset charset = parseCharset(contentTypeStr);
            // Types accepted by RawTypeUtils.rawType are logged as one line with CR and LF
            // removed. Others are logged only by length, such as "ByteArray,Length:[2048]".
            String contentLog = RawTypeUtils.rawType(contentTypeStr) ? new String(bytes,charset).replaceAll("[\r\n]","") : "ByteArray,Length:["+ArrayUtils.getLength(bytes)+"]";
            // These two steps must follow the copy loop: remove drops every copied
            // Transfer-Encoding value, and set replaces any Content-Length the loop added with the
            // buffered size.
            httpResponse.headers().remove(HttpHeaderNames.TRANSFER_ENCODING);
            httpResponse.headers().set(HttpHeaderNames.CONTENT_LENGTH,resBody.readableBytes());
            log.info("\r\n\t收到服务端响应结果：Status:{}, Headers:[{}], Content:[{}]",
                    response.getStatusLine(), headers, contentLog);
            /* 写回远程服务器的执行结果 */
            log.info("\r\n\t前置代理服务器 >>> 客户端: {}, STATUS:{}, HEADER:{}, CONTENT:{} ",ctx.channel().id(),response.getStatusLine().getStatusCode(),httpResponse.headers(),contentLog);
            // Once the write completes, the channel is closed and the response and its body buffer
            // are passed to NettyPoolUtil.releaseObject. The finally block's empty write and close
            // follow on the same channel.
            ctx.channel()
                    .writeAndFlush(httpResponse)
                    .addListeners(ChannelFutureListener.CLOSE, fn-> NettyPoolUtil.releaseObject(httpResponse, resBody));
        }catch (IOException e){
            // Only IOException is turned into an answer here; it covers connect and socket
            // timeouts from execute and read errors on the body. Unchecked exceptions leave
            // through the finally block with no answer written.
            log.info("\r\n\t前置代理服务器 >>> 目标服务器异常， EXCEPTION:{}",e.getMessage(), e);

            /* 前置代理服务器错误，写回客户端信息*/
            ByteBuf buffer = Unpooled.wrappedBuffer(Objects.toString(e.getMessage(), e.toString()).getBytes(UTF_8));
            // The client's own protocol version is reused because no target version is known.
            DefaultFullHttpResponse resp = new DefaultFullHttpResponse(fullHttpRequest.protocolVersion(), HttpResponseStatus.INTERNAL_SERVER_ERROR,buffer);
            resp.headers().add(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN+";"+HttpHeaderValues.CHARSET+"="+ UTF_8.name());
            resp.headers().add(HttpHeaderNames.CONTENT_LENGTH,buffer.readableBytes());
            log.info("\r\n\t前置代理服务器 >>> 客户端: {}异常, HEADER:{}, CONTENT:{} ",ctx.channel().id(),resp.headers(),resp.content().toString(UTF_8).replaceAll("[\\r\\n]",""));

            ctx.channel()
            .writeAndFlush(resp)
            .addListeners(ChannelFutureListener.CLOSE,fn->NettyPoolUtil.releaseObject(resp,buffer));
            // The finally block still runs after this return.
            return;
        }finally {
            // The close waits behind the answer's write, so a large answer is not cut off.
            if(Objects.nonNull(ctx))
                ctx.channel().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            // closeQuietly accepts null. This covers the text and form-data cases, where no stream
            // was made, and an execute failure, where content was never set.
            IOUtils.closeQuietly(byteBufInputStream);
            IOUtils.closeQuietly(content);
            // Closing the response gives its connection back to the manager. It stays null when
            // execute threw.
            if(Objects.nonNull(response))
                try {
                    response.close();
                }catch (IOException ignored){}
            // The shared client must stay open for later calls, so only a per-call SSL client is
            // closed. A null one, left when httpClient threw, is skipped by closeQuietly.
            if(httpsClient!=defaultHttpClient)
                IOUtils.closeQuietly(httpsClient);
            MDC.clear();
        }
    }

    /**
     * 聚合 Apache Http Entity
     * @param rawType
     * @param fullHttpRequest
     * @param byteBufInputStream
     * @return
     */
    private static HttpEntity httpEntity(String rawType, FullHttpRequest fullHttpRequest, ByteBufInputStream byteBufInputStream) {
        HttpEntity httpEntity = null;
        // Read once for both the text and form-data branches; ContentType.parse in each needs this
        // value to be non-null.
        String contentTypeStr = fullHttpRequest.headers().get(HttpHeaderNames.CONTENT_TYPE);
        if("RAW".equals(rawType)||"x-www-form-urlencoded".equals(rawType)){
            Charset charset = parseCharset(contentTypeStr);
            // The body is decoded with the charset named in Content-Type, or UTF-8 when none is
            // named; "application/x-www-form-urlencoded; charset=GBK" decodes as GBK.
            String data = fullHttpRequest.content().toString(charset);
            // The outgoing entity is encoded again with the charset the body was decoded with.
            httpEntity = new StringEntity(data, ContentType.parse(contentTypeStr).withCharset(charset));
        }else if("FORM-DATA".equals(rawType)){
            // Built on the full request, the decoder is offered the whole body at once, so hasNext
            // walks every part without further offers.
            HttpPostMultipartRequestDecoder multipartRequestDecoder = new HttpPostMultipartRequestDecoder(fullHttpRequest);
            // The parts keep the client's boundary, since its Content-Type header is forwarded as it is.
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create().setBoundary(ContentType.parse(contentTypeStr).getParameter("boundary"));
            while(multipartRequestDecoder.hasNext()){
                InterfaceHttpData next = multipartRequestDecoder.next();
                // Each part takes an extra reference while it is copied into the builder and gives
                // it back right after. This is separate from the decoder's own reference.
                InterfaceHttpData retain = next.retain();
                try {
                    addFormData(multipartEntityBuilder, next, retain);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                NettyPoolUtil.releaseObject(retain);
            }
            // Releases the decoded parts, their buffers and temporary files.
            multipartRequestDecoder.destroy();
            // Attribute values and file contents were copied into the builder as strings and byte
            // arrays, so the entity stays usable after the decoder is destroyed.
            httpEntity = multipartEntityBuilder.build();
        }else{
            // Any other rawType, null included, streams the request buffer as an InputStreamEntity
            // of unknown length. Apache sends it chunked, and it can be read only once.
            httpEntity = new InputStreamEntity(byteBufInputStream);
        }
        return httpEntity;
    }

    /**
     * formData ===> HttpEntity
     * @param multipartEntityBuilder
     * @param next
     * @param retain
     * @throws IOException
     */
    private static void addFormData(MultipartEntityBuilder multipartEntityBuilder, InterfaceHttpData next, InterfaceHttpData retain) throws IOException {
        Attribute attribute;
        FileUpload fileUpload;
        // The type is read from next and the cast is applied to retain. Part types other than
        // Attribute and FileUpload fall through the switch and are left out of the entity.
        switch (next.getHttpDataType()){
            case Attribute:{
                attribute = (Attribute) retain;
                // Each attribute becomes a text/plain part carrying the charset the decoder
                // assigned to it.
                multipartEntityBuilder.addTextBody(attribute.getName(), attribute.getValue(), ContentType.TEXT_PLAIN.withCharset(attribute.getCharset()));
                break;
            }
            case FileUpload:{
                fileUpload = (FileUpload) retain;
                // get() loads the whole upload into a byte array, and its declared content type
                // and file name are sent on with it.
                multipartEntityBuilder.addBinaryBody(fileUpload.getName(), fileUpload.get(), ContentType.parse(fileUpload.getContentType()), fileUpload.getFilename());
                break;
            }
        }
    }

    /***
     * Apache Request Log
     * @param httpEntity
     * @param httpRequest
     */
    private static void apacheLog(HttpEntity httpEntity, HttpRequest httpRequest) {
        // The body is read and logged only at debug level with a non-null entity that can be read
        // again, so a one-shot stream is left for the forward. Otherwise only the request line is
        // logged, at info. Any failure while logging is swallowed so it never stops the forward.
        if(Objects.nonNull(httpEntity)&&httpEntity.isRepeatable()&&log.isDebugEnabled())
            try {
                InputStream content = httpEntity.getContent();
                byte[] bytes = IOUtils.toByteArray(content);
                log.debug("Apache Http Request Line:    {}",  httpRequest);
                log.debug("Apache Http Request Headers: {}",  Arrays.stream(httpRequest.getAllHeaders()).map(Object::toString).collect(Collectors.toList()));
                // Decoded as UTF-8 whatever the entity's charset, so this text can differ from the
                // bytes actually sent.
                log.debug("Apache Http Request Body:    {}",  new String(bytes,UTF_8));
            }catch (Throwable e){

            }
        else
            log.info("Apache HTTPS Request:{} in...",httpRequest);
    }

    /**
     * 解析编码
     * @param contentType
     * @return
     */
    private static Charset parseCharset(String contentType) {
        Charset charset = UTF_8;
        if (StringUtils.isBlank(contentType))
            return charset;
        try {
            // "text/html; charset=GBK" gives GBK, and "application/json" has no charset parameter
            // and gives UTF-8. An unparsable value or an unknown charset name throws, is caught,
            // and also gives UTF-8.
            MediaType mediaType = MediaType.parse(contentType);
            if(Objects.nonNull(mediaType))
                return mediaType.charset().or(charset);
        }catch (Throwable ignored){
            charset = UTF_8;
        }
        return charset;
    }

    private static SSLContext parseSslContext(String sslStr){
        SSLContext sslContext = null;
        if (StringUtils.isNotBlank(sslStr))
        try {
            if(sslStr.length()>4){
                SslContextProperties properties = SslContextProperties.deserialize(sslStr);
                if(Objects.nonNull(properties))
                    sslContext = properties.sslContext();
            }
        }catch (Throwable ignored){
        }
        return sslContext;
    }


    public static HttpContext httpContext(final int timeout){
        HttpClientContext context = new HttpClientContext();
        RequestConfig.Builder custom = RequestConfig.custom();
        // The values are milliseconds: a timeout of 1000 allows 4000 ms to connect and 4000 ms of
        // silence between packets, but only 1000 ms to lease a pooled connection. The products use
        // int arithmetic and wrap for a timeout above 536870911. Apache reads zero as no limit.
        custom.setSocketTimeout(4*timeout);
        custom.setConnectTimeout(4*timeout);
        custom.setConnectionRequestTimeout(timeout);
        context.setRequestConfig(custom.build());
        return context;
    }

    /**
     * 目标服务 支持HTTPS的 Apache Http Client 增加对ssl的支持
     * @param sslContext
     * @return
     */
    private static CloseableHttpClient httpClient(SSLContext sslContext) {
        // With SSL, a new client holding a single connection is built per call instead of using
        // the shared pool; redirectHttps closes it after the call.
        if(Objects.isNull(sslContext))return defaultHttpClient;

        // Null protocol and cipher lists keep the JSSE defaults, and DefaultHostnameVerifier
        // checks the certificate against the target host name.
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, null, null, new DefaultHostnameVerifier());
        // Both schemes are registered, so a per-call client also serves an http schema. The three
        // nulls take HttpClient's default connection factory, scheme port resolver and DNS
        // resolver.
        BasicHttpClientConnectionManager connManager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", sslConnectionSocketFactory)
                        .build(),
                null,
                null,
                null
        );
        CloseableHttpClient sslHttpClient = HttpClientBuilder.create().setConnectionManager(connManager).build();
        if(log.isDebugEnabled())
            log.debug("\r\n\tSsl http client build: {}",sslHttpClient);
        return sslHttpClient;
    }

    private static HttpRequest httpRequest(FullHttpRequest httpRequest, String uri, HttpEntity httpEntity){
        HttpRequest target = getHttpRequest(httpRequest, uri, httpEntity);
        if(Objects.nonNull(target)){
            // All incoming and trailing headers are added in order, with repeated names kept;
            // trailing headers come after the main ones.
            HttpHeaders headers = httpRequest.headers();
            HttpHeaders trailingHeaders = httpRequest.trailingHeaders();
            if(Objects.nonNull(headers))
                headers.entries().forEach(entry->target.addHeader(entry.getKey(),entry.getValue()));

            if(Objects.nonNull(trailingHeaders))
                trailingHeaders.entries().forEach(entry->target.addHeader(entry.getKey(),entry.getValue()));

            /* 移除Apache Http不希望有的header */
            target.removeHeaders(HttpHeaderNames.CONTENT_LENGTH.toString());
            // Content-Length was removed above because Apache computes it from the entity and
            // rejects a request that already has one. Host is read from the internal _target_host_
            // header before the loop below deletes that header, so these steps must not swap.
            target.setHeader(HttpHeaderNames.HOST.toString(),headers.get("_target_host_"));
            // Only these two conditional headers are dropped; If-Modified-Since and If-Match are
            // still forwarded.
            target.removeHeaders(HttpHeaderNames.IF_UNMODIFIED_SINCE.toString());
            target.removeHeaders(HttpHeaderNames.IF_NONE_MATCH.toString());


            /* 移除当前的服务器的特定Header */
            HeaderIterator headerIterator = target.headerIterator();
            while (headerIterator.hasNext()){
                Header header = headerIterator.nextHeader();
                String name = header.getName();
                // The match is case-sensitive, so every header whose name begins with "_target",
                // "_target_host_" included, is removed.
                if(StringUtils.startsWith(name,"_target"))
                    headerIterator.remove();
            }
            // This name does not begin with "_target", so it is removed separately.
            target.removeHeaders("_request_id_");
        }
        return target;
    }

    private static HttpRequest getHttpRequest(FullHttpRequest httpRequest, String uri, HttpEntity httpEntity) {
        HttpRequest target=null;
        // The method name is matched exactly. Only POST, PUT and PATCH carry the entity, the other
        // five drop any body, and any other method, such as CONNECT, yields null.
        switch (httpRequest.method().name()){
            case "GET":{
                target = new HttpGet(uri);
                break;
            }
            case "HEAD":{
                target = new HttpHead(uri);
                break;
            }
            case "OPTIONS":{
                target = new HttpOptions(uri);
                break;
            }
            case "DELETE":{
                target = new HttpDelete(uri);
                break;
            }
            case "TRACE":{
                target = new HttpTrace(uri);
                break;
            }
            case "POST":{
                HttpPost httpPost = new HttpPost(uri);
                if(Objects.nonNull(httpEntity))
                    httpPost.setEntity(httpEntity);
                target = httpPost;
                break;
            }
            case "PUT":{
                HttpPut httpPut = new HttpPut(uri);
                if(Objects.nonNull(httpEntity))
                    httpPut.setEntity(httpEntity);
                target = httpPut;
                break;
            }
            case "PATCH":{
                HttpPatch httpPatch = new HttpPatch(uri);
                if(Objects.nonNull(httpEntity))
                    httpPatch.setEntity(httpEntity);
                target = httpPatch;
                break;
            }
        }
        return target;
    }
}
