/*
 * Runs at the start of every attempt, including the first, outside the proxy's try block.
 */
package com.brisavel.remote.lifecycle.callback;

import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;

/**
 * <p>
 * 生命周期回调: OnRetry
 * </p>
 */
public interface OnRetry {
    void onRetry(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args);
}
