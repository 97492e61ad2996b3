/*
 * Index and reflective parameter carrying an annotation, handed to doInit for parameter
 * annotations.
 */
package com.brisavel.remote.context;

import java.lang.reflect.Parameter;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * <p>
 * 注解所在的方法参数
 * </p>
 */
@Getter
@AllArgsConstructor
public class RemoteMethodParameter {
    private final int index;
    private final Parameter parameter;
}
