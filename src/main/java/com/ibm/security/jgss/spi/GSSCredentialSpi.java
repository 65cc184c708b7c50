package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential as one mechanism holds it.
 */
public interface GSSCredentialSpi
{
    /** The name the credential asserts; may be null. */
    GSSNameSpi getName() throws GSSException;

    /** Seconds left for initiating contexts. */
    int getInitLifetime() throws GSSException;

    /** Seconds left for accepting contexts. */
    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;

    Oid getMechanism();

    void dispose() throws GSSException;
}
