package com.ibm.security.krb5.internal.crypto;

import java.io.UnsupportedEncodingException;

/**
 * The n-fold operation of RFC 3961 5.1: stretches or shrinks its input to
 * n bytes. An empty input folds to n zero bytes.
 */
final class KeyNormalizer
{
    private final byte[] input;

    KeyNormalizer(String s)
    {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        input = bytes;
    }

    KeyNormalizer(byte[] bytes)
    {
        input = bytes;
    }

    byte[] fold(int n)
    {
        byte[] out = new byte[n];
        int inLen = input.length;
        if (inLen == 0) {
            return out;
        }
        int inBits = inLen * 8;
        int lcm = n * inLen / gcd(n, inLen);
        int carry = 0;
        // Sum lcm/inLen copies of the input, each rotated right by 13 bits
        // more than the one before, with one's-complement addition.
        for (int i = lcm - 1; i >= 0; i--) {
            int msbit = (inBits - 1 + (inBits + 13) * (i / inLen)
                         + (inLen - i % inLen) * 8) % inBits;
            int hi = input[(inLen - 1 - (msbit >>> 3)) % inLen] & 0xff;
            int lo = input[(inLen - (msbit >>> 3)) % inLen] & 0xff;
            carry += (((hi << 8) | lo) >>> ((msbit & 7) + 1)) & 0xff;
            carry += out[i % n] & 0xff;
            out[i % n] = (byte) carry;
            carry >>>= 8;
        }
        for (int i = n - 1; carry != 0 && i >= 0; i--) {
            carry += out[i] & 0xff;
            out[i] = (byte) carry;
            carry >>>= 8;
        }
        return out;
    }

    private static int gcd(int a, int b)
    {
        return b == 0 ? a : gcd(b, a % b);
    }
}
