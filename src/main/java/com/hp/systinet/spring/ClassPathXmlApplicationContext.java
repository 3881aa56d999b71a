/*
 * Spring classpath XML application context whose bean factory memoises type-to-bean-name lookups.
 * createBeanFactory installs TypeCachingBeanFactoryImpl, which stores the results of both name
 * lookups in one concurrent map keyed by TypedSearchKey. The ancestor-inclusive lookup also drives
 * the factory's autowire candidate search. After each refresh the context logs the number of
 * distinct types looked up, the lookups, the cache misses and the time spent. The factory also
 * treats beans marked primary in a parent factory as primary.
 */
package com.hp.systinet.spring;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Extends ClassPathXmlApplicationContext for getting interface-based beans in a reasonable time. <p>
 *
 * Its bean factory caches the results of <code>getBeanNamesForType</code> and
 * <code>beanNamesForTypeIncludingAncestors</code> per searched type, and uses the cached names
 * when looking up autowire candidates.
 */

public class ClassPathXmlApplicationContext extends org.springframework.context.support.ClassPathXmlApplicationContext {
    private static final Log LOG = LogFactory.getLog(ClassPathXmlApplicationContext.class);
    /**
     * Evaluated once, when the class loads. Time is only accumulated if debug logging was enabled
     * at that moment; otherwise the reported time stays 0.
     */
    private static final boolean TIMING = LOG.isDebugEnabled();

    public ClassPathXmlApplicationContext(String[] configLocation) throws BeansException {
        super(configLocation);
    }

    @Override
    public void refresh() throws BeansException, IllegalStateException {
        super.refresh();
        // Relies on createBeanFactory below having built this type. nanos / 1000000 gives
        // milliseconds, so 2,500,000 ns is logged as 2.
        TypeCachingBeanFactoryImpl f = (TypeCachingBeanFactoryImpl)getBeanFactory();
        LOG.info(String.format("Type lookup stats: %d classes, %d lookups, %d misses, %d spent in lookup",
                               f.uniqueClasses.size(), f.lookups, f.misses, f.nanos / 1000000));
    }

    @Override
    protected DefaultListableBeanFactory createBeanFactory() {
        return new TypeCachingBeanFactoryImpl(getInternalParentBeanFactory());
    }

    /**
     * Cache key for one name lookup. All four fields take part in equals and hashCode, so the same
     * type searched with different flags or scope gets its own entry. search must not be null.
     */
    private static class TypedSearchKey {
        private boolean eagerInit;
        private boolean prototypes;
        private Class search;
        private boolean withAncestors;

        private TypedSearchKey(boolean eagerInit, boolean prototypes, Class search, boolean withAncestors) {
            this.eagerInit = eagerInit;
            this.prototypes = prototypes;
            this.search = search;
            this.withAncestors = withAncestors;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TypedSearchKey that = (TypedSearchKey) o;

            if (eagerInit != that.eagerInit) return false;
            if (prototypes != that.prototypes) return false;
            if (withAncestors != that.withAncestors) return false;
            if (!search.equals(that.search)) return false;

            return true;
        }

        public int hashCode() {
            int result = (eagerInit ? 1 : 0);
            result = 31 * result + (prototypes ? 1 : 0);
            result = 31 * result + search.hashCode();
            result = 31 * result + (withAncestors ? 1 : 0);
            return result;
        }
    }

    static class TypeCachingBeanFactoryImpl extends DefaultListableBeanFactory implements TypeCachingBeanFactory {
        /**
         * Statistics read by refresh. nanos only grows when TIMING is set.
         */
        private long nanos;
        private int lookups;
        private int misses;
        /**
         * Used as a concurrent set of every type that has missed the cache.
         */
        private Map<Class,Boolean> uniqueClasses = new ConcurrentHashMap<Class,Boolean>();

        /* the superclass's private field, obtained reflectively in the constructor */
        private Map resolvableDependencies;
        /**
         * Nothing in this class removes entries, so each key keeps its first stored array for the
         * factory's lifetime.
         */
        private ConcurrentHashMap<TypedSearchKey, String[]> candidateBeans = new ConcurrentHashMap<TypedSearchKey, String[]>();

        private TypeCachingBeanFactoryImpl(BeanFactory parentBeanFactory) {
            super(parentBeanFactory);
            try {
                // Spring keeps resolvable dependencies in a private field that
                // findAutowireCandidates needs. ReflectionUtils turns any reflection failure into
                // an unchecked exception, which aborts construction.
                Field f = DefaultListableBeanFactory.class.getDeclaredField("resolvableDependencies");
                f.setAccessible(true);
                resolvableDependencies = (Map) f.get(this);
            } catch (IllegalAccessException e) {
                ReflectionUtils.handleReflectionException(e);
            } catch (NoSuchFieldException e) {
                ReflectionUtils.handleReflectionException(e);
            }

        }

        /**
         * Extends the primary check to beans defined only in the parent. When the local answer is
         * false and there is no local definition, the parent's merged definition decides. The
         * result is false if the parent is not a ConfigurableBeanFactory or its definition is not
         * an AbstractBeanDefinition.
         */
        protected boolean isPrimary(String beanName, Object beanInstance) {
            boolean primary = super.isPrimary(beanName, beanInstance);
            if (!primary && !containsBeanDefinition(beanName)) {
                BeanFactory bf = getParentBeanFactory();
                AbstractBeanDefinition beanDef = null;
                if (bf instanceof ConfigurableBeanFactory) {
                    ConfigurableBeanFactory cbf = (ConfigurableBeanFactory)bf;
                    BeanDefinition def = cbf.getMergedBeanDefinition(beanName);
                    if (!(def instanceof AbstractBeanDefinition)) {
                        return false;
                    }
                    beanDef = (AbstractBeanDefinition)def;
                }
                return beanDef == null ? false : beanDef.isPrimary();
            }
            return primary;
        }

        public String[] getBeanNamesForType(Class type, boolean includePrototypes, boolean allowEagerInit) {
            // Setting withAncestors to false keeps these entries apart from the ancestor-inclusive
            // entries for the same type.
            TypedSearchKey sk = new TypedSearchKey(allowEagerInit, includePrototypes, type, false);
            long start = 0L;
            if (TIMING) start = System.nanoTime();
            String[] names = candidateBeans.get(sk);
            lookups++;
            if (names != null) {
                if (TIMING) nanos += System.nanoTime() - start;
                return names;
            }
            misses++;
            // On a miss, the superclass computes the names. putIfAbsent keeps the first array
            // stored if two threads miss together, while each thread returns the array it
            // computed.
            names = super.getBeanNamesForType(type, includePrototypes, allowEagerInit);
            uniqueClasses.put(type, Boolean.TRUE);
            candidateBeans.putIfAbsent(sk, names);
            if (TIMING) nanos += System.nanoTime() - start;
            return names;
        }

        public String[] beanNamesForTypeIncludingAncestors(Class requiredType) {
            // Because withAncestors is true here, this key never equals a getBeanNamesForType key.
            TypedSearchKey sk = new TypedSearchKey(true, true, requiredType, true);
            long start = 0L;
            if (TIMING) start = System.nanoTime();
            String[] candidateNames = candidateBeans.get(sk);
            lookups++;
            if (candidateNames != null) {
                if (TIMING) nanos += System.nanoTime() - start;
                return candidateNames;
            }
            misses++;
            candidateNames = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(this, requiredType);
            uniqueClasses.put(requiredType, Boolean.TRUE);
            candidateBeans.putIfAbsent(sk, candidateNames);
            if (TIMING) nanos += System.nanoTime() - start;
            return candidateNames;
        }


        /**
         * Replaces Spring's candidate search, taking the names from the cached ancestor-inclusive
         * lookup. The result map keeps insertion order. It holds at most one resolvable-dependency
         * value first, then each candidate that is not the requesting bean and passes
         * isAutowireCandidate.
         */
        protected Map findAutowireCandidates(String beanName, Class requiredType, DependencyDescriptor descriptor) {
            String[] candidateNames = beanNamesForTypeIncludingAncestors(requiredType);
            Map result = new LinkedHashMap(candidateNames.length);
            for (Iterator it = resolvableDependencies.keySet().iterator(); it.hasNext();) {
                Class autowiringType = (Class) it.next();
                if (autowiringType.isAssignableFrom(requiredType)) {
                    Object autowiringValue = this.resolvableDependencies.get(autowiringType);
                    // A registered ObjectFactory is asked for its object unless the factory itself
                    // already has the required type. The break keeps only the first match.
                    if (autowiringValue instanceof ObjectFactory && !requiredType.isInstance(autowiringValue)) {
                        autowiringValue = ((ObjectFactory) autowiringValue).getObject();
                    }
                    if (requiredType.isInstance(autowiringValue)) {
                        // Keyed by identity string, because the value has no bean name.
                        result.put(ObjectUtils.identityToString(autowiringValue), autowiringValue);
                        break;
                    }
                }
            }
            for (int i = 0; i < candidateNames.length; i++) {
                String candidateName = candidateNames[i];
                if (!candidateName.equals(beanName) && isAutowireCandidate(candidateName, descriptor)) {
                    // Each candidate is fully obtained through getBean, so collecting candidates
                    // may create beans.
                    result.put(candidateName, getBean(candidateName));
                }
            }
            return result;
        }

    }

}
