/*
 * Finds a bean definition by name in a factory or, failing that, recursively in its ancestors
 * while they are ConfigurableListableBeanFactory instances. Returns null for a null factory or
 * when the chain ends without a match.
 */
package com.hp.systinet.spring;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public abstract class SpringUtils {

    public static BeanDefinition beanDefinitionIncludingAncestor(ConfigurableListableBeanFactory factory, String beanName) {
        if (factory != null) {
            if (factory.containsBeanDefinition(beanName)) {
                return factory.getBeanDefinition(beanName);
            }
            if (factory.getParentBeanFactory() instanceof ConfigurableListableBeanFactory) {
                return beanDefinitionIncludingAncestor(
                    ((ConfigurableListableBeanFactory) factory.getParentBeanFactory()),
                    beanName);
            }
        }
        return null;
    }

}
