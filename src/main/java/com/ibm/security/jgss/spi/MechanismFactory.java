package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the elements of one mechanism. A provider names its factory class
 * with the property GSS_PROVIDER_PROPERTY_PREFIX + mechanism OID; the class
 * needs a public constructor without arguments.
 */
public interface MechanismFactory
{
    Oid[] getNameTypes() throws GSSException;

    GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int lifetime,
                                          int usage, int impMechs)
        throws GSSException;

    /** An initiator's context. */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred,
                                      int lifetime)
        throws GSSException;

    /** An imported context. */
    GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;

    /** An acceptor's context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException;

    /** An acceptor's context that can reach the GSS context it serves. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext context)
        throws GSSException;
}
