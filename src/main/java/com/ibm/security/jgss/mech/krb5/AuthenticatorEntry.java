/*
 * Gives a replay cache a value key: two authenticators seen under the same cache name with the
 * same client, ctime and cusec compare equal and hash alike. That equality is how a hash-based set
 * or map spots a repeat.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

/**
 * The replay key of an authenticator in a ReplayCache: the cache's name,
 * the client, ctime and cusec.
 */
class AuthenticatorEntry
{
    private final String cacheName;
    private final String client;
    private final long ctime;
    private final int cusec;

    AuthenticatorEntry(ReplayCache cache, Authenticator au)
    {
        cacheName = cache.getName();
        client = String.valueOf(au.cname);
        ctime = au.getTime().getTime();
        cusec = au.cusec;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AuthenticatorEntry)) {
            return false;
        }
        AuthenticatorEntry other = (AuthenticatorEntry) o;
        return cacheName.equals(other.cacheName) && client.equals(other.client)
            && ctime == other.ctime && cusec == other.cusec;
    }

    @Override
    public int hashCode()
    {
        // Uses the usual multiplier-31 mix. The high and low 32 bits of ctime are XORed so that
        // both halves of the long affect the hash.
        return ((cacheName.hashCode() * 31 + client.hashCode()) * 31
                + (int) (ctime ^ (ctime >>> 32))) * 31 + cusec;
    }

    @Override
    public String toString()
    {
        return client + " " + ctime + "." + cusec;
    }
}
