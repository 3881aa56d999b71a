/*
 * Looks up beans by name or by type in a Spring bean factory that a subclass supplies through
 * getBeanFactory. A type lookup gathers every matching bean into a name-to-bean map, then picks
 * one the way Spring's autowiring does: a primary bean first, otherwise a single autowire
 * candidate. When the underlying factory implements TypeCachingBeanFactory, the matching names
 * come from its cache and each bean is fetched by name. Otherwise Spring's ancestor-aware
 * beansOfType utility builds the map.
 */
package com.hp.systinet.spring;

import com.hp.systinet.spring.l10n.L10nSpringHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanCurrentlyInCreationException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.AbstractRefreshableApplicationContext;

public abstract class AbstractFactoryDelegate implements BeanFactoryDelegate {
    private static final Log logger = LogFactory.getLog(AbstractFactoryDelegate.class);

    /**
     * Finds the AbstractBeanFactory behind getBeanFactory: either the factory itself or the
     * internal factory of a refreshable application context. If neither yields one, abf stays
     * null, the instanceof test below fails and the uncached path is taken.
     */
    public <T> T getBean(Class<T> clazz) {
        ListableBeanFactory lbf = getBeanFactory();
        AbstractBeanFactory abf = null;
        if (lbf instanceof AbstractBeanFactory) {
            abf = (AbstractBeanFactory) lbf;
        } else if (lbf instanceof AbstractRefreshableApplicationContext) {
            ConfigurableListableBeanFactory beanFactory = ((AbstractRefreshableApplicationContext) lbf).getBeanFactory();
            if (beanFactory instanceof AbstractBeanFactory) {
                abf = (AbstractBeanFactory) beanFactory;
            }
        }
        if (!(abf instanceof TypeCachingBeanFactory)) {
            return doGetBean(clazz);
        }
        // When type caching factory is used: look up the cached names and fetch each bean through getBean.
        // Beans currently in creation are skipped.
        String[] beanNames =
            ((TypeCachingBeanFactory) abf).beanNamesForTypeIncludingAncestors(clazz);
        Map map = new LinkedHashMap<String, T>(beanNames.length);
        for (int i = 0; i < beanNames.length; i++) {
            String beanName = beanNames[i];
            try {
                // Goes through getBean(String), which logs a warning if the factory returns null
                // for the name.
                map.put(beanName, getBean(beanName));
            } catch (BeanCreationException ex) {
                Throwable rootCause = ex.getMostSpecificCause();
                // A failure is skipped only when its deepest cause is a circular-creation error
                // for a bean the factory still reports as being created. Any other creation
                // failure is rethrown.
                if (rootCause instanceof BeanCurrentlyInCreationException) {
                    BeanCreationException bce = (BeanCreationException) rootCause;
                    if (abf.isCurrentlyInCreation(bce.getBeanName())) {
                        continue;
                    }
                }
                throw ex;
            }
        }
        return doGetBean(clazz, map);
    }


    /**
     * Reduces the map to one bean. An empty map logs a warning and returns null, and a single
     * entry is returned as is. For several entries: a (plain candidate) and b (primary) gives b; a
     * and b both plain candidates throws NoSuchBeanDefinitionException listing both names; if no
     * entry is an autowire candidate, null is returned without a warning.
     */
    private <T> T doGetBean(Class<T> clazz, Map map) {
        T retVal = null;
        if (map.isEmpty()) {
            logger.warn(new L10nSpringHelper("No_bean_of_type_X_found_in_context").arg(clazz).toString());
        } else if (map.size() > 1) {
            // Reproduce Spring's autowire behavior using their API:
            // a primary bean wins, otherwise exactly one autowire candidate is expected
            String candidateName = null;
            ConfigurableListableBeanFactory bf = ((ConfigurableApplicationContext) getApplicationContext()).getBeanFactory();
            boolean valid = true;
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                String beanName = (String) it.next();
                // Definitions are searched in parent factories too, because the beans in the map
                // may come from ancestors.
                AbstractBeanDefinition bd = (AbstractBeanDefinition) SpringUtils.beanDefinitionIncludingAncestor(bf, beanName);
                if (!bd.isAutowireCandidate()) {
                    // beans excluded from autowiring are ignored
                    continue;
                }
                if (bd.isPrimary()) {
                    // Reset because two earlier plain candidates may already have set valid to
                    // false; a primary bean overrides that.
                    valid = true;
                    candidateName = beanName;
                    break;
                } else {
                    if (candidateName == null)
                        candidateName = beanName;
                    else
                        valid = false;
                }
            }
            if (!valid) {
                throw new NoSuchBeanDefinitionException(
                    clazz,
                    "expected single matching bean but found " + map.size() + ": " + map.keySet());
            } else {
                if (candidateName != null)
                    retVal = (T) map.get(candidateName);
            }
        } else {
            retVal = (T) map.values().iterator().next();
        }
        return retVal;
    }

    private <T> T doGetBean(Class<T> clazz) {
        Map map = BeanFactoryUtils.beansOfTypeIncludingAncestors(getBeanFactory(), clazz);
        return doGetBean(clazz, map);
    }

    public <T> T getBean(String beanName) {
        Object bean = getBeanFactory().getBean(beanName);
        if (bean == null) {
            logger.warn(new L10nSpringHelper("Bean_was_not_found_in_context").
                arg(beanName).toString());
        }
        return (T) bean;
    }

    /**
     * Works only when the object returned by getBeanFactory is also an ApplicationContext;
     * otherwise the cast throws ClassCastException.
     */
    public ApplicationContext getApplicationContext() {
        return (ApplicationContext) getBeanFactory();
    }

}
