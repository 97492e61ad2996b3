/*
 * Builds a Netty HTTP/1.1 full request from an HttpRequestInfo. create first builds the path and
 * query through url, then picks the charset and method, falling back to UTF-8 and GET. It then
 * fills the headers and hands the body to one writer chosen by the raw body type, compared
 * case-insensitively. Each writer turns the body object into bytes and returns the request with
 * that content. The multipart writer runs Netty's post encoder, copies its chunks into the request
 * and fixes the length headers. Every method is static and no state is kept between calls.
 */
package com.brisavel.remote.http.request;

import com.brisavel.remote.net.netty.NettyPoolUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringEncoder;
import io.netty.handler.codec.http.cookie.ClientCookieEncoder;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.multipart.HttpPostRequestEncoder;
import io.netty.handler.codec.http.multipart.MixedFileUpload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http请求信息映射HTTP原始请求
 *
 */
public abstract class HttpRequestFactory {
    private static final Logger log = LoggerFactory.getLogger(HttpRequestFactory.class);

    /**
     * HTTP Request Info To Netty FullHttpRequest
     * @param httpRequestInfo {@link HttpRequestInfo}
     * @return  {@link DefaultFullHttpRequest}
     * */
    public static DefaultFullHttpRequest create(HttpRequestInfo httpRequestInfo) throws IOException {
        // The URL is built first so the logged request line shows the final path with placeholders
        // filled and the query appended.
        String uri = url(httpRequestInfo);
        log.info("\r\n\tRemote Req Line \t\t>>> {}://{}:{}{}",httpRequestInfo.getSchema(),httpRequestInfo.getHost(),httpRequestInfo.getPort(),uri);

        // A blank charset means UTF-8; a non-blank name that Java does not know makes
        // Charset.forName throw before any request is built.
        Charset charset = StringUtils.isNotBlank(httpRequestInfo.getCharset())? Charset.forName(httpRequestInfo.getCharset()) : StandardCharsets.UTF_8;
        HttpMethod httpMethod = StringUtils.isNotBlank(httpRequestInfo.getMethod())? HttpMethod.valueOf(httpRequestInfo.getMethod()) : HttpMethod.GET;
        DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, httpMethod, uri);
        // Headers go in before the body is chosen, so the body writers see them, and the multipart
        // writer can later overwrite the transfer-encoding and length headers.
        addHeaders(httpRequestInfo, httpRequest);

        HttpRequestBody reqBody = httpRequestInfo.getReqBody();
        // Without a body object the request keeps its empty content, whatever the raw body type
        // says.
        if (Objects.isNull(reqBody) || Objects.isNull(reqBody.getBody()))
            return httpRequest;

        String rawBodyType = httpRequestInfo.getRawBodyType();
        // NONE
        if (StringUtils.equalsIgnoreCase("NONE", rawBodyType)) {
            return httpRequest;
        }

        // FORM DATA
        if (StringUtils.equalsIgnoreCase("FORM-DATA", rawBodyType) && !StringUtils.equals(HttpMethod.TRACE.name(), httpMethod.name())) {
            return addMultipartFormData(httpRequest, reqBody);
        }
        // x-www-form-urlencoded
        if (StringUtils.equalsIgnoreCase("x-www-form-urlencoded", rawBodyType)) {
            return addXWWWURLENCODEDPost(charset, httpRequest, reqBody);
        }
        // raw
        if (StringUtils.equalsIgnoreCase("RAW", rawBodyType)) {
            return addRAWPost(charset, httpRequest, reqBody);
        }
        // binary
        if (StringUtils.equalsIgnoreCase("BINARY", rawBodyType)) {
            return addBINARYPost(charset, httpRequest, reqBody);
        }
        // An unknown or null raw body type also yields a request with no body.
        return httpRequest;
    }

    /**
     * Accepts a String encoded in the given charset, a File read whole, or an InputStream read to
     * its end; closing the stream stays with the caller.
     */
    private static DefaultFullHttpRequest addBINARYPost(Charset charset, DefaultFullHttpRequest httpRequest, HttpRequestBody reqBody) throws IOException {
        Object body = reqBody.getBody();

        if (body instanceof String) {
            String string = (String) body;
            ByteBuf byteBuf = Unpooled.wrappedBuffer(string.getBytes(charset));
            // replace returns a new request with this one's method, URI and headers but the given
            // content, which is why every writer returns its result instead of filling
            // httpRequest.
            return (DefaultFullHttpRequest) httpRequest.replace(byteBuf);
        }

        if (body instanceof File) {
            File file = (File) body;
            // Directories and missing paths are rejected before any read is tried.
            if (!file.isFile())
                throw new IllegalArgumentException("Request Body: " + file.getName() + " is not a File");
            byte[] bytes = FileUtils.readFileToByteArray(file);
            ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
            return (DefaultFullHttpRequest) httpRequest.replace(byteBuf);
        }

        if (body instanceof InputStream) {
            InputStream inputStream = (InputStream) body;
            byte[] bytes = IOUtils.toByteArray(inputStream);
            ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
            return (DefaultFullHttpRequest) httpRequest.replace(byteBuf);
        }

        throw new IllegalArgumentException("request body type must be String, File or InputStream when content type is BINARY");
    }

    /**
     * RAW takes only a String, encoded in the request charset and sent unchanged.
     */
    private static DefaultFullHttpRequest addRAWPost(Charset charset, DefaultFullHttpRequest httpRequest, HttpRequestBody reqBody) {
        if (!(reqBody.getBody() instanceof String))
            throw new IllegalArgumentException("Request body type must be String when content type is raw! You must process your Request Body to String");
        String raw = (String) reqBody.getBody();
        ByteBuf byteBuf = Unpooled.wrappedBuffer(raw.getBytes(charset));
        return (DefaultFullHttpRequest) httpRequest.replace(byteBuf);
    }

    private static DefaultFullHttpRequest addXWWWURLENCODEDPost(Charset charset, DefaultFullHttpRequest httpRequest, HttpRequestBody reqBody) {
        Object body = reqBody.getBody();
        // A String is taken as already url-encoded and only turned into bytes.
        if (body instanceof String) {
            String urlEncodedBody = (String) body;
            ByteBuf byteBuf = Unpooled.wrappedBuffer(urlEncodedBody.getBytes(charset));
            return (DefaultFullHttpRequest) httpRequest.replace(byteBuf);
        }

        if (body instanceof Map) {
            // The cast is unchecked; formEncode accepts any keys and values through
            // String.valueOf, so a null value is sent as the text "null".
            Map<String, String> map = (Map<String, String>) body;
            ByteBuf byteBuf = Unpooled.wrappedBuffer(formEncode(map, charset).getBytes(charset));
            return (DefaultFullHttpRequest) httpRequest.replace(byteBuf);
        }
        throw new IllegalArgumentException("request body type must be Map<String,String> or String when content type is " + HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED);
    }

    /**
     * Joins a form as x-www-form-urlencoded text, each key and value percent-encoded in the given
     * charset, e.g. {a=1, b=2 & c} gives "a=1&b=2+%26+c". The pair order follows the map's
     * iteration order.
     */
    public static String formEncode(Map<?, ?> form, Charset charset) {
        // An empty map gives an empty string. The encoding exception cannot come from an unknown
        // name here, since the name comes from an existing Charset.
        StringJoiner sj = new StringJoiner("&");
        try {
            for (Map.Entry<?, ?> entry : form.entrySet())
                sj.add(URLEncoder.encode(String.valueOf(entry.getKey()), charset.name()) + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), charset.name()));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return sj.toString();
    }

    /**
     * Caller headers come first. Connection is then set, replacing any caller value, while Host
     * and User-Agent are appended, so a caller Host header ends up next to this one. All cookies
     * go into a single Cookie header.
     */
    private static void addHeaders(HttpRequestInfo httpRequestInfo, DefaultFullHttpRequest httpRequest) {
        // Header处理
        HttpHeaders httpHeaders = httpRequest.headers();
        Optional.ofNullable(httpRequestInfo)
                .map(HttpRequestInfo::getHeaders)
                .orElseGet(HashMap::new)
                .forEach(httpHeaders::add);
        // keepAlive true gives "Connection: keep-alive", false gives "Connection: close".
        if (httpRequestInfo.isKeepAlive())
            httpHeaders.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        else
            httpHeaders.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        // host
        httpHeaders.add(HttpHeaderNames.HOST, httpRequestInfo.getHost());
        // user-agent
        httpHeaders.add(HttpHeaderNames.USER_AGENT, "Remote Client on Netty, Java 8");
        // cookie
        List<DefaultCookie> cookies = Optional.ofNullable(httpRequestInfo)
                .map(HttpRequestInfo::getCookies)
                .orElseGet(HashMap::new)
                .entrySet()
                .stream()
                .map(entry -> new DefaultCookie(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        // the encoder yields null for no cookies, which headers reject
        if (!cookies.isEmpty())
            httpHeaders.add(HttpHeaderNames.COOKIE, ClientCookieEncoder.STRICT.encode(cookies));
    }


    /**
     * add multi part form data when rrp request body
     * @param httpRequest  {@link DefaultFullHttpRequest}
     * @param reqBody {@link HttpRequestBody}
     * */
    private static DefaultFullHttpRequest addMultipartFormData(DefaultFullHttpRequest httpRequest, HttpRequestBody reqBody) throws IOException {
        try {
            // The second argument selects multipart/form-data rather than url-encoded form
            // encoding.
            HttpPostRequestEncoder postEncoder = new HttpPostRequestEncoder(httpRequest, Boolean.TRUE);
            String name = reqBody.getName();
            String bodyContentType = reqBody.getContentType();
            String bodyCharset = reqBody.getCharset();
            Object body = reqBody.getBody();
            doAddMultipartFormData(
                    postEncoder,
                    name,
                    bodyContentType,
                    bodyCharset,
                    body
            );
            // finalizeRequest must come after every part is added; it closes the part list so the
            // body can be read out.
            postEncoder.finalizeRequest();
            // Multipart bodies are always encoded in chunks; they are gathered into the full request.
            while (!postEncoder.isEndOfInput()) {
                // Each chunk is copied into the request's own buffer and then released, so no
                // chunk buffer outlives the loop.
                HttpContent chunk = postEncoder.readChunk(ByteBufAllocator.DEFAULT);
                httpRequest.content().writeBytes(chunk.content());
                chunk.release();
            }
            // The parts are released once encoded, deleting their temporary files.
            NettyPoolUtil.releaseObject(postEncoder.getBodyListAttributes().toArray());
            // The whole body now sits in one buffer, so chunked transfer is turned off and
            // Content-Length set to the real size, e.g. 1024 gathered bytes give Content-Length:
            // 1024.
            HttpUtil.setTransferEncodingChunked(httpRequest, false);
            HttpUtil.setContentLength(httpRequest, httpRequest.content().readableBytes());
            return httpRequest;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Dispatches on the body's type with independent checks, so a type matching none of them, such
     * as an Integer, adds no part and raises no error. Strings become text fields. Byte arrays and
     * streams become file parts with the file name "media", and Files use their own name. A Map
     * recurses with each key as the part name, sharing one content type and charset.
     */
    private static void doAddMultipartFormData(HttpPostRequestEncoder postEncoder, String name, String bodyContentType, String bodyCharset, Object body) throws HttpPostRequestEncoder.ErrorDataEncoderException, IOException {
        if (body instanceof String) {
            postEncoder.addBodyAttribute(name, (String) body);
        }

        if (body instanceof byte[]) {
            byte[] bytes = (byte[]) body;
            // The declared size is the array length, so the part's size matches the bytes set
            // next.
            MixedFileUpload fileUpload = new MixedFileUpload(
                    name,
                    "media",
                    bodyContentType,
                    null,
                    Optional.ofNullable(bodyCharset).map(Charset::forName)
                            .orElse(null),
                    bytes.length,
                    0L
            );
            fileUpload.setContent(Unpooled.wrappedBuffer(bytes));
            postEncoder.addBodyHttpData(fileUpload);
        }

        if (body instanceof File) {
            File file = (File) body;
            if (!file.isFile())
                throw new IllegalArgumentException("Request Body: " + file.getName() + " is not a File");
            // The final false marks the file as binary rather than text.
            postEncoder.addBodyFileUpload(name, file, bodyContentType, false);
        }

        if (body instanceof InputStream) {
            InputStream inputStream = (InputStream) body;
            // available() only estimates how many bytes can be read without blocking, so the
            // declared size may differ from the bytes actually read below.
            long size = inputStream.available();
            MixedFileUpload fileUpload = new MixedFileUpload(
                    name,
                    "media",
                    bodyContentType,
                    null,
                    Optional.ofNullable(bodyCharset).map(Charset::forName)
                            .orElse(null),
                    size,
                    0L
            );
            // set as bytes, so that releasing the part deletes its temporary file
            fileUpload.setContent(Unpooled.wrappedBuffer(IOUtils.toByteArray(inputStream)));
            postEncoder.addBodyHttpData(fileUpload);
        }

        if (body instanceof Map) {
            Map<String, Object> bodies = (Map<String, Object>) body;
            for (Map.Entry<String, Object> entry : bodies.entrySet()) {
                // Nested maps recurse further, so every leaf value becomes one part named by its
                // innermost key.
                doAddMultipartFormData(postEncoder, entry.getKey(), bodyContentType, bodyCharset, entry.getValue());
            }
        }
    }

    /**
     * url拼装
     * @param httpRequestInfo {@link HttpRequestInfo}
     * @return 连接
     */
    private static String url(HttpRequestInfo httpRequestInfo) {
        String path = httpRequestInfo.getUri();
        // getPathValues is iterated without a null check, so the caller must supply a map, which
        // may be empty.
        for (Map.Entry<String, String> entry : httpRequestInfo.getPathValues().entrySet()) {
            String key = entry.getKey(), value = entry.getValue();
            // Key and value go into replaceAll, so the key is read as a regex and the value as a
            // replacement pattern. Both ${key} and #{key} forms are replaced, e.g. "/users/${id}"
            // with id=7 gives "/users/7".
            path = path.replaceAll("\\$\\{" + key + "}", value);
            path = path.replaceAll("#\\{" + key + "}", value);
        }
        // 设置请求参数
        QueryStringEncoder encoder = new QueryStringEncoder(path);
        // Query parameters are appended in map iteration order, each encoded by the encoder, e.g.
        // path "/users/7" with q=x gives "/users/7?q=x".
        if (MapUtils.isNotEmpty(httpRequestInfo.getQueries()))
            httpRequestInfo.getQueries().forEach(encoder::addParam);
        try {
            // toASCIIString percent-encodes any non-ASCII characters; if the text is not a valid
            // URI, the encoder's plain string is returned instead.
            URI uri = encoder.toUri();
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            return encoder.toString();
        }
    }

}
