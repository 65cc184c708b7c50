/*
 * Keeps an ordered list of mechanism OIDs paired with MechanismFactory instances loaded from
 * provider properties, starting with the provider from Krb5MechFactory. Order is preference:
 * providers added at the front come before existing entries, getMechs reports each OID once in
 * first-seen order, and getMechanismFactory returns the factory of the first entry for an OID.
 * getNamesForMech asks that factory for its name types, and getMechsForName filters the mechanisms
 * by them. Every instance method is synchronized, so the list is read and changed under the
 * registry's lock.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms a GSSManagerImpl knows, in order of preference. A provider
 * lists each of its mechanisms as a property: the key is
 * GSS_PROVIDER_PROPERTY_PREFIX followed by the mechanism OID, the value the
 * name of its MechanismFactory class.
 */
class MechanismRegistry
{
    private static class Entry
    {
        final Oid mech;
        final MechanismFactory factory;

        Entry(Oid mech, MechanismFactory factory)
        {
            this.mech = mech;
            this.factory = factory;
        }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    MechanismRegistry()
        throws GSSException
    {
        // Loads every mechanism this provider lists; a provider listing none makes the constructor
        // throw BAD_MECH.
        addProviderAtEnd(Krb5MechFactory.getProvider(), null);
    }

    synchronized Oid[] getMechs()
    {
        Set<Oid> mechs = new LinkedHashSet<Oid>();
        for (Entry e : entries) {
            // An OID offered by two providers appears once, at the position of its first entry.
            mechs.add(e.mech);
        }
        return mechs.toArray(new Oid[mechs.size()]);
    }

    synchronized Oid[] getMechsForName(Oid nameType)
    {
        List<Oid> mechs = new ArrayList<Oid>();
        for (Oid mech : getMechs()) {
            try {
                // A mechanism whose name types cannot be read is left out instead of failing the
                // whole query.
                if (contains(getNamesForMech(mech), nameType)) {
                    mechs.add(mech);
                }
            } catch (GSSException e) {
                // a mechanism that cannot list its name types serves none
            }
        }
        // null, not an empty array, signals that nothing matched; GSSNameImpl checks for it.
        return mechs.isEmpty() ? null : mechs.toArray(new Oid[mechs.size()]);
    }

    synchronized Oid[] getNamesForMech(Oid mech)
        throws GSSException
    {
        MechanismFactory factory = getMechanismFactory(mech);
        if (factory == null) {
            // A mechanism with no entry is BAD_MECH.
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                "registry.nofactory", new Object[] {mech});
        }
        return factory.getNameTypes();
    }

    synchronized MechanismFactory getMechanismFactory(Oid mech)
    {
        for (Entry e : entries) {
            // The first matching entry wins, so a provider added at the front overrides an
            // existing factory for the same OID.
            if (e.mech.equals(mech)) {
                return e.factory;
            }
        }
        return null;
    }

    synchronized void addProviderAtFront(Provider p, Oid mech)
        throws GSSException
    {
        // The new entries go ahead of all existing ones and keep their own order.
        entries.addAll(0, entriesOf(p, mech));
    }

    synchronized void addProviderAtEnd(Provider p, Oid mech)
        throws GSSException
    {
        entries.addAll(entriesOf(p, mech));
    }

    /* The provider's mechanisms, or only the one given */
    private static List<Entry> entriesOf(Provider p, Oid mech)
        throws GSSException
    {
        List<Entry> found = new ArrayList<Entry>();
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                continue;
            }
            Oid oid;
            try {
                // Keys whose remainder does not parse as an OID are skipped.
                oid = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
            } catch (GSSException e) {
                continue; // not a mechanism entry
            }
            // With a mechanism given, only that OID's entry is loaded.
            if (mech != null && !mech.equals(oid)) {
                continue;
            }
            try {
                // The factory class is loaded and initialized through the provider's class loader
                // and built with its no-argument constructor; any failure becomes BAD_MECH naming
                // the class.
                Class<?> c = Class.forName(p.getProperty(key), true, p.getClass().getClassLoader());
                found.add(new Entry(oid, (MechanismFactory) c.newInstance()));
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    "registry.factory", new Object[] {p.getProperty(key), e});
            }
        }
        // An empty result is BAD_MECH, whether the provider lists no mechanism or not the one
        // asked for.
        if (found.isEmpty()) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                "registry.nomech", new Object[] {p.getName(), mech});
        }
        return found;
    }

    static boolean contains(Oid[] oids, Oid oid)
    {
        for (Oid o : oids) {
            // Compares with oid.equals, so oid must not be null.
            if (oid.equals(o)) {
                return true;
            }
        }
        return false;
    }
}
