/*
 * Declares a retry annotation whose handler, RetryLifeCycle, sets up a remote method once and then
 * guards each retry. At init it stores the retry flag and limit in the method config and registers
 * a handler for each strategy class. On each retry callback it advances the request's counter and
 * fails once the counter passes the limit.
 */
package com.brisavel.remote.annotation;

import com.brisavel.remote.context.RemoteHandlerContext;
import com.brisavel.remote.context.RemoteLifeCycleHandlerFactory;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.lifecycle.RetryStrategy;
import com.brisavel.remote.lifecycle.callback.OnRetry;
import lombok.extern.slf4j.Slf4j;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 重试
 * </p>
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@RemoteLifeCycle(Retry.RetryLifeCycle.class)
public @interface Retry {

    /**
     * 重试次数
     *
     * @return 重试次数
     */
    int value() default 3;

    /**
     * 重试标注注册 Class
     *
     * @return 重试标注注册Class
     */
    Class<? extends RetryStrategy>[] classes() default {};

    /**
     * <p>
     * 重试生命周期声明
     * </p>
     *
     */
    @Slf4j
    final class RetryLifeCycle implements RemoteLifeCycle.LifeCycleHandler<Retry>, OnRetry {
        @Override
        public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, Retry annotation) {
            // 配置是否开启重试
            methodConfig.config(RemoteReqContext.RETRYABLE, true);
            // 配置重试次数
            int value = annotation.value();
            // The counter is incremented before it is compared with this limit, so a value of 0 or
            // less makes the first onRetry throw.
            methodConfig.config(RemoteReqContext.RETRY_TIMES, value);

            //注册 重试策略
            Class<? extends RetryStrategy>[] classes = annotation.classes();
            RemoteHandlerContext remoteHandlerContext = methodConfig.getRemoteHandlerContext();
            // An empty classes array registers nothing; each listed class is turned into a handler
            // by the factory and added to the method's handler context.
            for (Class<? extends RetryStrategy> aClass : classes) {
                RemoteLifeCycle.LifeCycleHandler<?> lifeCycleHandler = RemoteLifeCycleHandlerFactory.FACTORY.singletonHandler(aClass);
                remoteHandlerContext.addLifeCycle(lifeCycleHandler);
            }
        }

        @Override
        public void onRetry(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
            // 是否开启重试
            boolean retryable = methodConfig.retryable();
            // If 不开启重试 直接放行
            if (!retryable) {
                // Returning here leaves the counter untouched, so no limit applies to methods that
                // are not retryable.
                return;
            }

            // If大于 第0次重试 则打印日志
            if (req.retryTimes() > 0)
                log.info("Remote 客户端: {} 调用开始, 重试次数: {}...", methodConfig.getRemoteName(), req.retryTimes());
            // 请求重试次数+1
            req.addRetryTimes();
            // 如果达到最大重试次数, 则抛出异常
            if (req.retryTimes() > methodConfig.retryTimes()) {
                // With value 3, the first three calls pass, and the fourth raises the counter to 4
                // and throws.
                RuntimeException exception = new RuntimeException("达到最大重试次数：" + methodConfig.retryTimes());
                res.setThrowable(exception);
                throw exception;
            }
            //如果超过10次 还没 有成功 则记录异常
            if (req.retryTimes() > 10){
                // Reached only when the limit exceeds 10, since a smaller limit throws first. This
                // records a throwable without throwing: with a limit of 12, calls eleven and
                // twelve record it and the thirteenth throws.
                res.setThrowable(new RuntimeException("达到最大重试次数：10， 你必须自定义最大重试次数，且要求小于10次"));
            }
        }
    }
}
