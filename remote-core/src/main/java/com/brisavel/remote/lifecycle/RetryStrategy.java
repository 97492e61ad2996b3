/*
 * Abstract base for retry strategies: each one is a Retry lifecycle handler plus the RetryWhen and
 * OnRetry callbacks. RetryLifeCycle registers a handler for each subclass listed in Retry.classes,
 * and since doInit is empty, subclasses need only implement the callbacks.
 */
package com.brisavel.remote.lifecycle;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.annotation.Retry;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.lifecycle.callback.OnRetry;
import com.brisavel.remote.lifecycle.callback.RetryWhen;

/**
 * <p>
 * 重试策略
 * </p>
 *
 */

public abstract class RetryStrategy implements RemoteLifeCycle.LifeCycleHandler<Retry>, RetryWhen, OnRetry {

    @Override
    public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, Retry annotation) {
        // 默认不做初始化, 子类可覆盖以校验或调整重试配置
    }
}
