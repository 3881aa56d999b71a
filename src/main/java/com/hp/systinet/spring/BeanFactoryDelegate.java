/*
 * Contract for finding beans by type or name and for exposing the underlying bean factory and
 * application context.
 */
package com.hp.systinet.spring;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationContext;

public interface BeanFactoryDelegate {

    <T> T getBean(Class<T> clazz);

    <T> T getBean(String beanName);

    ApplicationContext getApplicationContext();

    ListableBeanFactory getBeanFactory();

}
