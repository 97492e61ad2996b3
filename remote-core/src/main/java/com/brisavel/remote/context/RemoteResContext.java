/*
 * Result of a single attempt: data, status, headers and throwable, plus callbacks that run when
 * the attempt ends. RemoteProxy creates a fresh one for each attempt.
 */
package com.brisavel.remote.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * 响应上下文: 每次尝试一个
 * </p>
 */
@Getter
@Setter
public class RemoteResContext {
    private volatile Object data;
    private volatile Object status;
    private volatile Object headers;
    private volatile Throwable throwable;

    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Stores into the same field as setThrowable.
     */
    public void setCause(Throwable cause) {
        setThrowable(cause);
    }

    public void addCallback(Runnable callback) {
        callbacks.add(callback);
    }

    /**
     * 本次尝试结束时执行回调
     */
    public void runCallbacks() {
        // Runs the callbacks in the order added and then clears them. A callback that throws stops
        // the rest and skips the clear.
        for (Runnable callback : callbacks)
            callback.run();
        callbacks.clear();
    }
}
