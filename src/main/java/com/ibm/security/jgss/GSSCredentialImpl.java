/*
 * Holds one GSSCredentialSpi per mechanism, keyed by OID in the order the elements were added, and
 * rejects a second element for a mechanism already present. The constructors and add() obtain
 * elements from the manager's createMechCredential and default to the manager's first mechanism
 * when none is named. Per-mechanism queries go through getElement, which fails with NO_CRED for an
 * absent mechanism, while getUsage and getRemainingLifetime combine all elements. Contexts read
 * getMechs()[0] to choose their mechanism and getElement to fetch the matching element.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A credential: one element a mechanism. Without a mechanism, the
 * manager's first (preferred) mechanism is used.
 */
public class GSSCredentialImpl implements GSSCredential
{
    private final GSSManagerImpl manager;
    /**
     * Insertion order makes getMechs()[0] the first element added, which getName() and the context
     * constructors rely on.
     */
    private final Map<Oid, GSSCredentialSpi> elements =
        new LinkedHashMap<Oid, GSSCredentialSpi>();

    GSSCredentialImpl(GSSManagerImpl manager, int usage)
        throws GSSException
    {
        // A null name leaves each element's name to createMechCredential.
        this(manager, null, DEFAULT_LIFETIME, (Oid[]) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
                      Oid mech, int usage)
        throws GSSException
    {
        // A single mechanism becomes a one-element array; null stays null, so the default
        // mechanism applies.
        this(manager, name, lifetime, mech == null ? null : new Oid[] {mech}, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
                      Oid[] mechs, int usage)
        throws GSSException
    {
        this.manager = manager;
        if (mechs == null) {
            mechs = new Oid[] {manager.getMechs()[0]};
        }
        for (Oid mech : mechs) {
            // The name is turned into this mechanism's element, built anew if the name was made
            // for another mechanism.
            GSSNameSpi nameElement = name == null ? null : ((GSSNameImpl) name).getElement(mech);
            // Elements are added in array order; a mechanism listed twice throws DUPLICATE_ELEMENT
            // on its second appearance.
            add(manager.createMechCredential(nameElement, lifetime, usage, mechs.length, mech));
        }
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element)
        throws GSSException
    {
        this.manager = manager;
        add(element);
    }

    private void add(GSSCredentialSpi element)
        throws GSSException
    {
        // The key is the element's own getMechanism(), so two elements reporting the same OID
        // collide even if they were requested under different OIDs.
        if (elements.containsKey(element.getMechanism())) {
            I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT, 0,
                "cred.duplicate", new Object[] {element.getMechanism()});
        }
        elements.put(element.getMechanism(), element);
    }

    /** This credential's element for a mechanism */
    GSSCredentialSpi getElement(Oid mech)
        throws GSSException
    {
        GSSCredentialSpi element = elements.get(mech);
        // An absent mechanism raises NO_CRED, so callers never receive a null element.
        if (element == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                "cred.nomech", new Object[] {mech});
        }
        return element;
    }

    public void dispose()
        throws GSSException
    {
        for (GSSCredentialSpi element : elements.values()) {
            element.dispose();
        }
        // Every element is disposed before the map is emptied; afterwards getMechs() returns an
        // empty array.
        elements.clear();
    }

    public GSSName getName()
        throws GSSException
    {
        return getName(getMechs()[0]);
    }

    public GSSName getName(Oid mech)
        throws GSSException
    {
        GSSNameSpi name = getElement(mech).getName();
        // A null mechanism name yields null; otherwise the manager wraps it as a name.
        return name == null ? null : manager.createName(name);
    }

    public int getRemainingLifetime()
        throws GSSException
    {
        // Starts at INDEFINITE_LIFETIME and keeps the smallest lifetime over every role of every
        // element; an element initiating for 3600 s and accepting for 600 s gives 600, and an
        // empty credential gives INDEFINITE_LIFETIME.
        int least = INDEFINITE_LIFETIME;
        for (GSSCredentialSpi element : elements.values()) {
            if (element.isInitiatorCredential()) {
                least = Math.min(least, element.getInitLifetime());
            }
            if (element.isAcceptorCredential()) {
                least = Math.min(least, element.getAcceptLifetime());
            }
        }
        return least;
    }

    public int getRemainingInitLifetime(Oid mech)
        throws GSSException
    {
        return getElement(mech).getInitLifetime();
    }

    public int getRemainingAcceptLifetime(Oid mech)
        throws GSSException
    {
        return getElement(mech).getAcceptLifetime();
    }

    public int getUsage()
        throws GSSException
    {
        boolean init = false;
        boolean accept = false;
        for (GSSCredentialSpi element : elements.values()) {
            // Roles are OR-ed across elements, so one initiator element plus one acceptor element
            // count as INITIATE_AND_ACCEPT.
            init |= element.isInitiatorCredential();
            accept |= element.isAcceptorCredential();
        }
        return usage(init, accept);
    }

    public int getUsage(Oid mech)
        throws GSSException
    {
        GSSCredentialSpi element = getElement(mech);
        return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
    }

    private static int usage(boolean init, boolean accept)
    {
        // When neither role is set, as for an empty credential, the result is ACCEPT_ONLY.
        return init && accept ? INITIATE_AND_ACCEPT : init ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    public Oid[] getMechs()
    {
        return elements.keySet().toArray(new Oid[elements.size()]);
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime,
                    Oid mech, int usage)
        throws GSSException
    {
        GSSNameSpi nameElement = name == null ? null : ((GSSNameImpl) name).getElement(mech);
        // Only one lifetime reaches the mechanism: acceptLifetime for ACCEPT_ONLY, and
        // initLifetime for INITIATE_ONLY and INITIATE_AND_ACCEPT.
        int lifetime = usage == ACCEPT_ONLY ? acceptLifetime : initLifetime;
        // elements.size() + 1 is the element count once this one is in.
        add(manager.createMechCredential(nameElement, lifetime, usage, elements.size() + 1, mech));
    }

    /**
     * Equal credentials hold elements of the same mechanisms for equal names.
     */
    @Override
    public boolean equals(Object another)
    {
        if (!(another instanceof GSSCredentialImpl)) {
            return false;
        }
        Map<Oid, GSSCredentialSpi> others = ((GSSCredentialImpl) another).elements;
        // Both must hold exactly the same mechanisms before any names are compared.
        if (!elements.keySet().equals(others.keySet())) {
            return false;
        }
        try {
            for (Oid mech : elements.keySet()) {
                GSSNameSpi name = elements.get(mech).getName();
                GSSNameSpi otherName = others.get(mech).getName();
                // Two null names match; a null name and a non-null name do not.
                if (name == null ? otherName != null : !name.equals(otherName)) {
                    return false;
                }
            }
        } catch (GSSException e) {
            // A name that cannot be read makes the credentials unequal instead of throwing.
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the mechanism set, which equal credentials share, so hashCode stays
        // consistent with equals.
        return elements.keySet().hashCode();
    }
}
