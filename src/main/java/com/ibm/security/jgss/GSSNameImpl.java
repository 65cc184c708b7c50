/*
 * Keeps a name as one mechanism's GSSNameSpi element plus the string or bytes and the name type it
 * came from, so getElement can have the manager build the element for any other mechanism on
 * demand. The string and byte constructors pick the mechanism given, or else the first that lists
 * the name type. An NT_EXPORT_NAME byte array is first parsed for its mechanism OID, and export()
 * writes the same layout. Wrapping an existing element, as canonicalize() does, gives a mechanism
 * name whose source is the element's string form.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A name, held as the element of the mechanism that the caller named or,
 * without one, of the first mechanism that supports the name type. A name
 * made for a named mechanism, imported, or canonicalized is a mechanism
 * name (MN).
 */
public class GSSNameImpl implements GSSName
{
    /** The host-based service name type of RFC 2743 4.1 */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    private final GSSManagerImpl manager;
    private final GSSNameSpi element;
    /**
     * True when a mechanism was named or parsed from an exported name, and for wrapped elements;
     * export() requires it.
     */
    private final boolean mn;

    /* what the name was made from, to make it again for another mechanism */
    private final Object source;
    /**
     * May be null; makeElement then checks support for NT_USER_NAME but still passes null on to
     * the manager.
     */
    private final Oid nameType;

    GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType)
        throws GSSException
    {
        this(manager, name, nameType, null);
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType)
        throws GSSException
    {
        this(manager, name, nameType, null);
    }

    GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType, Oid mech)
        throws GSSException
    {
        this.manager = manager;
        this.source = name;
        this.nameType = nameType;
        // A name made without a mechanism is not an MN, even though it holds one mechanism's
        // element.
        this.mn = mech != null;
        this.element = makeElement(mech);
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech)
        throws GSSException
    {
        this.manager = manager;
        this.nameType = nameType;
        if (GSSName.NT_EXPORT_NAME.equals(nameType)) {
            /* RFC 2743 3.2: 04 01, OID length (2 bytes), DER OID, mechanism's name */
            try {
                // Exported names start with bytes 04 01; a wrong header, like a too-short array,
                // raises a RuntimeException that is caught below.
                if (name[0] != 0x04 || name[1] != 0x01) {
                    throw new IllegalArgumentException();
                }
                // The length is two big-endian bytes: 00 0b gives 11, so the OID spans bytes 4 to
                // 14 and the mechanism's name starts at byte 15.
                int oidLength = ((name[2] & 0xff) << 8) | (name[3] & 0xff);
                mech = new Oid(new ByteArrayInputStream(name, 4, oidLength));
                // Only the bytes after the header become the source, while nameType stays
                // NT_EXPORT_NAME, so the parsed mechanism must list that name type.
                name = Arrays.copyOfRange(name, 4 + oidLength, name.length);
            } catch (GSSException e) {
                // GSSExceptions from the Oid constructor pass through unchanged; only runtime
                // failures become BAD_NAME.
                throw e;
            } catch (RuntimeException e) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                    "name.export.malformed", new Object[] {e});
            }
        }
        this.source = name;
        this.mn = mech != null;
        this.element = makeElement(mech);
    }

    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element)
    {
        this.manager = manager;
        this.element = element;
        // The element's string form and string name type become the source, so a later getElement
        // for another mechanism rebuilds from that text.
        this.source = element.toString();
        this.nameType = element.getStringNameType();
        this.mn = true;
    }

    /* The element of the mechanism given, or of the first that supports the type */
    private GSSNameSpi makeElement(Oid mech)
        throws GSSException
    {
        Oid type = nameType == null ? GSSName.NT_USER_NAME : nameType;
        if (mech == null) {
            // getMechsForName returns null, not an empty array, when no mechanism lists the type.
            Oid[] mechs = manager.getMechsForName(type);
            if (mechs == null) {
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0,
                    "name.type.unsupported", new Object[] {type});
            }
            // The first match follows the registry's order of preference.
            mech = mechs[0];
        } else if (!MechanismRegistry.contains(manager.getNamesForMech(mech), type)) {
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0,
                "name.type.unsupported", new Object[] {type});
        }
        // The source's class decides which manager factory builds the element: bytes for
        // byte-array and exported names, text otherwise.
        if (source instanceof byte[]) {
            return manager.createNameElementFromBytes((byte[]) source, nameType, mech);
        }
        return manager.createNameElement((String) source, nameType, mech);
    }

    /** This name's element for a mechanism */
    GSSNameSpi getElement(Oid mech)
        throws GSSException
    {
        // A null or matching mechanism returns the held element; any other mechanism gets a
        // freshly built element on every call, and nothing is cached.
        if (mech == null || mech.equals(element.getMechanism())) {
            return element;
        }
        return makeElement(mech);
    }

    /**
     * Compares the elements of this name's mechanism.
     */
    public boolean equals(GSSName other)
        throws GSSException
    {
        if (!(other instanceof GSSNameImpl)) {
            return false;
        }
        // The other name is first brought to this name's mechanism, so two elements of the same
        // mechanism are compared.
        return element.equals(((GSSNameImpl) other).getElement(element.getMechanism()));
    }

    @Override
    public boolean equals(Object other)
    {
        try {
            // Non-names are unequal, and a GSSException while converting the other name also gives
            // false.
            return other instanceof GSSName && equals((GSSName) other);
        } catch (GSSException e) {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(element).hashCode();
    }

    public GSSName canonicalize(Oid mech)
        throws GSSException
    {
        // Returns a new MN even when mech matches this name's own mechanism.
        return new GSSNameImpl(manager, getElement(mech));
    }

    public byte[] export()
        throws GSSException
    {
        if (!mn) {
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, "name.notmn");
        }
        byte[] oid = element.getMechanism().getDER();
        byte[] name = element.export();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x04);
        out.write(0x01);
        // write(int) keeps the low 8 bits, so these two writes give the high and low bytes of the
        // length: 11 becomes 00 0b.
        out.write(oid.length >>> 8);
        out.write(oid.length);
        out.write(oid, 0, oid.length);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    @Override
    public String toString()
    {
        return String.valueOf(element);
    }

    public Oid getStringNameType()
    {
        return element.getStringNameType();
    }

    public boolean isAnonymous()
    {
        return element.isAnonymousName();
    }

    public boolean isMN()
    {
        return mn;
    }

    static Oid oid(String s)
    {
        // The checked GSSException becomes an IllegalStateException, so the helper can initialize
        // static fields.
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }
}
