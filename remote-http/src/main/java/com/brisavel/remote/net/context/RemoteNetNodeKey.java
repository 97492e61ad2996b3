/*
 * Identifies one connection pool. Lombok equality uses every field except trace, so requests that
 * differ only in trace reuse the same pool.
 */
package com.brisavel.remote.net.context;

import com.brisavel.remote.net.ssl.SslContextProperties;

import javax.net.ssl.SSLContext;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * <p>
 * 连接池节点键: 除 trace 外全部相等即为同一节点
 * </p>
 */
@Getter
@Builder
@ToString
@EqualsAndHashCode
public class RemoteNetNodeKey {
    private final String schema;
    private final String host;
    private final int port;
    private final SslContextProperties sslContextProperties;
    private final SSLContext sslContext;
    /**
     * Kept out of equals and hashCode so that per-request trace text does not create a new pool
     * for each request.
     */
    @EqualsAndHashCode.Exclude
    private final String trace;
}
