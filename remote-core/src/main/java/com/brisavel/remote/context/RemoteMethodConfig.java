/*
 * Configuration of one interface method: the method itself, a name such as "DefaultRetry#call",
 * its handler context, and a typed map that handlers fill in doInit. RemoteProxy later reads the
 * retry settings and SUB_PROPERTY from this map.
 */
package com.brisavel.remote.context;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * <p>
 * 方法配置: 每个接口方法一个
 * </p>
 */
@Getter
public class RemoteMethodConfig {
    /**
     * 方法的子属性: "客户端.协议", 例如 "netty.http"
     */
    public static final GenericKey<String> SUB_PROPERTY = GenericKey.keyOf("SUB_PROPERTY");

    private final Method method;
    private final String remoteName;
    private final RemoteHandlerContext remoteHandlerContext = new RemoteHandlerContext();

    /**
     * No getter for the map, so values go only through the typed config methods.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final Map<GenericKey<?>, Object> configs = new ConcurrentHashMap<>();

    public RemoteMethodConfig(Method method) {
        this.method = method;
        this.remoteName = method.getDeclaringClass().getSimpleName() + "#" + method.getName();
    }

    public <T> void config(GenericKey<T> key, T value) {
        // Storing null removes the key, so reading back gives null for both cleared and never-set
        // keys.
        if (Objects.isNull(value))
            configs.remove(key);
        else
            configs.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T config(GenericKey<T> key) {
        return (T) configs.get(key);
    }

    /**
     * Only Boolean.TRUE enables retry; an absent value means false.
     */
    public boolean retryable() {
        return Boolean.TRUE.equals(config(RemoteReqContext.RETRYABLE));
    }

    /**
     * An absent value reads as 0.
     */
    public int retryTimes() {
        Integer retryTimes = config(RemoteReqContext.RETRY_TIMES);
        return Objects.isNull(retryTimes) ? 0 : retryTimes;
    }
}
