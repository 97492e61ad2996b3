/*
 * Typed keys under which Server.ServerLifeCycle stores the address in the method config and then
 * copies it into each request context.
 */
package com.brisavel.remote.net.constant;

import com.brisavel.remote.context.GenericKey;

/**
 * <p>
 * 远程调用请求常量
 * </p>
 */
public final class RemoteConstant {
    public static final GenericKey<String> SCHEMA = GenericKey.keyOf("SCHEMA");
    public static final GenericKey<String> HOST = GenericKey.keyOf("HOST");
    /**
     * Holds the resolved port, so a port of 0 in the annotation arrives here as 443 or 80.
     */
    public static final GenericKey<Integer> PORT = GenericKey.keyOf("PORT");
    public static final GenericKey<String> PROXY_HOST = GenericKey.keyOf("PROXY_HOST");
    public static final GenericKey<Integer> PROXY_PORT = GenericKey.keyOf("PROXY_PORT");

    private RemoteConstant() {
    }
}
