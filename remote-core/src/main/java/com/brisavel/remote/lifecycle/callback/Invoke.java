/*
 * Performs the call in each attempt; the value it sets as res data is what the proxy returns when
 * no throwable is set.
 */
package com.brisavel.remote.lifecycle.callback;

import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;

/**
 * <p>
 * 生命周期回调: Invoke
 * </p>
 */
public interface Invoke {
    void invoke(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args);
}
