package com.hp.systinet.spring;

/**
 * Declares no fields or methods and has no behavior.
 */
class ClassPathXmlApplicationContext$1 {
}
