/*
 * Ties the SSL lifecycle to the "apache.http,https" sub-property and reports Integer.MIN_VALUE,
 * the lowest int, as its order.
 */
package com.brisavel.remote.http.annotation;

import com.brisavel.remote.annotation.RemoteSubProperty;
import com.brisavel.remote.net.annotation.Ssl;

@RemoteSubProperty("apache.http,https")
public final class ApacheHTTPSslLifeCycle extends Ssl.SslLifeCycle {
    @Override
    public int order() {
        return Integer.MIN_VALUE;
    }
}
