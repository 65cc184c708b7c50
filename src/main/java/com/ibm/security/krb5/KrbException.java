package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * A Kerberos error, with the Kerberos error code as its return code.
 */
public class KrbException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode, String msg)
    {
        super(msg);
        this.returnCode = returnCode;
    }

    /**
     * A message from the bundle, formatted with the arguments.
     */
    public KrbException(String className, String msg, Object[] args)
    {
        this(0, className + PropertyResource.getGeneralInstance().getFormattedString(msg, args));
    }

    /**
     * A detail text taken as it is, or else a message from the bundle.
     */
    public KrbException(String className, String msg, boolean detail)
    {
        this(0, className + (detail ? msg : PropertyResource.getGeneralInstance().getString(msg)));
    }

    public int returnCode()
    {
        return returnCode;
    }
}
