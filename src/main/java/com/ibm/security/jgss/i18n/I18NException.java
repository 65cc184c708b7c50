/*
 * Builds each exception's message from the general PropertyResource bundle by key, formats any
 * arguments into it and throws the exception. No method returns normally, so callers may treat
 * each call as a throw.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the message bundle.
 * Every method always throws.
 */
public class I18NException
{
    /**
     * Not instantiable; only the static methods are used.
     */
    private I18NException()
    {
    }

    public static void throwGSSException(int major, int minor, String key)
        throws GSSException
    {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key,
                                         Object[] args)
        throws GSSException
    {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIllegalArgumentException(String key)
    {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args)
    {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key)
    {
        throw new UnsupportedOperationException(message(key, null));
    }

    /**
     * A key the bundle lacks becomes the pattern itself. With null args, placeholders such as {0}
     * stay in the text unchanged.
     */
    private static String message(String key, Object[] args)
    {
        return PropertyResource.getGeneralInstance().getFormattedString(key, args);
    }
}
