/*
 * Loads a krb5.conf-style file once per process and answers lookups of top-level relations by
 * section. Each line goes into a map of sections, each section mapping relation names to trimmed
 * value text. Nested braces are only counted, so relations inside them are skipped. Later calls
 * read only from that map.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The Kerberos configuration, read from the krb5.conf file named by the
 * system property java.security.krb5.conf, else from /etc/krb5.conf.
 * A missing file gives an empty configuration.
 */
public class Config
{
    private static Config instance;

    /* section name -> (relation name -> value); the first value set wins */
    private final Map<String, Map<String, String>> sections =
        new HashMap<String, Map<String, String>>();

    public static synchronized Config getInstance()
        throws KrbException
    {
        // The property is read only on the first call, so later changes to it or to the file are
        // not seen. synchronized keeps two threads from both parsing.
        if (instance == null) {
            String path = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
            instance = new Config(new File(path));
        }
        return instance;
    }

    private Config(File file)
        throws KrbException
    {
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new KrbException(0, "Cannot read " + file + ": " + e);
        }
    }

    private void parse(BufferedReader in)
        throws IOException
    {
        Map<String, String> section = null;
        int depth = 0;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // Reopening a section name adds to the same map. Entering any section resets the
                // brace depth to 0.
                String name = line.substring(1, line.length() - 1).trim();
                section = sections.get(name);
                if (section == null) {
                    section = new HashMap<String, String>();
                    sections.put(name, section);
                }
                depth = 0;
            } else if (line.endsWith("{")) {
                depth++;
            } else if (line.startsWith("}")) {
                depth--;
            } else if (depth == 0 && section != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                String key = line.substring(0, eq).trim();
                if (!section.containsKey(key)) {
                    section.put(key, line.substring(eq + 1).trim());
                }
            }
        }
    }

    /**
     * The value of a relation in a section, or null.
     */
    public String getDefault(String name, String section)
    {
        Map<String, String> s = sections.get(section);
        return s == null ? null : s.get(name);
    }

    /**
     * The value of a relation as a number, or Integer.MIN_VALUE when it is
     * absent or not a number.
     */
    public int getDefaultIntValue(String name, String section)
    {
        try {
            // An absent relation passes null, which parseInt also rejects with
            // NumberFormatException.
            return Integer.parseInt(getDefault(name, section));
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    public boolean useDNS_Realm()
    {
        String value = getDefault("dns_lookup_realm", "libdefaults");
        // Only true or yes counts, in any letter case; an absent relation means false.
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    public String getDefaultRealm()
        throws KrbException
    {
        String realm = getDefault("default_realm", "libdefaults");
        if (realm == null) {
            throw new KrbException(0, "No default_realm in [libdefaults]");
        }
        return realm;
    }
}
