package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one mechanism holds it.
 */
public interface GSSNameSpi
{
    Provider getProvider();

    boolean equals(GSSNameSpi other) throws GSSException;

    /** The mechanism's part of the exported name. */
    byte[] export() throws GSSException;

    Oid getMechanism();

    /** The type of the printable name; may be null. */
    Oid getStringNameType();

    boolean isAnonymousName();
}
