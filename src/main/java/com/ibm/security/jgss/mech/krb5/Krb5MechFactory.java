/*
 * Plugs Kerberos 5 into the GSS manager: the static provider advertises this class under the
 * mechanism OID, and the manager then calls the factory methods. Names are built by
 * Krb5NameElement and credentials by Krb5CredElement. Every getMechanismContext overload ends in a
 * GSSException with major code UNAVAILABLE.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos 5 mechanism (OID 1.2.840.113554.1.2.2).
 * <p>Its names and credentials work. Its contexts are unavailable: the
 * Kerberos encryption types cannot run while their cipher names are
 * hidden, so no Kerberos message could be protected.
 */
public class Krb5MechFactory implements MechanismFactory
{
    /**
     * Parsed once. Its DER form is also what Krb5Token.readInput expects right after the token
     * tag.
     */
    private static final Oid mechOid = oid("1.2.840.113554.1.2.2");

    private static final Provider provider = new Provider("Kerberos5", 1.0,
        "Kerberos 5 mechanism for the GSS manager") {
            private static final long serialVersionUID = 1L;
        };

    static {
        // The property key is the manager's prefix followed by the OID's dotted text. The value
        // names the class the manager instantiates for it.
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mechOid,
                     Krb5MechFactory.class.getName());
    }

    public static Provider getProvider()
    {
        return provider;
    }

    public static Oid getMechanismOid()
    {
        return mechOid;
    }

    public Oid[] getNameTypes()
    {
        // Returns a copy, so a caller that changes the array cannot alter the one
        // getSupportedNameTypes gave.
        return Krb5NameElement.getSupportedNameTypes().clone();
    }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType)
        throws GSSException
    {
        return new Krb5NameElement(nameStr, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType)
        throws GSSException
    {
        return new Krb5NameElement(name, nameType);
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int lifetime,
                                                 int usage, int impMechs)
        throws GSSException
    {
        // The lifetime and impMechs arguments are unused. A name from another mechanism fails the
        // cast with ClassCastException, while null lets the credential take the first principal
        // found.
        return new Krb5CredElement((Krb5NameElement) name, usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred,
                                             int lifetime)
        throws GSSException
    {
        return unavailable();
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext)
        throws GSSException
    {
        return unavailable();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred)
        throws GSSException
    {
        return unavailable();
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext context)
        throws GSSException
    {
        return unavailable();
    }

    private static GSSContextSpi unavailable()
        throws GSSException
    {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "krb5.context.unavailable");
        // Never reached, since throwGSSException always throws; it only gives the method a return
        // path.
        return null;
    }

    private static Oid oid(String s)
    {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            // Oid throws only for a malformed literal. Wrapping that exception unchecked lets the
            // static field initializer call this helper.
            throw new IllegalStateException(e);
        }
    }
}
