/*
 * Finds a Kerberos credential among the private credentials of the Subject bound to the current
 * access control context. The constructor scans tickets unless usage is accept-only, and keys
 * unless usage is initiate-only. It takes the first one whose principal matches and throws NO_CRED
 * when a required one is missing. A null name is filled in by the first parsable principal seen,
 * so with both usages the key must belong to the ticket's client. The other methods only report on
 * the ticket and key held.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessController;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A Kerberos credential taken from the current Subject: a ticket of the
 * named client for initiating, a key of the named principal for accepting.
 * With no name, the first ticket or key found gives it.
 */
class Krb5CredElement implements GSSCredentialSpi
{
    private Krb5NameElement name;
    private KerberosTicket ticket;
    private KerberosKey key;

    Krb5CredElement(Krb5NameElement name, int usage)
        throws GSSException
    {
        this.name = name;
        // This is null when no Subject is bound; privateCredentials then yields nothing, so any
        // required ticket or key is reported missing.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (usage != GSSCredential.ACCEPT_ONLY) {
            for (KerberosTicket t : privateCredentials(subject, KerberosTicket.class)) {
                if (matches(t.getClient())) {
                    ticket = t;
                    break;
                }
            }
            if (ticket == null) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                    "krb5.cred.noticket", new Object[] {name});
            }
        }
        if (usage != GSSCredential.INITIATE_ONLY) {
            for (KerberosKey k : privateCredentials(subject, KerberosKey.class)) {
                if (matches(k.getPrincipal())) {
                    key = k;
                    break;
                }
            }
            if (key == null) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                    "krb5.cred.nokey", new Object[] {name});
            }
        }
    }

    private static <T> Iterable<T> privateCredentials(Subject subject, Class<T> c)
    {
        return subject == null ? java.util.Collections.<T>emptySet()
                               : subject.getPrivateCredentials(c);
    }

    /* True when the principal is the one named; with no name, it becomes the name */
    private boolean matches(KerberosPrincipal principal)
        throws GSSException
    {
        PrincipalName p;
        try {
            // A principal that PrincipalName rejects, such as one with an empty component, is
            // skipped rather than ending the scan.
            p = new PrincipalName(principal.getName(), principal.getNameType());
        } catch (KrbException e) {
            return false;
        }
        if (name == null) {
            name = new Krb5NameElement(p);
        }
        // PrincipalName.equals ignores the name type, so only the components and realm must match.
        return p.equals(name.getPrincipalName());
    }

    public GSSNameSpi getName()
    {
        return name;
    }

    public int getInitLifetime()
    {
        if (ticket == null) {
            return 0;
        }
        // Whole seconds until the ticket ends, truncated, so 1500 ms left gives 1. An expired
        // ticket gives 0, and a distant end time is capped at Integer.MAX_VALUE.
        long left = (ticket.getEndTime().getTime() - new Date().getTime()) / 1000;
        return (int) Math.max(0, Math.min(left, Integer.MAX_VALUE));
    }

    public int getAcceptLifetime()
    {
        // No end time is kept for a key, so an acceptor credential reports an indefinite lifetime.
        return key == null ? 0 : GSSCredential.INDEFINITE_LIFETIME;
    }

    public boolean isInitiatorCredential()
    {
        return ticket != null;
    }

    public boolean isAcceptorCredential()
    {
        return key != null;
    }

    public Oid getMechanism()
    {
        return Krb5MechFactory.getMechanismOid();
    }

    /**
     * This only drops the references. Afterwards both is...Credential methods return false and
     * both lifetimes are 0.
     */
    public void dispose()
    {
        ticket = null;
        key = null;
    }
}
