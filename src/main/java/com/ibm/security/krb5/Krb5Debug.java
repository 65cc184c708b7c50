/*
 * Sends Kerberos trace output to a single Debug shared by all instances. on asks whether a
 * category is enabled, and each instance puts its own prefix before text messages.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;

/**
 * Kerberos tracing, written through the JGSS tracer with the given prefix.
 */
public class Krb5Debug
{
    private static final Debug debug = new Debug();

    private final String prefix;

    public Krb5Debug(String prefix)
    {
        this.prefix = prefix;
    }

    public static boolean on(int category)
    {
        return debug.on(category);
    }

    public void out(int category, String msg)
    {
        debug.out(category, prefix + msg);
    }

    /**
     * Byte output gets no prefix.
     */
    public void out(int category, byte[] bytes)
    {
        debug.out(category, bytes);
    }
}
