/*
 * Replaces interfaces that carry an annotation meta-annotated with RemoteLifeCycle with proxy
 * beans from RemoteProxy. First, registry post-processing re-registers each such bean definition
 * under its simple class name with a lowercase first letter. Later, before Spring instantiates a
 * bean whose class is such an interface, the proxy is returned in place of normal construction.
 */
package com.brisavel.remote.spring;

import com.brisavel.remote.annotation.RemoteLifeCycle;
import com.brisavel.remote.proxy.RemoteProxy;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

/**
 * RemoteBeanDefinitionPostProcessor
 * <pre>
 *     BeanDefinition 处理 - 远程调用处理
 * </pre>
 */
public class RemoteBeanDefinitionPostProcessor implements BeanDefinitionRegistryPostProcessor, InstantiationAwareBeanPostProcessor {
    /**
     * 日志
     */
    private final static Logger log = LoggerFactory.getLogger(RemoteBeanDefinitionPostProcessor.class);
    
    @Override
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) throws BeansException {
        // Only interfaces qualify; returning null lets Spring build every other bean normally.
        if (!beanClass.isInterface())
            return null;
        /* 获取所有注解 */
        final Annotation[] annotations = beanClass.getAnnotations();
        /*
         * 筛选出包含生命周期的远程调用的Bean
         */
        boolean remoteClient = Arrays.stream(annotations).anyMatch(annotation -> annotation.annotationType().isAnnotationPresent(RemoteLifeCycle.class));
        // The match is by meta-annotation, so RemoteLifeCycle must sit on the annotation type, not
        // directly on the interface.
        if (!remoteClient)
            return null;
        /* 通过接口类信息,创建对应的代理类实例对象 */
        final Object bean = RemoteProxy.create(beanClass);
        if (log.isDebugEnabled())
            log.debug("Remote Client Bean Created: {}",beanName);
        // A non-null result makes Spring skip its own instantiation and use this proxy as the
        // bean.
        return bean;
    }
    
    /**
     * Nothing happens at the bean factory stage; the work is done in the registry and
     * instantiation callbacks.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }
    
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {

        /*
         * 更改Bean名称,例如:HelloClient ->  helloClient
         */
        final String[] beanDefinitionNames = registry.getBeanDefinitionNames();
        // Names are read once before the loop, so the renaming inside it does not change what is
        // iterated.
        for (String beanDefinitionName : beanDefinitionNames) {
            final BeanDefinition beanDefinition = registry.getBeanDefinition(beanDefinitionName);
            final String beanClassName = beanDefinition.getBeanClassName();
            if (StringUtils.isBlank(beanClassName))
                continue;
            // Classes that cannot be loaded are skipped silently by the empty catch.
            try {
                final Class<?> aClass = Class.forName(beanClassName);
                final Annotation[] annotations = aClass.getAnnotations();
                //判断是否没有任何注解带有 RemoteLifeCycle 元注解
                boolean noneMatch= Arrays.stream(annotations).noneMatch(annotation -> annotation.annotationType().isAnnotationPresent(RemoteLifeCycle.class));
                if (noneMatch)
                    continue;

                final String simpleName = aClass.getSimpleName();
                //重新生成BeanName
                String beanName = StringUtils.length(simpleName) > 1 ? simpleName.toLowerCase().charAt(0) + simpleName.substring(1) : simpleName;

                // The old name is removed first, so the definition is not left registered under
                // both names.
                registry.removeBeanDefinition(beanDefinitionName);
                registry.registerBeanDefinition(beanName,beanDefinition);
            } catch (ClassNotFoundException ignore) {}
        }
    }
}
