/*
 * Localized message type whose constructors pass a key and optional arguments to L10n, and whose
 * getBundle loads messages from the SpringHelperMessages bundle in this package.
 */
package com.hp.systinet.spring.l10n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

/**
 * Message helper class (internationalized).
 */
public class L10nSpringHelper extends L10n {

    private final static long serialVersionUID = 1;

    /**
     * Resolves to com.hp.systinet.spring.l10n.SpringHelperMessages.
     */
    private static final String BUNDLE_NAME = L10nSpringHelper.class.getPackage().getName() + ".SpringHelperMessages";
    
    public L10nSpringHelper(String key) {
        super(key);
    }

    public L10nSpringHelper(String key, Object[] arguments) {
        super(key, arguments);
    }

    protected ResourceBundle getBundle(Locale locale) {
        // Throws MissingResourceException if no matching bundle exists.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
