/*
 * State for one proxy call, kept across all of its attempts. A typed value map treats null as
 * removal. A retry counter is read through volatile and changed only by the synchronized
 * addRetryTimes.
 */
package com.brisavel.remote.context;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 请求上下文: 一次调用一个, 跨重试保留
 * </p>
 */
public class RemoteReqContext {
    /**
     * 是否开启重试
     */
    public static final GenericKey<Boolean> RETRYABLE = GenericKey.keyOf("RETRYABLE");
    /**
     * 最大重试次数
     */
    public static final GenericKey<Integer> RETRY_TIMES = GenericKey.keyOf("RETRY_TIMES");

    private final Map<GenericKey<?>, Object> values = new ConcurrentHashMap<>();
    private volatile int retryTimes;

    @SuppressWarnings("unchecked")
    public <T> T get(GenericKey<T> key) {
        // Returns null when the key is absent.
        return (T) values.get(key);
    }

    /**
     * 放入值, null 值移除该键
     */
    public <T> void put(GenericKey<T> key, T value) {
        if (Objects.isNull(value))
            values.remove(key);
        else
            values.put(key, value);
    }

    public int retryTimes() {
        return retryTimes;
    }

    /**
     * Synchronized because ++ is a read-modify-write that volatile alone does not make atomic.
     */
    public synchronized void addRetryTimes() {
        retryTimes++;
    }
}
