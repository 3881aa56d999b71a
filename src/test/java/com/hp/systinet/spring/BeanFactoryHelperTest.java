/*
 * Tests BeanFactoryHelper's static lifecycle: use, useDeferred and useReference acquire a factory,
 * release and releaseReference give it back, and lookups go through whichever factory is held.
 * Because the helper's state is static and outlives each test, every test pairs its acquisitions
 * with releases in finally blocks. isActive tells whether a release has closed a context.
 */
package com.hp.systinet.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.access.ContextBeanFactoryReference;

public class BeanFactoryHelperTest {

    /**
     * Fails with ClassCastException if the helper hands out a context that is not configurable.
     */
    private static boolean isActive(ApplicationContext context) {
        return ((ConfigurableApplicationContext) context).isActive();
    }

    @Test
    public void useTakesTheSharedFactoryFromTheLocatorUntilReleased() {
        BeanFactoryHelper.use();
        ApplicationContext first = BeanFactoryHelper.getApplicationContext();
        try {
            // The default locator yields this package's ClassPathXmlApplicationContext. The helper
            // returns that same object as both application context and bean factory.
            assertTrue(first instanceof ClassPathXmlApplicationContext);
            assertSame(first, BeanFactoryHelper.getBeanFactory());
            // The name "single" and the type Date are expected to reach one instance.
            assertSame(BeanFactoryHelper.getBean("single"), BeanFactoryHelper.getBean(Date.class));
        } finally {
            BeanFactoryHelper.release();
        }
        // The only release closes the shared context, so the next use() must build a fresh one.
        assertFalse(isActive(first));
        BeanFactoryHelper.use();
        try {
            assertNotSame(first, BeanFactoryHelper.getApplicationContext());
        } finally {
            BeanFactoryHelper.release();
        }
    }

    @Test
    public void propertyNamesAnotherLocatorFile() {
        // Set before use(), since the locator file is chosen when the factory is acquired. It is
        // cleared in finally so later tests see the default file.
        System.setProperty(BeanFactoryHelper.LOCATION_PROPERTY_NAME, "other-beanRefContext.xml");
        try {
            BeanFactoryHelper.use();
            try {
                // The other locator file builds Spring's own context class, not this package's
                // subclass.
                assertSame(org.springframework.context.support.ClassPathXmlApplicationContext.class,
                           BeanFactoryHelper.getApplicationContext().getClass());
            } finally {
                BeanFactoryHelper.release();
            }
        } finally {
            System.clearProperty(BeanFactoryHelper.LOCATION_PROPERTY_NAME);
        }
    }

    @Test
    public void useWithLocationsBuildsItsOwnContext() {
        // Builds a context from the given files instead of the locator. The matching release
        // closes it, as checked below.
        BeanFactoryHelper.use(Collections.singleton("lookup-context.xml"));
        ApplicationContext context = BeanFactoryHelper.getApplicationContext();
        try {
            assertNotNull(BeanFactoryHelper.getBean("single"));
        } finally {
            BeanFactoryHelper.release();
        }
        assertFalse(isActive(context));
    }

    @Test
    public void releaseReferenceReleasesOnlyTheHeldOne() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"lookup-context.xml"});
        BeanFactoryReference ref = new ContextBeanFactoryReference(context);
        BeanFactoryHelper.useReference(ref);
        try {
            // A second reference wrapping the same context is not the held one, so releasing it
            // must leave the context in place. Only the held ref closes it.
            BeanFactoryHelper.releaseReference(new ContextBeanFactoryReference(context));
            assertSame(context, BeanFactoryHelper.getApplicationContext());
            BeanFactoryHelper.releaseReference(ref);
            assertFalse(context.isActive());
        } finally {
            BeanFactoryHelper.release();
        }
    }

    @Test
    public void useReferenceAfterUseReleasesTheLocatorReference() {
        // The locator context is taken first. The helper then gives up the locator reference when
        // a different reference is used.
        BeanFactoryHelper.use();
        ApplicationContext shared = BeanFactoryHelper.getApplicationContext();
        BeanFactoryHelper.useReference(new ContextBeanFactoryReference(
            new ClassPathXmlApplicationContext(new String[] {"lookup-context.xml"})));
        // Two releases balance use() and useReference(). After them the shared locator context
        // must be closed.
        BeanFactoryHelper.release();
        BeanFactoryHelper.release();
        assertFalse(isActive(shared));
    }

    @Test
    public void releaseWithoutUseThrowsLocalizedMessage() {
        // One useDeferred and one release balance each other. The second release has nothing left
        // to undo, so it must throw with the bundle's English text.
        BeanFactoryHelper.useDeferred();
        BeanFactoryHelper.release();
        try {
            BeanFactoryHelper.release();
            fail("released below zero");
        } catch (IllegalStateException e) {
            assertEquals("BeanFactoryHelper destroyed without being initialized", e.getMessage());
        } finally {
            BeanFactoryHelper.useDeferred();
        }
    }

    @Test
    public void lookupWithoutUseInitializesWithoutCounting() {
        // A lookup with no prior use still creates a context but adds no count. One use/release
        // pair is then enough to close it.
        assertNotNull(BeanFactoryHelper.getBean("single"));
        ApplicationContext context = BeanFactoryHelper.getApplicationContext();
        BeanFactoryHelper.use();
        BeanFactoryHelper.release();
        assertFalse(isActive(context));
    }
}
