package com.ge.dspmicro.hoover.impl.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The hoover's messages, from hoover.properties beside this class.
 */
public final class HooverResources {

    private static final HooverResources INSTANCE = new HooverResources();

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.hoover.impl.util.hoover",
            Locale.getDefault(), HooverResources.class.getClassLoader());

    private HooverResources() {
    }

    public static HooverResources getInstance() {
        return INSTANCE;
    }

    /**
     * @param key the message key
     * @param args the values of the message's placeholders
     * @return the message with its placeholders filled in
     */
    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
