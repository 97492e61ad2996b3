/*
 * Holds a mutable description of one outgoing HTTP request: target address, optional proxy, body,
 * TLS settings, and maps of query parameters, headers, cookies and path values. Callers fill it
 * through the add methods, where plain adds overwrite an existing key and the IfAbsent variants
 * keep the first value. httpRequest() passes the whole object to HttpRequestFactory and then adds
 * a Connection header. nodeKey() derives a connection key, which is the proxy endpoint when
 * proxying is enabled and complete, and the target otherwise. clean() resets most state so the
 * instance can be reused.
 */
package com.brisavel.remote.http.request;

import com.brisavel.remote.net.ssl.SslContextProperties;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpScheme;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: HttpRequestInfo
 * @Description: 抽象请求信息
 */
@Slf4j
@Setter
@Getter
@ToString
@EqualsAndHashCode
@SuppressWarnings("unused")
public class HttpRequestInfo {

    private transient String method;

    private transient String schema;
    private transient String host;
    private transient int port;

    private transient String proxyHost;
    private transient int proxyPort;
    private transient boolean proxyable;


    private transient String uri;

    private transient String charset;

    private transient int timeout;
    private transient String rawBodyType;
    private transient HttpRequestBody reqBody;

    private transient boolean keepAlive;

    private transient SslContextProperties sslContextProperties;
    private transient SSLContext sslContext;


    /**
     * LinkedHashMap keeps queries, headers and cookies in insertion order; pathValues below is a
     * HashMap, so it has no defined order.
     */
    private transient Map<String, String> queries = new LinkedHashMap<>();
    private transient Map<String, String> headers = new LinkedHashMap<>();
    private transient Map<String, String> cookies = new LinkedHashMap<>();
    private transient Map<String, String> pathValues = new HashMap<>();

    /**
     * 设置请求url
     *
     * @param uri 请求url
     */
    public void setUri(String uri) {
        //仅当当前url为空且新url不为空时才设置
        if (StringUtils.isBlank(this.uri) && StringUtils.isNotBlank(uri)) {
            // A uri is accepted only once: after setUri("/a"), a later setUri("/b") leaves "/a" in
            // place, so replacing it requires clearing the field first, as clean() does.
            this.uri = uri;
        }
    }

    public DefaultFullHttpRequest httpRequest() throws IOException {
        DefaultFullHttpRequest request = HttpRequestFactory.create(this);
        // The factory builds the request first; this then adds "keep-alive" when keepAlive is true
        // and "close" otherwise.
        request.headers().add(HttpHeaderNames.CONNECTION, keepAlive ? HttpHeaderValues.KEEP_ALIVE : HttpHeaderValues.CLOSE);
        return request;
    }

    public SslContextProperties getSslContextProperties() {
        // With no properties set, a schema of exactly "https" yields a newly built default
        // SslContextProperties on every call, and any other schema yields null. The check is
        // case-sensitive, so "HTTPS" gets port 443 from getPort but no default SSL properties
        // here.
        return Objects.nonNull(sslContextProperties) ? sslContextProperties :
                HttpScheme.HTTPS.toString().equals(getSchema()) ?
                        SslContextProperties.builder()
                                .build() :
                        null;
    }

    /**
     * 是否可以放行走代理
     *
     * @return bool
     */
    public boolean proxyable() {
        // All three conditions must hold. For example, proxyable true with proxyPort 0 returns
        // false, and nodeKey then falls back to the target key.
        return proxyable && StringUtils.isNotBlank(proxyHost) && proxyPort > 0;
    }

    /**
     * 获取请求schema
     *
     * @return scheme
     */
    public String getSchema() {
        // A blank or null schema reads as "http", which also drives the port default in getPort.
        if (StringUtils.isNotBlank(schema)) return schema;
        return "http";
    }

    /**
     * 获取请求端口
     *
     * @return port
     */
    public int getPort() {
        // A non-positive port, including the -1 set by clean(), falls through to the scheme
        // default. For example, schema "HTTPS" with port 0 gives 443, and a blank schema gives 80.
        if (port > 0)
            return port;

        if ("https".equalsIgnoreCase(getSchema()))
            return 443;

        return 80;
    }

    /**
     * 添加查询参数，名值对模式
     *
     * @param name    参数名称
     * @param value 参数值
     */
    public void addQuery(String name, String value) {
        // Queries skip only blank names, so a null or blank value is still stored, unlike headers
        // and cookies.
        if (StringUtils.isBlank(name)) return;
        queries.put(name, value);
    }

    /**
     * 添加查询参数，名值对模式，如果对应参数存在，则忽略
     *
     * @param name    参数名称
     * @param value 参数值
     */
    public void addQueryIfAbsent(String name, String value) {
        if (StringUtils.isBlank(name)) return;
        queries.putIfAbsent(name, value);
    }

    /**
     * 添加查询参数
     *
     * @param queries 查询参数map
     */
    public void addQuery(Map<String, String> queries) {
        if(Objects.isNull(queries)) return;
        // The map overloads delegate entry by entry, so each entry gets the same blank filtering,
        // and a null map is ignored.
        queries.forEach(this::addQuery);
    }

    /**
     * 添加查询参数，如果key存在，则忽略
     *
     * @param queries 查询参数map
     */
    public void addQueryIfAbsent(Map<String, String> queries) {
        if(Objects.isNull(queries)) return;
        queries.forEach(this::addQueryIfAbsent);
    }

    /**
     * 添加头部参数，名值对模式
     *
     * @param name    header名称
     * @param value 参数值
     */
    public void addHeader(String name, String value) {
        // Headers need both a non-blank name and a non-blank value; an entry with either blank is
        // dropped silently.
        if (StringUtils.isAnyBlank(name, value)) return;
        headers.put(name, value);
    }

    /**
     * 添加头部参数，名值对模式，如果对应参数存在，则忽略
     *
     * @param name    header名称
     * @param value 参数值
     */
    public void addHeaderIfAbsent(String name, String value) {
        if (StringUtils.isAnyBlank(name, value)) return;
        headers.putIfAbsent(name, value);
    }


    /**
     * 添加头部信息
     *
     * @param headers 头部参数map
     */
    public void addHeader(Map<String, String> headers) {
        if(Objects.isNull(headers)) return;
        headers.forEach(this::addHeader);
    }


    /**
     * 添加头部信息
     *
     * @param headers 头部参数map
     */
    public void addHeaderIfAbsent(Map<String, String> headers) {
        if(Objects.isNull(headers)) return;
        headers.forEach(this::addHeaderIfAbsent);
    }

    /**
     * 添加Cookie参数，名值对模式
     *
     * @param name    参数名称
     * @param value 参数值
     */
    public void addCookie(String name, String value) {
        // Cookies follow the same rule as headers: a blank name or blank value leaves the map
        // unchanged.
        if (StringUtils.isAnyBlank(name, value)) return;
        cookies.put(name, value);
    }


    /**
     * 添加Cookie参数，名值对模式，如果key存在，则忽略
     *
     * @param name    参数名称
     * @param value 参数值
     */
    public void addCookieIfAbsent(String name, String value) {
        if (StringUtils.isAnyBlank(name, value)) return;
        cookies.putIfAbsent(name, value);
    }


    /**
     * 添加Cookie参数
     *
     * @param cookies Cookie参数map
     */
    public void addCookie(Map<String, String> cookies) {
        if(Objects.isNull(cookies)) return;
        cookies.forEach(this::addCookie);
    }


    /**
     * 添加Cookie参数 如果key存在，则忽略
     *
     * @param cookies Cookie参数map
     */
    public void addCookieIfAbsent(Map<String, String> cookies) {
        if(Objects.isNull(cookies)) return;
        cookies.forEach(this::addCookieIfAbsent);
    }


    /**
     * 添加路径变量，名值对模式
     *
     * @param name    路径变量名称
     * @param value 路径变量值
     */
    public void addPathValue(String name, String value) {
        // Path values, like queries, keep null or blank values and reject only blank names.
        if (StringUtils.isBlank(name)) return;
        pathValues.put(name, value);
    }

    /**
     * 添加路径变量
     *
     * @param pathValues 路径变量map
     */
    public void addPathValue(Map<String, String> pathValues) {
        if(Objects.isNull(pathValues)) return;
        pathValues.forEach(this::addPathValue);
    }


    /**
     * 添加路径变量，如果key存在，则忽略
     *
     * @param name    路径变量名称
     * @param value 路径变量值
     */
    public void addPathValueIfAbsent(String name, String value) {
        if (StringUtils.isBlank(name)) return;
        pathValues.putIfAbsent(name, value);
    }

    /**
     * 添加路径变量，如果key存在，则忽略
     *
     * @param pathValues 路径变量map
     */
    public void addPathValueIfAbsent(Map<String, String> pathValues) {
        if(Objects.isNull(pathValues)) return;
        pathValues.forEach(this::addPathValueIfAbsent);
    }

    /**
     * 获取节点key
     *
     * @return 节点key
     */
    public NodeKey nodeKey() {
        // The proxy key always uses plain "http" with no TLS and log level INFO, even when the
        // target schema is https.
        return proxyable() ?
                NodeKey.builder()
                        .schema("http")
                        .host(getProxyHost())
                        .port(getProxyPort())
                        .timeout(getTimeout())
                        .sslContextProperties(null)
                        .sslContext(null)
                        .logLevel("INFO")
                        .build() :
                targetNodeKey();
    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class NodeKey {
        private String schema;
        private String host;
        private int port;
        private SslContextProperties sslContextProperties;
        private SSLContext sslContext;
        private int timeout;
        private String logLevel;

        public int getTimeout() {
            // A timeout of 0 reads as 2000, while negative values pass through unchanged.
            return timeout == 0 ? 2000 : timeout;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NodeKey nodeKey = (NodeKey) o;
            // Equality compares the hash codes produced by hashCode(), so schema, timeout,
            // sslContext and logLevel do not affect whether two keys are equal.
            return nodeKey.hashCode() == hashCode();
        }

        @Override
        public int hashCode() {
            // The key string is host, port and the SSL properties' nodeKey. For example, host "a",
            // port 443 and no properties give "a:443:SSL:EMPTY".
            return String.format("%s:%d:SSL:%s", host, port, Optional.ofNullable(sslContextProperties).map(SslContextProperties::nodeKey).orElse("EMPTY")).hashCode();
        }



    }

    /**
     * The raw schema field is used here, so it may be null, while port and SSL properties come
     * through the defaulting getters. logLevel is left null.
     */
    private NodeKey targetNodeKey(){
        return NodeKey.builder()
                .schema(schema)
                .host(host)
                .timeout(timeout)
                .port(getPort())
                .sslContextProperties(getSslContextProperties())
                .sslContext(sslContext)
                .build();
    }

    public void clean(){
        setSchema(null);
        setHost(null);
        setPort(-1);
        // The field is nulled directly because setUri ignores blank input, so the setUri(null)
        // call further down changes nothing. The method, proxy fields and proxyable flag are not
        // reset.
        this.uri = null;
        // The timeout resets to 1000 rather than 0, so a NodeKey built afterwards reports 1000
        // instead of the 2000 default.
        setTimeout(1000);
        setReqBody(null);
        setRawBodyType(null);
        setCharset(null);
        setKeepAlive(false);
        setSslContextProperties(null);
        setSslContext(null);
        setUri(null);

        // The maps are cleared in place rather than replaced, so references previously returned by
        // their getters see the emptied contents.
        queries.clear();
        headers.clear();
        cookies.clear();
        pathValues.clear();
    }
}
