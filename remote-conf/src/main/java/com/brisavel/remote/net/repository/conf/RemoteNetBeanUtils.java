/*
 * Copies values from a source bean into the same-named properties of a target bean, but only where
 * the source value is non-null and the target value is still null. Properties come from Spring's
 * descriptors of the target class and are matched on the source class by name alone. Reflection
 * failures become an IllegalStateException that names the property.
 */
package com.brisavel.remote.net.repository.conf;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Objects;

import org.springframework.beans.BeanUtils;

/**
 * <p>
 * Bean 属性工具
 * </p>
 */
public final class RemoteNetBeanUtils {

    /**
     * Only static methods, so no instance is ever needed.
     */
    private RemoteNetBeanUtils() {
    }

    /**
     * 将 source 的非空属性复制到 target 中为空的属性
     *
     * @param target 目标
     * @param source 来源
     */
    public static void merge(Object target, Object source) {
        // Either argument null leaves the target untouched.
        if (Objects.isNull(target) || Objects.isNull(source))
            return;
        for (PropertyDescriptor descriptor : BeanUtils.getPropertyDescriptors(target.getClass())) {
            Method read = descriptor.getReadMethod();
            Method write = descriptor.getWriteMethod();
            PropertyDescriptor sourceDescriptor = BeanUtils.getPropertyDescriptor(source.getClass(), descriptor.getName());
            // Read-only target properties are skipped here, such as the "class" property from
            // getClass(), which has no setter. So are names the source lacks or cannot read.
            if (Objects.isNull(read) || Objects.isNull(write) || Objects.isNull(sourceDescriptor) || Objects.isNull(sourceDescriptor.getReadMethod()))
                continue;
            try {
                Object sourceValue = sourceDescriptor.getReadMethod().invoke(source);
                // Example: target name null and source name "three" gives target "three"; target
                // age 30 and source age 31 keeps 30.
                if (Objects.nonNull(sourceValue) && Objects.isNull(read.invoke(target)))
                    write.invoke(target, sourceValue);
            } catch (ReflectiveOperationException e) {
                // A getter or setter that throws arrives as InvocationTargetException, a
                // ReflectiveOperationException, so it is wrapped here as well.
                throw new IllegalStateException("Can not merge property: " + descriptor.getName(), e);
            }
        }
    }
}
