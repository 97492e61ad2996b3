/*
 * Connects the XML body lifecycle to the Apache HTTP client for the "apache.http,https"
 * sub-property by overriding only its before-request hook.
 */
package com.brisavel.remote.http.annotation;

import com.brisavel.remote.annotation.RemoteSubProperty;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.annotation.body.XmlBody;
import com.brisavel.remote.http.client.ApacheRemoteHTTPClient;

@RemoteSubProperty("apache.http,https")
public final class ApacheXmlBodyLifeCycle extends XmlBody.XmlBodyLifeCycle {
    @Override
    protected void doBefore(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        ApacheRemoteHTTPClient.addStringEntity(req);
    }
}
