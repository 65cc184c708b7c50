package com.ibm.security.krb5.internal.util;

/**
 * The same choice as EncodingUtil, asked the other way round: the primary
 * charset is used where the alternate one is not.
 */
public class EncodingPolicy
{
    public static boolean usePrimaryEncoding()
    {
        return !EncodingUtil.useAlternateEncoding();
    }
}
