package com.brisavel.remote.http.request;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 判断 Content-Type 是否为文本类型
 * </p>
 */
public final class RawTypeUtils {
    private static final String[] TEXT_TYPES = {"json", "xml", "javascript", "x-www-form-urlencoded"};

    private RawTypeUtils() {
    }

    /**
     * @param contentType Content-Type
     * @return 文本类型 (text/*, json, xml, javascript, x-www-form-urlencoded) 为 true, 空或其它为 false
     */
    public static boolean rawType(String contentType) {
        if (StringUtils.isBlank(contentType))
            return false;
        String type = contentType.trim().toLowerCase();
        return type.startsWith("text/") || StringUtils.containsAny(type, TEXT_TYPES);
    }
}
