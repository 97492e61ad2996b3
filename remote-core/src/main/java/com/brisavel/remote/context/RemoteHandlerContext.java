/*
 * Holds one method's lifecycle handlers without duplicates, compared by equals. Per callback
 * interface, it returns the handlers that implement it, sorted by order(). RemoteProxy removes
 * handlers while iterating this list; the copy-on-write list supports that.
 */
package com.brisavel.remote.context;

import com.brisavel.remote.annotation.RemoteLifeCycle;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * <p>
 * 方法的生命周期处理器
 * </p>
 */
public class RemoteHandlerContext {
    private final List<RemoteLifeCycle.LifeCycleHandler<?>> handlers = new CopyOnWriteArrayList<>();

    public void addLifeCycle(RemoteLifeCycle.LifeCycleHandler<?> handler) {
        if (!handlers.contains(handler))
            handlers.add(handler);
    }

    public void removeLifeCycle(RemoteLifeCycle.LifeCycleHandler<?> handler) {
        handlers.remove(handler);
    }

    public List<RemoteLifeCycle.LifeCycleHandler<?>> handlers() {
        // Returns the live list rather than a copy.
        return handlers;
    }

    /**
     * 按 order 排序的某一回调类型的处理器
     */
    public <C> List<C> handlers(Class<C> callbackType) {
        // The sort is stable: orders 0, -1, 0 give the -1 handler first, then the two 0 handlers
        // in the order they were added.
        return handlers.stream()
                .filter(callbackType::isInstance)
                .sorted(Comparator.comparingInt(RemoteLifeCycle.LifeCycleHandler::order))
                .map(callbackType::cast)
                .collect(Collectors.toList());
    }
}
