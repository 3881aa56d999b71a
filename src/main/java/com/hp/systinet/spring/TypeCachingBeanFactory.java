package com.hp.systinet.spring;

/**
 * Type lookup cache interface for Spring bean factory lookup
 * and autowiring calls.  This interface serves for indicating to the framework
 * that the given implementation can be used representatively in place of the
 * entire Spring bean factory with respect to autowiring routines.
 *
 * @see com.hp.systinet.spring.ClassPathXmlApplicationContext
 */

public interface TypeCachingBeanFactory {

    /**
     * Names of beans of requiredType including ancestors; results may come from a cache.
     */
    String[] beanNamesForTypeIncludingAncestors(Class requiredType);

}
