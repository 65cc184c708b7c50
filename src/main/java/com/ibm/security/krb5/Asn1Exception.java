package com.ibm.security.krb5;

/**
 * An ASN.1 encoding or decoding error.
 */
public class Asn1Exception extends KrbException
{
    private static final long serialVersionUID = 1L;

    /** A required field of the structure is missing. */
    public static final int ASN1_MISSING_FIELD = 902;

    public Asn1Exception(int returnCode)
    {
        super(returnCode, "ASN.1 error " + returnCode);
    }
}
