/*
 * Hands out fresh arrays of random bytes, all drawn from one shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
final class RandomBytes
{
    private static final SecureRandom random = new SecureRandom();

    /**
     * A negative length throws NegativeArraySizeException from the array allocation.
     */
    static byte[] generate(int length)
    {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
