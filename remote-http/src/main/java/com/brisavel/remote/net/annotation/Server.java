/*
 * Annotates a remote interface with the server's address and the client to use. At initialisation,
 * ServerLifeCycle.doInit stores the scheme, host, resolved port, proxy settings and a client
 * sub-property in the method config. Before each call, before copies the address values from that
 * config into the request context. So doInit must run before before can find any values.
 */
package com.brisavel.remote.net.annotation;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.lifecycle.callback.Before;
import com.brisavel.remote.net.constant.RemoteConstant;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 远程服务地址
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@RemoteLifeCycle(Server.ServerLifeCycle.class)
public @interface Server {

    /**
     * @return 协议 http / https
     */
    String schema() default "http";

    /**
     * @return 主机
     */
    String host();

    /**
     * @return 端口, 0 为协议默认端口
     */
    int port() default 0;

    /**
     * @return 前置代理服务器主机, 空为直连
     */
    String proxyHost() default "";

    /**
     * @return 前置代理服务器端口
     */
    int proxyPort() default 0;

    /**
     * @return 发送请求的客户端: netty / apache
     */
    String client() default "netty";

    /**
     * <p>
     * 服务地址生命周期: 配置地址, 并在请求前放入请求上下文
     * </p>
     */
    final class ServerLifeCycle implements RemoteLifeCycle.LifeCycleHandler<Server>, Before {
        @Override
        public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, Server annotation) {
            String schema = annotation.schema();
            methodConfig.config(RemoteConstant.SCHEMA, schema);
            methodConfig.config(RemoteConstant.HOST, annotation.host());
            // Only a positive port is used as given. Otherwise the port comes from the scheme,
            // ignoring case. For example, "HTTPS" with port 0 gives 443, and "http" or any other
            // scheme gives 80.
            methodConfig.config(RemoteConstant.PORT, annotation.port() > 0 ? annotation.port() : "https".equalsIgnoreCase(schema) ? 443 : 80);
            // The empty default is stored as is. Nothing here turns it into null.
            methodConfig.config(RemoteConstant.PROXY_HOST, annotation.proxyHost());
            methodConfig.config(RemoteConstant.PROXY_PORT, annotation.proxyPort());
            // Combines client and scheme as written, for example "netty.http" or "apache.https".
            // The scheme is not lowercased, so "HTTPS" gives "apache.HTTPS".
            methodConfig.config(RemoteMethodConfig.SUB_PROPERTY, annotation.client() + "." + schema);
        }

        @Override
        public void before(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            // Runs on every call and only reads values computed once in doInit. The sub-property
            // is not copied to the request.
            req.put(RemoteConstant.SCHEMA, methodConfig.config(RemoteConstant.SCHEMA));
            req.put(RemoteConstant.HOST, methodConfig.config(RemoteConstant.HOST));
            req.put(RemoteConstant.PORT, methodConfig.config(RemoteConstant.PORT));
            req.put(RemoteConstant.PROXY_HOST, methodConfig.config(RemoteConstant.PROXY_HOST));
            req.put(RemoteConstant.PROXY_PORT, methodConfig.config(RemoteConstant.PROXY_PORT));
        }
    }
}
