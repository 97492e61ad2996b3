/*
 * Base for parameter-annotation handlers that send one method argument as a text request body. At
 * init it records the annotated parameter's index under a key named after the mime type. On each
 * call before turns that argument into text through the subclass, stores it as an HttpRequestBody
 * in the request context, then calls doBefore, which copies the body, the raw type and a UTF-8
 * Content-Type header onto the HttpRequestInfo. Subclasses supply only the text conversion and the
 * two constructor strings.
 */
package com.brisavel.remote.http.annotation.body;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.context.GenericKey;
import com.brisavel.remote.context.RemoteMethodConfig;
import com.brisavel.remote.context.RemoteMethodParameter;
import com.brisavel.remote.context.RemoteReqContext;
import com.brisavel.remote.context.RemoteResContext;
import com.brisavel.remote.http.annotation.HttpMapping;
import com.brisavel.remote.http.request.HttpRequestBody;
import com.brisavel.remote.http.request.HttpRequestInfo;
import com.brisavel.remote.lifecycle.callback.Before;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * 请求体生命周期: 注解所在参数转为文本, 放入请求
 * </p>
 *
 * @param <A> 请求体注解
 */
public abstract class BodyLifeCycle<A extends Annotation> implements RemoteLifeCycle.LifeCycleHandler<A>, Before {
    /**
     * The key name is derived from the mime type, e.g. "application/json.PARAMETER_INDEX", so
     * handlers with different mime types keep separate indexes in one method config.
     */
    private final GenericKey<Integer> parameterIndex;
    /**
     * Marker copied into the request info and sent to a proxy as a header, where the adaptor uses
     * it to choose how to rebuild the body.
     */
    private final String rawBodyType;
    private final String contentType;

    protected BodyLifeCycle(String rawBodyType, String mimeType) {
        this.rawBodyType = rawBodyType;
        // Example: "application/xml" becomes "application/xml; charset=UTF-8", matching the UTF-8
        // charset set on every body below.
        this.contentType = mimeType + "; charset=UTF-8";
        this.parameterIndex = GenericKey.keyOf(mimeType + ".PARAMETER_INDEX");
    }

    /**
     * 参数转为文本
     */
    protected abstract String text(Object arg);

    @Override
    public void doInit(RemoteMethodConfig methodConfig, RemoteMethodParameter methodParameter, A annotation) {
        methodConfig.config(parameterIndex, methodParameter.getIndex());
    }

    @Override
    public void before(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        // Unboxes the index stored in doInit for this method config.
        int index = methodConfig.config(parameterIndex);
        HttpRequestBody body = HttpRequestBody.builder()
                .name(methodConfig.getMethod().getParameters()[index].getName())
                .contentType(contentType)
                .charset(StandardCharsets.UTF_8.name())
                .body(text(args[index]))
                .build();
        req.put(HttpMapping.HTTP_REQUEST_BODY_GENERIC_KEY, body);
        // The body is already in the request context here, so an overriding doBefore can read it
        // from there.
        doBefore(data, methodConfig, req, res, args);
    }

    /**
     * 将请求体交给 Netty 请求信息, 其它客户端覆盖
     */
    protected void doBefore(Object data, RemoteMethodConfig methodConfig, RemoteReqContext req, RemoteResContext res, Object[] args) {
        // Relies on HttpMappingLifeCycle.before having stored the info first.
        HttpRequestInfo info = req.get(HttpMapping.HTTP_REQUEST_INFO_GENERIC_KEY);
        info.setReqBody(req.get(HttpMapping.HTTP_REQUEST_BODY_GENERIC_KEY));
        info.setRawBodyType(rawBodyType);
        info.addHeader(HttpHeaderNames.CONTENT_TYPE.toString(), contentType);
    }
}
