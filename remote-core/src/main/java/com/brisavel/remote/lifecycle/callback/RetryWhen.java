package com.brisavel.remote.lifecycle.callback;

import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;

/**
 * <p>
 * 生命周期回调: 是否再次尝试
 * </p>
 */
public interface RetryWhen {
    /**
     * @return true 再次尝试
     */
    boolean retryWhen(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args);
}
