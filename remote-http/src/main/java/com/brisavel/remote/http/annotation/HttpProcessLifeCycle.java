/*
 * Sends one HTTP request over a pooled Netty channel as part of a remote-call life cycle. before
 * picks the target node and stores a channel pool in the request context. invoke acquires a
 * channel from that pool, binds the request and response contexts and the shared promise to the
 * channel, writes the request, and registers a callback that returns the channel to the pool.
 * after reads the finished response from the promise and copies its status and headers into the
 * response context. The request context holds all shared state, and two keys limit before and
 * invoke to one effective run per request.
 */
package com.brisavel.remote.http.annotation;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.context.GenericKey;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.net.annotation.Ssl;
import com.brisavel.remote.http.pool.RemoteHttpClientPoolOnNetty;
import com.brisavel.remote.http.response.ResWithHeader;
import com.brisavel.remote.lifecycle.callback.After;
import com.brisavel.remote.lifecycle.callback.Before;
import com.brisavel.remote.lifecycle.callback.Invoke;
import com.brisavel.remote.net.constant.RemoteConstant;
import com.brisavel.remote.net.context.RemoteNetNodeKey;
import com.brisavel.remote.net.context.RemoteNettyChannelContext;
import com.brisavel.remote.net.netty.NettyPoolUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.concurrent.Promise;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class HttpProcessLifeCycle implements RemoteLifeCycle.LifeCycleHandler<HttpMapping>, Before, Invoke, After {
    private static final Logger log = LoggerFactory.getLogger(HttpProcessLifeCycle.class);

    /**
     * Written by before and read by invoke; once set, later before calls keep the pool that was
     * first chosen.
     */
    public static final GenericKey<SimpleChannelPool> CHANNEL_POOL_KEY = GenericKey.keyOf("HTTP_CLIENT_POOL_KEY");
    /**
     * Set by invoke right after the send is scheduled, so another invoke on the same request
     * context returns at once.
     */
    public static final GenericKey<Boolean> HTTP_REQUEST_SEND = GenericKey.keyOf("HTTP_REQUEST_SEND");

    @Override
    public int order() {
        // Reports the largest possible int as this handler's order value.
        return Integer.MAX_VALUE;
    }

    @Override
    public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, HttpMapping annotation) {

    }

    @Override
    public void before(Object data, RemoteMethodConfig remoteMethodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        if (Objects.nonNull(req.get(CHANNEL_POOL_KEY)))
            return;
        String proxyHost = req.get(RemoteConstant.PROXY_HOST);
        // A missing proxy port becomes 0, which fails the positive check below, so the proxy is
        // used only when the host is non-blank and the port is above 0. For example, host "p" with
        // no port takes the direct branch.
        Integer proxyPort = Optional.ofNullable(req.get(RemoteConstant.PROXY_PORT)).orElse(0);
        RemoteNetNodeKey nodeKey;
        if (StringUtils.isNotBlank(proxyHost) && proxyPort > 0) {
            nodeKey = RemoteNetNodeKey.builder().schema("http").host(proxyHost).trace(MDC.get("REQUEST_ID")).port(proxyPort).build();
        } else {
            // The direct branch defaults the port to 80 when none is set, and only this branch
            // passes the SSL context and its properties to the node key.
            nodeKey = RemoteNetNodeKey.builder().schema(req.get(RemoteConstant.SCHEMA)).host(req.get(RemoteConstant.HOST)).port(Optional.ofNullable(req.get(RemoteConstant.PORT)).orElse(80)).sslContextProperties(req.get(Ssl.SSL_CONTEXT_PROPERTIES_GENERIC_KEY)).sslContext(req.get(Ssl.SSL_CONTEXT_GENERIC_KEY)).trace(MDC.get("REQUEST_ID")).build();
        }
        req.put(CHANNEL_POOL_KEY, RemoteHttpClientPoolOnNetty.simpleChannelPool(nodeKey));
    }

    @Override
    public void invoke(Object data, RemoteMethodConfig remoteMethodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        if (Objects.equals(Boolean.TRUE, req.get(HTTP_REQUEST_SEND)))
            return;

        SimpleChannelPool simpleChannelPool = req.get(CHANNEL_POOL_KEY);
        Promise<Object> promise = req.get(RemoteNettyChannelContext.DEFAULT_PROMISE_RES_CONTEXT_KEY);
        // If before never stored a pool, or no promise is present, nothing is sent and
        // HTTP_REQUEST_SEND stays unset.
        if (Objects.isNull(simpleChannelPool) || Objects.isNull(promise)) {
            return;
        }

        FullHttpRequest httpRequest = req.get(HttpMapping.HTTP_REQUEST_GENERIC_KEY);
        // Acquisition is asynchronous, so this listener may run after invoke has already returned
        // and marked the request as sent.
        simpleChannelPool.acquire().addListener(acquireFuture -> {
            // An acquire failure is stored as the response cause, and the listener returns before
            // any write.
            if (!acquireFuture.isSuccess() || Objects.nonNull(acquireFuture.cause())) {
                res.setCause(acquireFuture.cause());
                NettyPoolUtil.releaseNettyClient(simpleChannelPool, acquireFuture);
                return;
            }

            Channel channel = (Channel) acquireFuture.get();
            RemoteNettyChannelContext channelContext = RemoteNettyChannelContext.builder().channel(channel).reqContext(req).resContext(res).simpleChannelPool(simpleChannelPool).sslContextProperties(req.get(Ssl.SSL_CONTEXT_PROPERTIES_GENERIC_KEY)).sslContext(req.get(Ssl.SSL_CONTEXT_GENERIC_KEY)).defaultPromise(promise).trace(MDC.get("REQUEST_ID")).build();
            // Binding the context to the channel gives handlers on that channel access to this
            // request's contexts and promise when the answer arrives.
            channel.attr(RemoteNettyChannelContext.CURRENT_REQ_BOUND_WITH_THE_CHANNEL).set(channelContext);
            ChannelFuture channelFuture = channel.writeAndFlush(httpRequest);
            channelFuture.addListener(sendFuture -> {
                if (sendFuture.isSuccess()) {
                    if (log.isDebugEnabled())
                        log.debug("Request Send Finished!");
                    // The request object is released here only after a successful write.
                    NettyPoolUtil.releaseObject(httpRequest);
                    channel.flush();
                } else {
                    if (sendFuture.isDone() && log.isDebugEnabled())
                        log.debug("Request Send Done: {}", sendFuture.isCancelled());
                    if (Objects.nonNull(sendFuture.cause())) {
                        log.info("Request Send Exception: {}", sendFuture.cause(), sendFuture.cause());
                        // A write failure is recorded with setThrowable, while an acquire failure
                        // above uses setCause.
                        res.setThrowable(sendFuture.cause());
                    }
                }
            });
            // The channel goes back to the pool only when the response context runs its callbacks,
            // not when the write finishes. It is closed first unless its answer came and both sides
            // kept the connection alive, so the pool never offers it for another request.
            res.addCallback(() -> {
                // Because of short-circuiting, the response is read from the promise and cast only
                // when the promise succeeded and the request is keep-alive.
                if (!promise.isSuccess() || !HttpUtil.isKeepAlive(httpRequest) || !HttpUtil.isKeepAlive((FullHttpResponse) promise.getNow()))
                    channel.close();
                simpleChannelPool.release(channel);
            });
        });
        // This runs synchronously, before the acquire listener has necessarily fired.
        req.put(HTTP_REQUEST_SEND, true);
    }


    @Override
    public void after(Object data, RemoteMethodConfig remoteMethodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        Promise<Object> promise = req.get(RemoteNettyChannelContext.DEFAULT_PROMISE_RES_CONTEXT_KEY);
        if (Objects.isNull(promise))
            return;
        // getNow gives null while the promise is not yet complete, so after does nothing until a
        // response exists.
        FullHttpResponse response = (FullHttpResponse) promise.getNow();
        if (Objects.isNull(response))
            return;

        // A status set by an earlier step is kept, and the HTTP status only fills an empty one.
        if (Objects.isNull(res.getStatus()))
            res.setStatus(response.status());
        HttpHeaders headers = response.headers();
        if (Objects.isNull(headers))
            return;
        res.setHeaders(headers);

        Object resData = res.getData();
        // The headers are copied into the returned data only when that data is a ResWithHeader.
        if (!(resData instanceof ResWithHeader))
            return;

        ResWithHeader withHeader = (ResWithHeader) resData;
        headers.forEach(entry -> withHeader.addHeader(entry.getKey(), entry.getValue()));

        // The response is released only after its headers have been copied into the data object.
        NettyPoolUtil.releaseObject(response);
    }
}
