package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized message: a bundle key and its arguments. toString() formats the key's pattern from
 * the subclass's bundle with the arguments.
 */
public abstract class L10n implements Serializable {

    private final static long serialVersionUID = 1;

    private String key;
    private List arguments = new ArrayList();

    public L10n(String key) {
        this.key = key;
    }

    public L10n(String key, Object[] arguments) {
        this(key);
        this.arguments.addAll(Arrays.asList(arguments));
    }

    /**
     * Adds one argument and returns this message, so calls can be chained.
     */
    public L10n arg(Object argument) {
        arguments.add(argument);
        return this;
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    public String toString() {
        Locale locale = Locale.getDefault();
        return new MessageFormat(getBundle(locale).getString(key), locale).format(arguments.toArray());
    }
}
