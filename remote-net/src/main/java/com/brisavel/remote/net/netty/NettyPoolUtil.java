/*
 * Provides null-tolerant helpers for Netty: one returns an acquired channel to its pool and one
 * releases reference-counted objects. Each can be called on any outcome, such as in cleanup after
 * a failed or incomplete acquire, or on objects that may already be released.
 */
package com.brisavel.remote.net.netty;

import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelPool;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.ReferenceCounted;
import io.netty.util.concurrent.Future;

import java.util.Objects;

/**
 * <p>
 * Netty 连接池与引用计数对象的释放工具
 * </p>
 */
public final class NettyPoolUtil {

    private NettyPoolUtil() {
    }

    /**
     * 归还获取到的连接, 未获取到连接时不做处理
     *
     * @param pool          连接池
     * @param acquireFuture 获取连接的 Future
     */
    public static void releaseNettyClient(ChannelPool pool, Future<?> acquireFuture) {
        // isSuccess is false while the acquire is still pending or has failed, so only a channel
        // actually obtained is returned to the pool.
        if (Objects.isNull(pool) || Objects.isNull(acquireFuture) || !acquireFuture.isSuccess())
            return;
        Object channel = acquireFuture.getNow();
        // getNow is checked with instanceof, so only a Channel is released.
        if (channel instanceof Channel)
            pool.release((Channel) channel);
    }

    /**
     * 释放引用计数大于0的对象, 重复释放无害
     *
     * @param objects 待释放对象
     */
    public static void releaseObject(Object... objects) {
        if (Objects.isNull(objects))
            return;
        for (Object object : objects) {
            // Null and non-counted elements are skipped. The refCnt check skips objects already at
            // zero, so releasing twice does not throw; each call drops one count.
            if (object instanceof ReferenceCounted && ((ReferenceCounted) object).refCnt() > 0)
                ReferenceCountUtil.release(object);
        }
    }
}
