package com.brisavel.remote.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 生命周期处理器的子属性: 仅当方法的子属性 (客户端.协议) 被列出时才保留该处理器
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteSubProperty {

    /**
     * 子属性, 格式: "客户端.协议[,协议...]", 例如 "apache.http,https"
     *
     * @return 子属性
     */
    String value();
}
