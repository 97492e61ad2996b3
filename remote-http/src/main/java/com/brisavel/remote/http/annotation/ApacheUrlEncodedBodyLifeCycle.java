/*
 * Hooks the URL-encoded body lifecycle into the Apache HTTP client for the "apache.http,https"
 * sub-property, replacing only the step that runs before the request.
 */
package com.brisavel.remote.http.annotation;

import com.brisavel.remote.annotation.RemoteSubProperty;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.annotation.body.UrlEncodedBody;
import com.brisavel.remote.http.client.ApacheRemoteHTTPClient;

@RemoteSubProperty("apache.http,https")
public final class ApacheUrlEncodedBodyLifeCycle extends UrlEncodedBody.EncodedBodyLifeCycle {
    @Override
    protected void doBefore(Object data, RemoteMethodConfig config, RemoteReqContext req, RemoteResContext res, Object[] args) {
        ApacheRemoteHTTPClient.addStringEntity(req);
    }
}
