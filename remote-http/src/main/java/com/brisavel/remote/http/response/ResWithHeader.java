package com.brisavel.remote.http.response;

/**
 * <p>
 * 需要接收响应头的返回类型
 * </p>
 */
public interface ResWithHeader {
    void addHeader(String name, String value);
}
