/*
 * Kerberos implementation of GSSNameSpi that wraps a PrincipalName and turns GSS names into it. A
 * name can come from a string plus a name-type Oid, from bytes, or from an existing principal.
 * String input goes through initFromString and canonicalizeName. Host-based names are split,
 * lower-cased, optionally resolved through DNS, and given a realm from Config, the domain or the
 * default realm. User names without '@' get a configured default appended. Bytes of type
 * NT_EXPORT_NAME use the 4-byte length format that export writes. stringNameType is set only on
 * the string path and alone decides isAnonymousName.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5NameElement implements GSSNameSpi
{
    /**
     * The null case is handled separately by equals, export, toString and getRealm.
     */
    private PrincipalName principal = null;
    private byte TOK_ID[] = {0x04, 0x01};
    private Debug debug = new Debug();
    /**
     * Recorded by initFromString only; names built from an exported name or from a PrincipalName
     * keep null here, so they never count as anonymous.
     */
    private Oid stringNameType = null;

    /**
     * Assigned in the static block below; it stays null if building the Oid fails, because that
     * failure is only logged.
     */
    private static Oid krb5NameOid;

    /**
     *
     * Scrambled String constants to hide human readable strings in jar
     *
     */
    static private final String strings[]={
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars("")),
        unscrambleChars(scrambleChars(""))
    };

    /**
     * Static initializers run in textual order, so krb5NameOid is assigned here before
     * supportedNameTypes below copies its value.
     */
    static
    {
        try {
            krb5NameOid = new Oid(strings[32]);
        } catch (Exception e) {
            Debug debug = new Debug();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, unscrambleChars(scrambleChars("")) + e);
        }
    }
    /**
     * initFromString checks a caller's type against this list with Oid.containedIn; the last entry
     * is whatever krb5NameOid held when this initializer ran.
     */
    private static final Oid[] supportedNameTypes = {
        GSSName.NT_HOSTBASED_SERVICE,
            GSSName.NT_USER_NAME,
            GSSName.NT_MACHINE_UID_NAME,
            GSSName.NT_STRING_UID_NAME,
            GSSName.NT_EXPORT_NAME,
            GSSName.NT_ANONYMOUS,
            GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
            krb5NameOid
    };
    public Provider getProvider()
    {
        return Krb5MechFactory.getProvider();
    }

    /**
     * Returns false if the other element is not a Krb5NameElement, if either side is anonymous, or
     * if either principal is null. Because of this, an anonymous name is not equal even to itself;
     * otherwise the PrincipalName comparison decides.
     */
    public boolean equals(GSSNameSpi other)
        throws GSSException
    {

        if ((other == null) || !(other instanceof Krb5NameElement)) {
            return (false);
        }
	if (isAnonymousName() || other.isAnonymousName()) {
	    return (false);
	}
        Krb5NameElement tmp = (Krb5NameElement) other;
        if ((principal == null) || (tmp.principal == null)) {
            return (false);
        }
        return (principal.equals(tmp.principal));
    }



    /**
     * A null principal exports as an empty array. Otherwise the principal string is encoded and
     * prefixed with its byte length, the same layout decodeExportName reads back.
     */
    public byte[] export()
        throws GSSException
    {
        if (principal == null) {
            return (new byte[0]);
        }
        byte[] name = null;
        try {
            String tmp = principal.toString();

            try {
                // The same EncodingUtil choice is made in decodeExportName and in the byte
                // constructor, so export and import agree on the charset.
                if (EncodingUtil.useAlternateEncoding()) {
                    name = tmp.getBytes(strings[3]);
                } else {
                    name = tmp.getBytes(strings[2]);
                }
            } catch (Exception e) {
                /* Fall back to the platform default charset */
                name = tmp.getBytes();
            }

            /* 4-byte big-endian length followed by the name bytes */
            int byteLength = name.length;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            // Writes the length most significant byte first; a length of 300 (0x12C) becomes 00 00
            // 01 2C.
            bo.write((byteLength >>> 24) & 0xff);
            bo.write((byteLength >>> 16) & 0xff);
            bo.write((byteLength >>> 8) & 0xff);
            bo.write((byteLength >>> 0) & 0xff);
            bo.write(name, 0, name.length);
            name = bo.toByteArray();
        } catch (Exception e) {
            // Any failure while building the exported form is reported as BAD_NAME, with the
            // exception text as the message argument.
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[23],
                                            new String[] {e.toString()});
        }
        return name;
    }



    public Oid getMechanism() {
        return (Krb5MechFactory.getMechanismOid());
    }



    @Override
    public String toString()
    {
        if (principal != null) {
            return (principal.toString());
        } else {
            return null;
        }
    }

    /**
     * True only when the element was built from a string whose type was NT_ANONYMOUS.
     */
    public boolean isAnonymousName() {
	if (stringNameType != null
	    && stringNameType.equals(GSSName.NT_ANONYMOUS)) {
	    return true;
	} else {
	    return false;
	}
    }



    static Oid[] getSupportedNameTypes() {
        // Returns the class's own static array, the same one initFromString checks against.
        return supportedNameTypes;
    }

    /**
     * Gets PrincipalName from exported name.
     */
    private PrincipalName decodeExportName(byte[] expName)
        throws GSSException
    {
        Object[] msgArgs = null;

        int pos = 0;
        // At least the four length bytes are needed; a shorter array is reported as BAD_NAME with
        // its length.
        if (expName.length < pos + 4) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[21],
                                            new Integer[] {(new Integer(expName.length))});
        }

        // Each byte is masked with 0xff to undo sign extension, then the four are combined
        // big-endian; a first byte of 0x80 or more gives a negative length.
        int byteLength = (((expName[pos] & 0xff) << 24)
                          + ((expName[pos + 1] & 0xff) << 16)
                          + ((expName[pos + 2] & 0xff) << 8)
                          + ((expName[pos + 3] & 0xff) << 0));

        pos += 4;

        // Negative lengths, or lengths that run past the array, are rejected; bytes after the
        // declared length are ignored. For a 10-byte array, a length of 6 fits exactly, while 7 is
        // rejected.
        if (byteLength < 0 || expName.length - pos < byteLength) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[21],
                                            new Integer[] {(new Integer(expName.length))});
        }

        byte[] name = new byte[byteLength];
        System.arraycopy(expName, pos, name, 0, byteLength);

        String tmp = null;
        // Mirrors the charset choice in export; any decoding exception falls back to the platform
        // default charset.
        try {
            if (EncodingUtil.useAlternateEncoding())
                tmp = new String(name, strings[3]);
            else
                tmp = new String(name, strings[2]);
        } catch (Exception e) {
            /* Fall back to the platform default charset */
            tmp = new String(name);
        }


        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[22] + tmp);

        // A parse failure from PrincipalName keeps its KrbException return code as the minor
        // status; other exceptions get minor code 0 and a different message.
        try {
            return new PrincipalName(tmp);
        } catch (KrbException e) {
            msgArgs = new String[] {e.toString()};
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            e.returnCode(),
                                            strings[13], msgArgs);
        } catch (Exception e) {
            msgArgs = new String[] {e.toString()};
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[16], msgArgs);
        }
        return null;
    }



    private void initFromString(String principalName, Oid type)
        throws GSSException
    {
        // A null string is rejected before the type is looked at.
        if (principalName == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[0]);
        }
        // A missing type means NT_USER_NAME; a non-null type must be on the supported list, or
        // BAD_NAMETYPE is raised.
        if (type == null) {
            type = GSSName.NT_USER_NAME;
        } else if (!type.containedIn(getSupportedNameTypes())) {
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                                            0,
                                            strings[1],
                                            new String[] {type.toString()});
        }
        // The type is recorded before canonicalizing, because isAnonymousName depends on it.
        stringNameType = type;
        canonicalizeName(principalName, type);
    }

    /**
     * Creates a Krb5NameElement given a name represented
     * as a String of the given name type.
     */
    Krb5NameElement(String name, Oid type)
        throws GSSException
    {
        initFromString(name, type);
    }


    /**
     * Creates a Krb5NameElement given a name represented
     * as a byte array; decoded as an exported name when the
     * type is NT_EXPORT_NAME.
     */

    Krb5NameElement(byte[] name, Oid type)
        throws GSSException
    {
        // An exported name goes straight to decodeExportName and returns early, skipping
        // initFromString, so stringNameType stays null. Any other type decodes the bytes to a
        // string with the shared charset choice and continues as a string name.
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[0]);
        }
        if (type != null && type.equals(GSSName.NT_EXPORT_NAME)) {
            this.principal = decodeExportName(name);
            return;
        }

        String tmp = null;
        try {
            if (EncodingUtil.useAlternateEncoding())
                tmp = new String(name, strings[3]);
            else
                tmp = new String(name, strings[2]);
        } catch (UnsupportedEncodingException e) {
            /* Fall back to the platform default charset */
            tmp = new String(name);
        }
        // Only UnsupportedEncodingException is caught above, unlike decodeExportName, which falls
        // back on any exception.
        initFromString(tmp, type);
    }



    /**
     * Creates a Krb5NameElement for an existing principal.
     */
    Krb5NameElement(PrincipalName name)
        throws GSSException
    {
        // The given principal is stored as it is, without canonicalizing, and stringNameType is
        // left null.
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[0]);
        }
        this.principal = name;
    }



    /**
     * Canonicalizes name.
     */
    private void canonicalizeName(String principalName, Oid type)
        throws GSSException
    {

	if (type.equals(GSSName.NT_HOSTBASED_SERVICE)
            || type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            String tmpStr = canonicalizeHost(principalName);

            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19] + tmpStr);

            int i = tmpStr.indexOf('@');
            if (i == -1) {
                String c = strings[7];
                I18NException.throwGSSException(GSSException.BAD_NAME,
                                                0,
                                                strings[20],
                                                new String[] {c, tmpStr});
            }
            // The replacement keeps the string length, so i still indexes the former '@', now '/',
            // and the host starts at i + 1.
            String tmp2 = tmpStr.replace('@', '/');

            /* determine the host part */
            String host = tmp2.substring(i + 1);
            // A ':' suffix is cut off only when the colon is not the first character of the host.
            i = host.lastIndexOf(':');
            if (i > 0) {
                host = host.substring(0, i);
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[14] + host);
            Config cfg = null;
            try {
                cfg = Config.getInstance();
            } catch (KrbException e) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[8],
                                                new String[] {e.toString()});
            }
            principalName = cfg.getDefault(host,strings[5]);
            if (principalName == null) {
                /* Use domain name as realm */
                String domain = null;
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[17]);
                int idx = host.indexOf('.');
                if (idx != -1)
                    domain = host.substring(idx);
                if (domain != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[12] + domain);
                    principalName = cfg.getDefault(domain,strings[5]);
                    if (principalName == null) {
                        /* skip period and capitalize */
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[6]);
                        principalName = domain.substring(1).toUpperCase();
                    }
                } else {
                    // A host without any '.' skips the domain steps and takes the configured
                    // default instead.
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[9]);
                    principalName = cfg.getDefault(strings[4],strings[15]);
                }
            }
            if (principalName == null) {
                // The last fallback is the default realm from Config; if that is also null, the
                // name is rejected with tmp2 in the message.
                principalName = getDefaultRealm();
            }
            if(principalName == null) {
                I18NException.throwGSSException(GSSException.BAD_NAME,
                                                0,
                                                strings[11],
                                                new String[] {tmp2});
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[10] + principalName);
            /* combine host and realm */
            principalName = tmp2 + "" + principalName;
        } else if (type.equals(GSSName.NT_USER_NAME)) {
            // User-name path: only a name without '@' gets the configured default appended; a name
            // that already has '@' is passed on unchanged.
            Config cfg = null;
            try {
                cfg = Config.getInstance();
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                strings[8],
                                                new String[] {e.toString()});
            }
            /* append a configured default when the name has no '@' */
            if (principalName.indexOf('@') == -1) {
                principalName = principalName + "" + cfg.getDefault(strings[4],strings[15]);
            }
        }


        // For the other supported types, such as the uid, anonymous or export-name Oids, the
        // string is not rewritten and nameTypeCode gives KRB_NT_UNKNOWN.
        int pnameType = nameTypeCode(type);
        try {
            // Errors are reported the same way as in decodeExportName; the principal is assigned
            // only when parsing succeeds.
            this.principal = new PrincipalName(principalName, pnameType);
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            e.returnCode(),
                                            strings[13],
                                            new String[] {e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                            0,
                                            strings[16],
                                            new String[] {e.toString()});
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18] + this.principal.toString());
    }


    /**
     * @return the name type Oid of this element.  May be null.
     */
    public Oid getStringNameType() {
        return stringNameType;
    }

    /**
     * Convert PrincipalName nametype to Oid.
     */
    private static Oid oidForNameType(int nameType)
        throws GSSException
    {
        // Maps KRB_NT_UNKNOWN and KRB_NT_PRINCIPAL to NT_USER_NAME and KRB_NT_SRV_HST to
        // NT_HOSTBASED_SERVICE; any other code raises BAD_NAMETYPE with the code as its argument.
        Oid oid = null;
        switch (nameType) {
        case PrincipalName.KRB_NT_UNKNOWN:
        case PrincipalName.KRB_NT_PRINCIPAL:
            oid = GSSName.NT_USER_NAME;
            break;

        case PrincipalName.KRB_NT_SRV_HST:
            oid = GSSName.NT_HOSTBASED_SERVICE;
            break;

        default:
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                                            0,
                                            strings[31],
                                            new Integer[] {
                                                new Integer(nameType)});
        }

        return oid;
    }

    /**
     * Convert Oid nametype to PrincipalName nametype.
     */
    private static int nameTypeCode(Oid oid)
        throws GSSException
    {
        // User-name and krb5NameOid types map to KRB_NT_PRINCIPAL, and both host-based Oids map to
        // KRB_NT_SRV_HST. Every other type gives KRB_NT_UNKNOWN, never an exception.
        if (oid.equals(GSSName.NT_USER_NAME) ||
            oid.equals(krb5NameOid)) {
            return PrincipalName.KRB_NT_PRINCIPAL;
        } else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) ||
		   oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            return PrincipalName.KRB_NT_SRV_HST;
        } else {
            return PrincipalName.KRB_NT_UNKNOWN;
        }
    }

    /*
     * Splits a service@host name, validates it and returns it
     * with a lower-case (optionally DNS-canonicalized) host name.
     */
    private String canonicalizeHost(String sname)
        throws GSSException
    {
        try {
            String hostname;
            String service;

            String atString = (new Character('@')).toString();
            // Without '@', the whole string is the service and the local host name is used as the
            // host.
            int i = sname.indexOf('@');
            if (i == -1) {
                /* use local hostname */
                hostname = InetAddress.getLocalHost().getHostName();
                service = sname;
            } else {
                // This check must come before the backslash test, because it rules out '@' at
                // index 0, where charAt(i - 1) would throw.
                if (sname.startsWith(atString) || sname.endsWith(atString)) {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[24],
                                                    new String[] {sname, atString});
                }
                // An '@' escaped by a preceding backslash, or a second '@', is rejected, so
                // exactly one unescaped separator remains.
                if (sname.charAt(i-1) == '\\') {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[27],
                                                    new String[] {sname, atString});
                }
                if (sname.indexOf('@', i+1) != -1) {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[29],
                                                    new String[] {sname, atString});
                }
                hostname = sname.substring(i+1);
                service = sname.substring(0, i);
            }

            /*
             * canonicalize the hostname through DNS only if DNS realm lookup is enabled
             */

            Config cf = Config.getInstance();
            // DNS is used only when Config enables DNS realm lookup. The name is resolved to an
            // address and the address resolved back, and the reverse name replaces the host. Any
            // lookup error keeps the name as given.
            if (cf.useDNS_Realm()) {

                InetAddress inetAddr;
                String canonName;

                try {
                    /* Get Both Forward and Reverse DNS entries */
                    inetAddr = InetAddress.getByName(hostname);
                    inetAddr = InetAddress.getByName(inetAddr.getHostAddress());
                    canonName = inetAddr.getHostName();

                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[26] + canonName);
                } catch (Exception e) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[28]);
                    canonName = null;
                }
                if (canonName != null) {
                    hostname = canonName;
                }
            }
            hostname = hostname.toLowerCase();

            return service + atString + hostname;
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            strings[25],
                                            new String[] {e.toString()});
            return null;
        }
    }



    /**
     * Returns the realm name for this name element.  If the principal name
     * is constructed with no realm, the default realm is returned.
     */
    String getRealm()
    {
        // Prefers the principal's own realm and falls back to the default realm; the result is
        // null when neither exists.
        String result = null;
        if (principal != null) {
            result = principal.getRealmString();
        }
        if (result == null) {
            result = getDefaultRealm();
        }
        return result;
    }



    /**
     * Returns the principal name for this name element.
     */
    PrincipalName getPrincipalName()
    {
        return principal;
    }


    static String normalizeServiceName(String serviceName)
        throws GSSException
    {
        // Runs the service name through the full host-based canonicalization and returns the
        // principal's string form.
        return toPrincipalName(serviceName).toString();
    }



    static PrincipalName toPrincipalName(String serviceName)
        throws GSSException
    {
        // A null service name is replaced by strings[30] before canonicalizing.
        if (serviceName == null) {
            serviceName = strings[30];
        }
        return new Krb5NameElement(serviceName,GSSName.NT_HOSTBASED_SERVICE).
            getPrincipalName();
    }



    static String getDefaultRealm()
    {
        // Any KrbException from getting or reading the configuration gives null, never an
        // exception.
        String result = null;
        Config cf = null;
        try {
            cf = Config.getInstance();
        } catch (KrbException e) {
            return result;
        }
        try {
            result = cf.getDefaultRealm();
        } catch (KrbException e) {
            result = null;
        }
        return result;
    }

    /* Single-character strings carry an extra mask on their only char */
    private static char[] scrambleChars(String s) {
        // toCharArray returns a new array, so unscrambleChars can change it in place without
        // touching the literal.
        char [] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x8;
        }
        return c;
    }

    /**
     * Same in-place XOR by index modulo 5 as in the input-stream token, but with this class's own
     * five values; for one-character strings this XOR is applied after the one from scrambleChars.
     */
    private static String unscrambleChars(char[] c) {
        for (int i = 0; i < c.length; i++) {
            switch(i % 5) {
            case 0:
                c[i] ^= 0x5;
                break;
            case 1:
                c[i] ^= 0x6;
                break;
            case 2:
                c[i] ^= 0x60;
                break;
            case 3:
                c[i] ^= 0x10;
                break;
            default:
                c[i] ^= 0x8;
            }
        }
        return new String(c).intern();
    }

}
