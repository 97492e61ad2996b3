package com.brisavel.remote.annotation;

import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 远程调用生命周期元注解: 标注在注解上, 声明该注解的生命周期处理器
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface RemoteLifeCycle {

    /**
     * 生命周期处理器
     *
     * @return 处理器 Class
     */
    Class<? extends LifeCycleHandler>[] value();

    /**
     * 生命周期处理器: 初始化时读取注解配置, 并实现回调接口参与调用过程
     *
     * @param <A> 注解类型
     */
    interface LifeCycleHandler<A extends Annotation> {

        /**
         * 执行顺序, 越小越先执行
         *
         * @return 顺序
         */
        default int order() {
            return 0;
        }

        /**
         * 方法初始化
         *
         * @param methodConfig    方法配置
         * @param methodParameter 注解所在参数, 类型或方法注解时为 null
         * @param annotation      注解
         */
        void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, A annotation);
    }
}
