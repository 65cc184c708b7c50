/*
 * A Kerberos application error that carries its return code, with a message either built from the
 * number alone or looked up from a localized resource key.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error, such as 31 (KRB_AP_ERR_BAD_INTEGRITY).
 */
public class KrbApErrException extends KrbException
{
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode)
    {
        super(returnCode, "Kerberos error " + returnCode);
    }

    public KrbApErrException(int returnCode, String key, Object[] args)
    {
        // The message is the general PropertyResource's text for key, with args filled into its
        // placeholders.
        super(returnCode, PropertyResource.getGeneralInstance().getFormattedString(key, args));
    }
}
