/*
 * Carries the pieces Krb5Token.toTokenData cuts from an inner token: the two decoded algorithm
 * numbers and copies of the SND_SEQ, checksum and trailing data bytes. It checks nothing itself.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a per-message token read by Krb5Token (RFC 1964 1.2).
 */
class TokenData
{
    final int keyAlgorithm;
    final int cipherAlgorithm;
    final byte[] sequence;
    final byte[] checksum;
    final byte[] data;

    TokenData(int keyAlgorithm, int cipherAlgorithm, byte[] sequence,
              byte[] checksum, byte[] data)
    {
        this.keyAlgorithm = keyAlgorithm;
        this.cipherAlgorithm = cipherAlgorithm;
        this.sequence = sequence;
        this.checksum = checksum;
        this.data = data;
    }
}
