package com.ibm.security.krb5;

/**
 * A Kerberos key: its encryption type and its bytes.
 */
public class EncryptionKey
{
    private final int keyType;
    private final byte[] keyValue;

    public EncryptionKey(int keyType, byte[] keyValue)
    {
        this.keyType = keyType;
        this.keyValue = keyValue;
    }
}
