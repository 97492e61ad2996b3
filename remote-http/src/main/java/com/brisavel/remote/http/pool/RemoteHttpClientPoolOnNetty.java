/*
 * Keeps one Netty SimpleChannelPool per distinct RemoteNetNodeKey, all running on one shared NIO
 * event loop group, and builds each new channel's pipeline as optional TLS, then the HTTP client
 * codec, then an aggregator, then ResponseHandler. A caller gets its pool from simpleChannelPool,
 * which creates the pool on first use. Each response is matched to its request through a
 * RemoteNettyChannelContext stored as a channel attribute. ResponseHandler reads that context's
 * promise, completes it with the aggregated response, or fails it on a TLS handshake failure, an
 * exception or a closed connection.
 */
package com.brisavel.remote.http.pool;

import com.brisavel.remote.net.context.RemoteNetNodeKey;
import com.brisavel.remote.net.context.RemoteNettyChannelContext;
import com.brisavel.remote.net.netty.NettyPoolUtil;
import com.brisavel.remote.net.ssl.SslContextProperties;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolHandler;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

/**
 * <p>
 * 基于 Netty 的 HTTP 连接池: 每个节点一个连接池, 共享一个 NIO 线程组
 * </p>
 */
public final class RemoteHttpClientPoolOnNetty {
    /**
     * Largest aggregated response body: 64 * 1024 * 1024 = 67,108,864 bytes. A larger body makes
     * HttpObjectAggregator raise an error, which ends up in ResponseHandler.exceptionCaught.
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;
    /**
     * One event loop group serves the channels of every pool.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup();
    /**
     * Keys compare on every field except trace, so nodes that differ only in trace share one pool.
     */
    private static final Map<RemoteNetNodeKey, SimpleChannelPool> POOLS = new ConcurrentHashMap<>();

    private RemoteHttpClientPoolOnNetty() {
    }

    public static SimpleChannelPool simpleChannelPool(RemoteNetNodeKey nodeKey) {
        // computeIfAbsent on a ConcurrentHashMap runs newPool at most once per key, so concurrent
        // first calls for the same node get the same pool. If newPool throws, nothing is stored
        // and the next call tries again.
        return POOLS.computeIfAbsent(nodeKey, RemoteHttpClientPoolOnNetty::newPool);
    }

    private static SimpleChannelPool newPool(RemoteNetNodeKey nodeKey) {
        // The scheme check ignores case, so "HTTPS" also gets TLS. Any other scheme, including
        // null, gives a null context and a plain-text pipeline.
        SslContext sslContext = "https".equalsIgnoreCase(nodeKey.getSchema()) ? clientSslContext(nodeKey) : null;
        Bootstrap bootstrap = new Bootstrap()
                .group(GROUP)
                .channel(NioSocketChannel.class)
                .remoteAddress(nodeKey.getHost(), nodeKey.getPort());
        // The pool calls channelCreated once for each newly connected channel, so every connection
        // gets the same pipeline. Reused channels keep the pipeline they already have.
        return new SimpleChannelPool(bootstrap, new AbstractChannelPoolHandler() {
            @Override
            public void channelCreated(Channel channel) {
                ChannelPipeline pipeline = channel.pipeline();
                // The TLS handler goes first, so it sits next to the socket and the HTTP codec
                // only sees decrypted bytes. Host and port are passed as the peer for the engine.
                if (Objects.nonNull(sslContext))
                    pipeline.addLast(sslContext.newHandler(channel.alloc(), nodeKey.getHost(), nodeKey.getPort()));
                // a repeated Content-Length of equal values is taken as one
                pipeline.addLast(new HttpClientCodec(4096, 8192, 8192, false, true, 128, false, true));
                // Joins the codec's head and content parts into one FullHttpResponse.
                // ResponseHandler passes on nothing else, so this must come after the codec and
                // before ResponseHandler.
                pipeline.addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH));
                pipeline.addLast(new ResponseHandler());
            }
        });
    }

    private static SslContext clientSslContext(RemoteNetNodeKey nodeKey) {
        try {
            // Missing properties on the key are replaced by a default-constructed
            // SslContextProperties instead of failing.
            return Optional.ofNullable(nodeKey.getSslContextProperties()).orElseGet(SslContextProperties::new).clientSslContext();
        } catch (SSLException e) {
            // The checked SSLException becomes unchecked so it can leave the computeIfAbsent
            // mapping function. In that case no pool is stored for the key.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 以响应完成连接上当前请求的 Promise, 异常或应答前关闭则失败
     */
    private static final class ResponseHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            Promise<Object> promise = promise(ctx);
            // A message is released here when it is not a full response, when no request is bound,
            // or when the promise was already completed, because trySuccess then returns false.
            // Otherwise the response passes to whoever waits on the promise, and releasing it
            // becomes their job.
            if (!(msg instanceof FullHttpResponse) || Objects.isNull(promise) || !promise.trySuccess(msg))
                NettyPoolUtil.releaseObject(msg);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // A failed handshake fails the waiting request at once. The event is still forwarded
            // on the next line.
            if (evt instanceof SslHandshakeCompletionEvent && !((SslHandshakeCompletionEvent) evt).isSuccess())
                fail(ctx, ((SslHandshakeCompletionEvent) evt).cause());
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Closing after failing fires channelInactive, which fails the promise again. That
            // second tryFailure does nothing because the promise is already done.
            fail(ctx, cause);
            ctx.close();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // If the response has already arrived, tryFailure returns false and the successful
            // result stays.
            fail(ctx, new IOException("Connection closed before the answer"));
            super.channelInactive(ctx);
        }

        private static void fail(ChannelHandlerContext ctx, Throwable cause) {
            Promise<Object> promise = promise(ctx);
            if (Objects.nonNull(promise))
                promise.tryFailure(cause);
        }

        private static Promise<Object> promise(ChannelHandlerContext ctx) {
            // The attribute is null when no request is bound to this channel. In that case every
            // path above skips the promise.
            RemoteNettyChannelContext context = ctx.channel().attr(RemoteNettyChannelContext.CURRENT_REQ_BOUND_WITH_THE_CHANNEL).get();
            return Objects.isNull(context) ? null : context.getDefaultPromise();
        }
    }
}
