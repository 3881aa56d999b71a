/*
 * Keeps one process-wide Spring bean factory behind static methods, guarded by a reference count.
 * Callers pair use, use(Collection), useDeferred or useReference with release. The first
 * initialising call builds the factory, either from given classpath XML locations or through
 * ContextSingletonBeanFactoryLocator, and the release that brings the count to zero drops it.
 * Lookups go through getDelegate, which initialises on demand when nothing is held. The mutable
 * static fields are only touched inside synchronized methods.
 */
package com.hp.systinet.spring;

import com.hp.systinet.spring.l10n.L10nSpringHelper;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.ApplicationContext;
import org.springframework.context.access.ContextBeanFactoryReference;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

public class BeanFactoryHelper {

    private static final Log logger = LogFactory.getLog(BeanFactoryHelper.class);

    public static final String LOCATION_PROPERTY_NAME = "bean.factory.reference.definition.file";
    public static final String FACTORY_ID = "com.hp.soa.systinet";
    /**
     * Number of outstanding registrations. release tears the factory down when the count reaches
     * zero and throws if it goes negative.
     */
    private static volatile int referenceCount = 0;
    private static BeanFactoryReference beanFactoryRef = null;
    private static BeanFactoryDelegate delegate = null;

    private BeanFactoryHelper() {
    }

    public static synchronized void use() {
        logger.debug("BeanFactoryHelper ref count before use(): " + referenceCount);
        init(null);
        ++referenceCount;
    }

    /**
     * Sets the context (BeanFactoryReference) to be used.
     *
     * See also {@link #use(Collection)} which creates its own ClassPathXmlApplicationContext.
     */
    public static synchronized void useReference(BeanFactoryReference ref) {
        // A different reference held before is released first. The count still grows by one.
        if (beanFactoryRef != null && beanFactoryRef != ref) {
            beanFactoryRef.release();
        }
        beanFactoryRef = ref;
        delegate = new SingletonBeanFactory(beanFactoryRef.getFactory());
        ++referenceCount;
    }

    public static synchronized void releaseReference(BeanFactoryReference ref) {

        // Only the reference currently held is released, and the count is left unchanged. A later
        // release that reaches zero then finds beanFactoryRef null and only clears the delegate.
        if (ref != beanFactoryRef) {
            return;
        }

        ref.release();
        beanFactoryRef = null;
        delegate = null;
    }

    /**
     * @param configLocations Config locations relative to classpath (multiple classpaths are supported).
     */
    public static synchronized void use(Collection<String> configLocations) {
        logger.debug("BeanFactoryHelper ref count before use(): " + referenceCount);
        // init does nothing if a factory is already held, so in that case these locations are
        // ignored, yet the count still rises.
        init(configLocations);
        ++referenceCount;
    }

    public static synchronized void useDeferred() {
        logger.debug("BeanFactoryHelper ref count before useDeferred(): " + referenceCount);
        // Registers without building the factory. The first lookup then initialises it through
        // getDelegate without the unregistered-use warning, since the count is above zero.
        ++referenceCount;
    }

    public static synchronized void release() {
        --referenceCount;
        if (referenceCount == 0) {
            if (beanFactoryRef != null) {
                beanFactoryRef.release();
                beanFactoryRef = null;
            }
            delegate = null;
        } else if (referenceCount < 0) {
            // Reached when release is called more often than the use methods; the count stays
            // negative.
            throw new IllegalStateException(
                new L10nSpringHelper("beanFactoryHelper_destroyed_without_being_initialized").
                    toString());
        }
        logger.debug("BeanFactoryHelper ref count after release(): " + referenceCount);
    }

    public static synchronized BeanFactory getBeanFactory() {
        return getDelegate().getBeanFactory();
    }


    public static <T> T getBean(String beanName) {
        Object bean = getBeanFactory().getBean(beanName);
        if (bean == null) {
            logger.warn(new L10nSpringHelper("Bean_was_not_found_in_context").
                arg(beanName).toString());
        }
        return (T) bean;
    }

    public static <T> T getBean(Class<T> clazz) {
        return getDelegate().getBean(clazz);
    }

    /**
     * Every lookup passes through here. A held delegate is returned directly. Otherwise the
     * default locator is used, and the warning with a stack trace marks a caller that never called
     * use, so no release will balance it.
     */
    private static synchronized BeanFactoryDelegate getDelegate() {
        if (beanFactoryRef == null) {
            if (referenceCount == 0) {
                logger.warn(
                    new L10nSpringHelper("BeanFactoryHelper_initialized_automatically_without_calling_use_will_not_terminate_correctly").
                        toString(),
                    new Exception("Autoinit-location"));
            }
            init(null);
        }
        return delegate;
    }

    public static ApplicationContext getApplicationContext() {
        return getDelegate().getApplicationContext();
    }


    private synchronized static void init(Collection<String> configLocations) {
        // Both fields must be null, so a factory installed by useReference or by an earlier init
        // is kept.
        if (beanFactoryRef == null && delegate == null) {
            if (configLocations != null) {
                String[] locationsArray = configLocations.toArray(new String[configLocations.size()]);
                // This is Spring's own class, named in full because this package has a class of
                // the same name. The context is started before it is wrapped in a reference.
                org.springframework.context.support.ClassPathXmlApplicationContext context =
                    new org.springframework.context.support.ClassPathXmlApplicationContext(locationsArray);
                context.start();
                beanFactoryRef = new ContextBeanFactoryReference(
                    context);
                delegate = new SingletonBeanFactory(beanFactoryRef.getFactory());
            } else {
                BeanFactoryLocator bfl;
                // A non-empty system property selects the locator's definition file; otherwise the
                // locator's default is used. Either way, the factory with id FACTORY_ID is taken
                // from it.
                if (System.getProperty(LOCATION_PROPERTY_NAME) != null &&
                    !"".equals(System.getProperty(LOCATION_PROPERTY_NAME)))
                {
                    logger.info("Using non default BeanFactory definition file:" +
                        System.getProperty(LOCATION_PROPERTY_NAME));
                    bfl = ContextSingletonBeanFactoryLocator.
                        getInstance(System.getProperty(LOCATION_PROPERTY_NAME));
                } else {
                    bfl = ContextSingletonBeanFactoryLocator.getInstance();
                }
                beanFactoryRef = bfl.useBeanFactory(FACTORY_ID);
                delegate = new SingletonBeanFactory(beanFactoryRef.getFactory());
            }
        }
    }

    /**
     * Delegate that wraps a fixed factory. getBeanFactory casts it, so the factory must be a
     * ListableBeanFactory for lookups to work.
     */
    static class SingletonBeanFactory extends AbstractFactoryDelegate {

        private BeanFactory factory;

        public SingletonBeanFactory(BeanFactory factory) {
            this.factory = factory;
        }

        public ListableBeanFactory getBeanFactory() {
            return (ListableBeanFactory) factory;
        }
    }

}
