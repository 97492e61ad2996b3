/*
 * A mutable holder for one request body: its name, content type, charset and payload object, with
 * Lombok accessors and a builder.
 */
package com.brisavel.remote.http.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 请求体
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HttpRequestBody {
    private String name;
    private String contentType;
    private String charset;
    private Object body;
}
