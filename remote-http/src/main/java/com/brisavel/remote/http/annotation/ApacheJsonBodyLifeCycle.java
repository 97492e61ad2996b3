/*
 * Adapts the JSON body lifecycle to the Apache HTTP client for the "apache.http,https"
 * sub-property by overriding only the before-request hook.
 */
package com.brisavel.remote.http.annotation;

import com.brisavel.remote.annotation.RemoteSubProperty;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.annotation.body.JsonBody;
import com.brisavel.remote.http.client.ApacheRemoteHTTPClient;

@RemoteSubProperty("apache.http,https")
public final class ApacheJsonBodyLifeCycle extends JsonBody.JsonBodyLifeCycle {
    @Override
    protected void doBefore(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        ApacheRemoteHTTPClient.addStringEntity(req);
    }
}
