/*
 * Spring hands the application context to a static field at startup, so Netty handlers built
 * outside Spring can fetch beans by name and type.
 */
package com.eltavel.mercury.client.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 让不由 Spring 创建的类也能取到 Spring 中的 bean
 */
@Component
public class SpringBeanFactory implements ApplicationContextAware {

    private static ApplicationContext context;

    public static <T> T getBean(String name, Class<T> clazz) {
        // Until Spring calls setApplicationContext, context is null and this throws
        // NullPointerException.
        return context.getBean(name, clazz);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }
}
