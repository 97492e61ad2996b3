/*
 * Parameter annotation that sends its argument as a form-urlencoded body. The handler here turns a
 * Map into form text through HttpRequestFactory.formEncode with UTF-8 and uses any other value's
 * toString. It labels the body "x-www-form-urlencoded", which the proxy adaptor treats like "RAW".
 */
package com.brisavel.remote.http.annotation.body;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.http.annotation.ApacheUrlEncodedBodyLifeCycle;
import com.brisavel.remote.http.request.HttpRequestFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * x-www-form-urlencoded 请求体
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@RemoteLifeCycle({UrlEncodedBody.EncodedBodyLifeCycle.class, ApacheUrlEncodedBodyLifeCycle.class})
public @interface UrlEncodedBody {

    /**
     * <p>
     * x-www-form-urlencoded 请求体生命周期
     * </p>
     */
    class EncodedBodyLifeCycle extends BodyLifeCycle<UrlEncodedBody> {

        public EncodedBodyLifeCycle() {
            // The proxy adaptor sends this raw type through the same string-entity path as "RAW".
            super("x-www-form-urlencoded", "application/x-www-form-urlencoded");
        }

        @Override
        protected String text(Object arg) {
            // Non-map values go out as their string form, e.g. the String "a=1&b=2" is sent
            // unchanged, while null stays null and ApacheRemoteHTTPClient.addStringEntity then
            // builds no entity.
            if (!(arg instanceof Map))
                return Objects.toString(arg, null);
            // Any Map, whatever its key and value types, is form-encoded with UTF-8, matching the
            // charset BodyLifeCycle declares.
            return HttpRequestFactory.formEncode((Map<?, ?>) arg, StandardCharsets.UTF_8);
        }
    }
}
