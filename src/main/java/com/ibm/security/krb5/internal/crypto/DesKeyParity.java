package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the low bit of each of the eight bytes of a DES key so that every
 * byte has an odd number of bits set.
 */
final class DesKeyParity
{
    static void setParity(byte[] key, int offset)
    {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
