/*
 * Typed key for the context and config maps; equality and hash use the name alone, so two keys
 * with one name are equal whatever their type parameter.
 */
package com.brisavel.remote.context;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * <p>
 * 带类型的上下文键
 * </p>
 *
 * @param <T> 值类型
 */
@Getter
@ToString
@EqualsAndHashCode
public final class GenericKey<T> {
    private final String name;

    private GenericKey(String name) {
        this.name = name;
    }

    public static <T> GenericKey<T> keyOf(String name) {
        return new GenericKey<>(name);
    }
}
