package com.ibm.security.krb5.internal.util;

/**
 * Chooses between the primary and the alternate charset for Kerberos
 * strings: the alternate one is used where the platform's default
 * charset does not encode ASCII as ASCII (an EBCDIC platform).
 */
public class EncodingUtil
{
    private static final boolean alternate = "A".getBytes()[0] != 0x41;

    public static boolean useAlternateEncoding()
    {
        return alternate;
    }
}
