package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in the bundle shipped with the library; a key the
 * bundle lacks is answered with the key itself.
 */
public class PropertyResource
{
    private static final PropertyResource general =
        new PropertyResource("com.ibm.security.jgss.i18n.Messages");

    private final ResourceBundle bundle;

    private PropertyResource(String bundleName)
    {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static PropertyResource getGeneralInstance()
    {
        return general;
    }

    public String getString(String key)
    {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getFormattedString(String key, Object[] args)
    {
        return MessageFormat.format(getString(key), args);
    }
}
