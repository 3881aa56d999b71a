/*
 * Checks BeanFactoryHelper's by-type lookup rules against both this package's
 * ClassPathXmlApplicationContext and Spring's own. It also checks that TypeCachingBeanFactory
 * returns cached name arrays, that SpringUtils finds definitions in a parent factory, and that
 * L10nSpringHelper formats bundle messages. The assertions rely on the bean names defined in
 * lookup-context.xml and child-context.xml.
 */
package com.hp.systinet.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hp.systinet.spring.l10n.L10nSpringHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.access.ContextBeanFactoryReference;

public class LookupTest {

    public static class Target {
    }

    public static class Holder {
        /**
         * Set through the setters when the context autowires the holder bean.
         */
        Target target;
        ApplicationContext context;

        public void setTarget(Target target) {
            this.target = target;
        }

        public void setContext(ApplicationContext context) {
            this.context = context;
        }
    }

    /** Looks its own type up while it is being created. */
    public static class SelfLookup {
        public SelfLookup() {
            // While the bean is still being created, a lookup of its own type must give null
            // rather than the unfinished instance or an error.
            assertNull(BeanFactoryHelper.getBean(SelfLookup.class));
        }
    }

    @Test
    public void getBeanByTypeFollowsPrimaryAndAutowireCandidateRules() {
        // The same rules run on both context classes, so the helper must behave alike whichever
        // factory backs it.
        checkLookupRules(new ClassPathXmlApplicationContext(new String[] {"lookup-context.xml"}));
        checkLookupRules(new org.springframework.context.support.ClassPathXmlApplicationContext("lookup-context.xml"));
    }

    private void checkLookupRules(ConfigurableApplicationContext context) {
        BeanFactoryReference ref = new ContextBeanFactoryReference(context);
        BeanFactoryHelper.useReference(ref);
        try {
            // Expected outcomes: a single candidate is returned; among several Target beans the
            // primary one wins; no candidate gives null; two plain TreeSet candidates throw.
            assertSame(context.getBean("single"), BeanFactoryHelper.getBean(Date.class));
            assertSame(context.getBean("primaryTarget"), BeanFactoryHelper.getBean(Target.class));
            assertSame(context.getBean("map"), BeanFactoryHelper.getBean(HashMap.class));
            assertNull(BeanFactoryHelper.getBean(Vector.class));
            try {
                BeanFactoryHelper.getBean(TreeSet.class);
                fail("two plain candidates");
            } catch (NoSuchBeanDefinitionException expected) {
            }
            // The self-lookup case is checked only on this package's context class.
            if (context instanceof ClassPathXmlApplicationContext) {
                assertSame(context.getBean("self"), BeanFactoryHelper.getBean(SelfLookup.class));
            }
        } finally {
            // Both calls are needed: one drops the held reference, the other balances
            // useReference.
            BeanFactoryHelper.releaseReference(ref);
            BeanFactoryHelper.release();
        }
    }

    @Test
    public void typeCachingContextAutowiresThroughItsCache() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"lookup-context.xml"});
        try {
            Holder holder = (Holder) context.getBean("holder");
            assertSame(context.getBean("primaryTarget"), holder.target);
            assertSame(context, holder.context);
            TypeCachingBeanFactory factory = (TypeCachingBeanFactory) context.getBeanFactory();
            // assertSame on arrays proves repeated calls return the cached array instead of
            // recomputing names. The context's getBeanNamesForType is checked for the same
            // behaviour.
            assertSame(factory.beanNamesForTypeIncludingAncestors(Target.class),
                       factory.beanNamesForTypeIncludingAncestors(Target.class));
            assertSame(context.getBeanNamesForType(Target.class), context.getBeanNamesForType(Target.class));
        } finally {
            context.close();
        }
    }

    @Test
    public void parentDefinitionsServeTheChild() {
        ClassPathXmlApplicationContext parent = new ClassPathXmlApplicationContext(new String[] {"lookup-context.xml"});
        ClassPathXmlApplicationContext child = new ClassPathXmlApplicationContext(new String[] {"child-context.xml"});
        try {
            // The parent is set before refresh, so the child's holder can be autowired from the
            // parent's primaryTarget while refreshing.
            child.setParent(parent);
            child.refresh();
            assertSame(parent.getBean("primaryTarget"), ((Holder) child.getBean("holder")).target);
            // The child lacks the definition, so the lookup falls back to the parent's own object.
            // An unknown name yields null.
            assertSame(parent.getBeanFactory().getBeanDefinition("primaryTarget"),
                       SpringUtils.beanDefinitionIncludingAncestor(child.getBeanFactory(), "primaryTarget"));
            assertNull(SpringUtils.beanDefinitionIncludingAncestor(child.getBeanFactory(), "none"));
        } finally {
            child.close();
            parent.close();
        }
    }

    @Test
    public void messagesComeFromTheBundleWithArguments() {
        // Each key selects an English pattern. The argument is substituted the same way whether it
        // was added with arg() or passed as an array.
        assertEquals("Bean x was not found in context",
                     new L10nSpringHelper("Bean_was_not_found_in_context").arg("x").toString());
        assertEquals("No bean of type T found in context",
                     new L10nSpringHelper("No_bean_of_type_X_found_in_context", new Object[] {"T"}).toString());
    }
}
