/*
 * Enum singleton that keeps exactly one handler instance per handler class, shared by every method
 * and every proxy. Per-method state therefore belongs in RemoteMethodConfig, not in handler
 * fields.
 */
package com.brisavel.remote.context;

import com.brisavel.remote.annotation.RemoteLifeCycle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 生命周期处理器工厂: 每个 Class 一个实例
 * </p>
 */
public enum RemoteLifeCycleHandlerFactory {
    FACTORY;

    private final Map<Class<?>, RemoteLifeCycle.LifeCycleHandler<?>> handlers = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends RemoteLifeCycle.LifeCycleHandler<?>> T singletonHandler(Class<T> handlerClass) {
        // computeIfAbsent creates each instance once. If construction fails nothing is stored, so
        // a later call tries again. setAccessible lets non-public no-arg constructors work.
        return (T) handlers.computeIfAbsent(handlerClass, clazz -> {
            try {
                java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RemoteLifeCycle.LifeCycleHandler<?>) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can not create life cycle handler: " + clazz.getName(), e);
            }
        });
    }
}
