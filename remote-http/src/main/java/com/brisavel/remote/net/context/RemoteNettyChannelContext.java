/*
 * Holds the request that is currently bound to a Netty channel: the channel, the request and
 * response contexts, its pool, the TLS settings, a promise for the reply and a trace value. The
 * instance is stored on the channel under CURRENT_REQ_BOUND_WITH_THE_CHANNEL. The pool's
 * ResponseHandler looks it up there to complete or fail defaultPromise.
 */
package com.brisavel.remote.net.context;

import com.brisavel.remote.context.GenericKey;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.net.ssl.SslContextProperties;

import io.netty.channel.Channel;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Promise;

import javax.net.ssl.SSLContext;

import lombok.Builder;
import lombok.Getter;

/**
 * <p>
 * 与 Netty 连接绑定的当前请求上下文
 * </p>
 */
@Getter
@Builder
public class RemoteNettyChannelContext {
    /**
     * 等待响应的 Promise
     */
    public static final GenericKey<Promise<Object>> DEFAULT_PROMISE_RES_CONTEXT_KEY = GenericKey.keyOf("DEFAULT_PROMISE_RES_CONTEXT_KEY");
    /**
     * 连接上当前绑定的请求
     */
    public static final AttributeKey<RemoteNettyChannelContext> CURRENT_REQ_BOUND_WITH_THE_CHANNEL = AttributeKey.valueOf("CURRENT_REQ_BOUND_WITH_THE_CHANNEL");

    private final Channel channel;
    private final RemoteReqContext reqContext;
    private final RemoteResContext resContext;
    private final SimpleChannelPool simpleChannelPool;
    private final SslContextProperties sslContextProperties;
    private final SSLContext sslContext;
    /**
     * ResponseHandler completes this with a FullHttpResponse or fails it with the cause. Only the
     * first completion counts.
     */
    private final Promise<Object> defaultPromise;
    private final String trace;
}
