/*
 * An abstract contract for one Kerberos encryption type. It reports its type numbers and the sizes
 * of its confounder, padding, block, checksum and key. It computes checksums for a given key usage
 * number, and encrypts or decrypts with a key, optionally adding an IV, a usage number or both.
 * The encrypt overloads return a byte array, while the decrypt overloads return nothing.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * What every Kerberos encryption type offers.
 */
public abstract class CryptoBase
{
    public abstract int eType();

    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage)
        throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbCryptoException;

    /**
     * The decrypt overloads are the only members that also declare KrbApErrException, an
     * application error with a Kerberos return code, beside KrbCryptoException.
     */
    public abstract void decrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key)
        throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage)
        throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
        throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
        throws KrbApErrException, KrbCryptoException;
}
