/*
 * JDK dynamic proxy that turns each interface call into a handler-driven lifecycle. On the first
 * call of a Method it builds a RemoteMethodConfig: handlers named by @RemoteLifeCycle on the
 * interface, method and parameter annotations initialize it, then are filtered by sub-property.
 * Each call shares one RemoteReqContext across attempts and gets a fresh RemoteResContext per
 * attempt. Handlers run in the order OnRetry, Before, Invoke, After, then the retry decision is
 * made. The last attempt's data is returned or its throwable thrown.
 */
package com.brisavel.remote.proxy;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.annotation.RemoteSubProperty;
import com.brisavel.remote.context.RemoteHandlerContext;
import com.brisavel.remote.context.RemoteLifeCycleHandlerFactory;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.lifecycle.callback.After;
import com.brisavel.remote.lifecycle.callback.Before;
import com.brisavel.remote.lifecycle.callback.Invoke;
import com.brisavel.remote.lifecycle.callback.OnRetry;
import com.brisavel.remote.lifecycle.callback.RetryWhen;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * <p>
 * 远程调用代理: 由接口上的注解生命周期驱动调用过程
 * </p>
 */
public final class RemoteProxy implements InvocationHandler {
    private final Class<?> remoteInterface;
    private final Map<Method, RemoteMethodConfig> methodConfigs = new ConcurrentHashMap<>();

    private RemoteProxy(Class<?> remoteInterface) {
        this.remoteInterface = remoteInterface;
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> remoteInterface) {
        return (T) Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class<?>[]{remoteInterface}, new RemoteProxy(remoteInterface));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Proxies route only equals, hashCode and toString from Object, so the default branch is
        // toString; all three use identity and skip the handlers.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return remoteInterface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }
        }
        // Built once per Method and cached; later calls reuse the same config and handlers.
        RemoteMethodConfig methodConfig = methodConfigs.computeIfAbsent(method, this::methodConfig);
        RemoteHandlerContext handlerContext = methodConfig.getRemoteHandlerContext();
        RemoteReqContext req = new RemoteReqContext();
        RemoteResContext res;
        boolean repeat;
        do {
            // A fresh result per attempt, so a failed attempt's data or throwable never leaks into
            // the next one.
            res = new RemoteResContext();
            // Outside the try: a throw here leaves invoke directly, with no callbacks and no
            // retry.
            for (OnRetry onRetry : handlerContext.handlers(OnRetry.class))
                onRetry.onRetry(proxy, methodConfig, req, res, args);
            try {
                for (Before before : handlerContext.handlers(Before.class))
                    before.before(proxy, methodConfig, req, res, args);
                for (Invoke invoke : handlerContext.handlers(Invoke.class))
                    invoke.invoke(proxy, methodConfig, req, res, args);
                for (After after : handlerContext.handlers(After.class))
                    after.after(proxy, methodConfig, req, res, args);
            } catch (Throwable t) {
                // Errors are caught as well; the remaining handlers of this attempt are skipped.
                res.setThrowable(t);
            } finally {
                // Callbacks run whether or not the attempt threw, and before the retry decision.
                res.runCallbacks();
            }
            // Short-circuit: when retry is off, RetryWhen handlers are never asked. The loop
            // counts nothing itself, so any attempt limit must come from the handlers' answers.
            repeat = methodConfig.retryable() && retryWhen(proxy, methodConfig, req, res, args);
        } while (repeat);

        Throwable throwable = res.getThrowable();
        if (Objects.isNull(throwable))
            return res.getData();
        // Example: an IllegalStateException reaches the caller unchanged, while a checked
        // exception or an Error is wrapped in RuntimeException.
        if (throwable instanceof RuntimeException)
            throw (RuntimeException) throwable;
        throw new RuntimeException(throwable);
    }

    private static boolean retryWhen(Object proxy, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        List<RetryWhen> retryWhens = methodConfig.getRemoteHandlerContext().handlers(RetryWhen.class);
        // Without RetryWhen handlers, an attempt repeats exactly when it failed.
        if (retryWhens.isEmpty())
            return Objects.nonNull(res.getThrowable());
        boolean repeat = false;
        for (RetryWhen retryWhen : retryWhens)
            repeat |= retryWhen.retryWhen(proxy, methodConfig, req, res, args);
        return repeat;
    }

    /**
     * Annotations are read from the interface, then the method, then parameters by index. A
     * handler class met twice is one singleton: doInit runs both times, but it is added once.
     */
    private RemoteMethodConfig methodConfig(Method method) {
        RemoteMethodConfig methodConfig = new RemoteMethodConfig(method);
        for (Annotation annotation : remoteInterface.getAnnotations())
            init(methodConfig, null, annotation);
        for (Annotation annotation : method.getAnnotations())
            init(methodConfig, null, annotation);
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++)
            for (Annotation annotation : parameters[i].getAnnotations())
                init(methodConfig, new RemoteMethodParameter(i, parameters[i]), annotation);
        selectSubProperty(methodConfig);
        return methodConfig;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void init(RemoteMethodConfig methodConfig, RemoteMethodParameter parameter, Annotation annotation) {
        RemoteLifeCycle remoteLifeCycle = annotation.annotationType().getAnnotation(RemoteLifeCycle.class);
        // Annotations whose type lacks @RemoteLifeCycle are ignored.
        if (Objects.isNull(remoteLifeCycle))
            return;
        for (Class<? extends RemoteLifeCycle.LifeCycleHandler> handlerClass : remoteLifeCycle.value()) {
            RemoteLifeCycle.LifeCycleHandler handler = RemoteLifeCycleHandlerFactory.FACTORY.singletonHandler(handlerClass);
            // doInit runs before the handler is registered.
            handler.doInit(methodConfig, parameter, annotation);
            methodConfig.getRemoteHandlerContext().addLifeCycle(handler);
        }
    }

    /**
     * 带 {@link RemoteSubProperty} 的处理器仅在列出方法的子属性时保留; 被保留的子类所替代的父类处理器移除
     */
    private static void selectSubProperty(RemoteMethodConfig methodConfig) {
        RemoteHandlerContext handlerContext = methodConfig.getRemoteHandlerContext();
        // Null when no handler set it. subProperties never yields null, so every
        // @RemoteSubProperty handler is then removed.
        String subProperty = methodConfig.config(RemoteMethodConfig.SUB_PROPERTY);
        List<RemoteLifeCycle.LifeCycleHandler<?>> handlers = handlerContext.handlers();
        for (RemoteLifeCycle.LifeCycleHandler<?> handler : handlers) {
            RemoteSubProperty property = handler.getClass().getAnnotation(RemoteSubProperty.class);
            if (Objects.nonNull(property) && !subProperties(property.value()).contains(subProperty))
                handlerContext.removeLifeCycle(handler);
        }
        for (RemoteLifeCycle.LifeCycleHandler<?> handler : handlers) {
            // A handler without @RemoteSubProperty is dropped when a remaining handler is an
            // instance of its class or a subclass. Example: base H stays in the list until its
            // subclass S, kept for "netty.http", is found, and then H is removed.
            boolean replaced = handler.getClass().getAnnotation(RemoteSubProperty.class) == null && handlers.stream()
                    .anyMatch(kept -> kept != handler && handler.getClass().isAssignableFrom(kept.getClass()));
            if (replaced)
                handlerContext.removeLifeCycle(handler);
        }
    }

    private static List<String> subProperties(String value) {
        // Limit 2 splits only at the first dot, so "apache.http,https" yields "apache.http" and
        // "apache.https". A value with no dot yields an empty list, so its handler is always
        // removed. Whitespace around parts is trimmed.
        String[] clientAndSchemas = value.split("\\.", 2);
        String[] schemas = clientAndSchemas.length > 1 ? clientAndSchemas[1].split(",") : new String[0];
        return Arrays.stream(schemas).map(schema -> clientAndSchemas[0].trim() + "." + schema.trim()).collect(Collectors.toList());
    }
}
