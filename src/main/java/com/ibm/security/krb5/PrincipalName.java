/*
 * Parses a principal string into components and an optional realm, and prints it back with
 * matching escapes, so toString output parses to an equal name. Equality and hashing rest only on
 * the components and realm, never on the name type.
 */
package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal name: components separated by '/', optionally
 * followed by '@' and the realm. A backslash quotes the next character.
 */
public class PrincipalName
{
    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_HST = 3;

    /** Generic Kerberos error code, given for a malformed name. */
    private static final int KRB_ERR_GENERIC = 60;

    private final int nameType;
    private final String[] nameStrings;
    private final String realm;

    public PrincipalName(String name)
        throws KrbException
    {
        this(name, KRB_NT_UNKNOWN);
    }

    public PrincipalName(String name, int nameType)
        throws KrbException
    {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        String realmPart = null;
        // Example: "host/a.example@R" gives components host and a.example and realm R. After the
        // first '@', both '/' and '@' are plain characters, so "a@b@c" has realm "b@c". A trailing
        // backslash is kept as is.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                part.append(name.charAt(++i));
            } else if (c == '/' && realmPart == null) {
                parts.add(part.toString());
                part.setLength(0);
            } else if (c == '@' && realmPart == null) {
                parts.add(part.toString());
                part.setLength(0);
                realmPart = "";
            } else {
                part.append(c);
            }
        }
        if (realmPart == null) {
            parts.add(part.toString());
        } else {
            realmPart = part.toString();
        }
        // Rejected with code 60: an empty string, an empty component as in "a//b" or "/a", or an
        // empty realm as in "a@".
        if (parts.contains("") || "".equals(realmPart)) {
            throw new KrbException(KRB_ERR_GENERIC, "Malformed principal name: " + name);
        }
        this.nameType = nameType;
        this.nameStrings = parts.toArray(new String[parts.size()]);
        this.realm = realmPart;
    }

    public int getNameType()
    {
        return nameType;
    }

    public String[] getNameStrings()
    {
        // Returns a copy, so callers cannot change this name.
        return nameStrings.clone();
    }

    public String getRealmString()
    {
        return realm;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName) o;
        return Arrays.equals(nameStrings, other.nameStrings)
            && (realm == null ? other.realm == null : realm.equals(other.realm));
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, because toString uses only the components and realm.
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(quote(nameStrings[i]));
        }
        if (realm != null) {
            sb.append('@').append(quote(realm));
        }
        return sb.toString();
    }

    private static String quote(String s)
    {
        // The backslash is doubled first, so the escapes added for '/' and '@' are not doubled
        // again.
        return s.replace("\\", "\\\\").replace("/", "\\/").replace("@", "\\@");
    }
}
