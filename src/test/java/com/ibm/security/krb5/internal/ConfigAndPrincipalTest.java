package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import org.junit.Test;

public class ConfigAndPrincipalTest
{
    @Test
    public void readsTheConfiguredFile() throws Exception
    {
        // surefire points java.security.krb5.conf at example/krb5.conf
        Config config = Config.getInstance();
        assertEquals("EXAMPLE.COM", config.getDefaultRealm());
        assertEquals("false", config.getDefault("dns_lookup_realm", "libdefaults"));
        assertFalse(config.useDNS_Realm());
        assertNull(config.getDefault("kdc", "realms")); // inside a block, not a relation
        assertNull(config.getDefault("default_realm", "realms"));
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("default_realm", "libdefaults"));
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("", ""));
    }

    @Test
    public void parsesPrincipalNames() throws Exception
    {
        PrincipalName service = new PrincipalName("HTTP/www.example.com@EXAMPLE.COM",
                                                  PrincipalName.KRB_NT_SRV_HST);
        assertArrayEquals(new String[] {"HTTP", "www.example.com"}, service.getNameStrings());
        assertEquals("EXAMPLE.COM", service.getRealmString());
        assertEquals("HTTP/www.example.com@EXAMPLE.COM", service.toString());
        assertTrue(service.equals(new PrincipalName("HTTP/www.example.com@EXAMPLE.COM")));
        assertFalse(service.equals(new PrincipalName("HTTP/www.example.com")));

        PrincipalName quoted = new PrincipalName("a\\/b\\@c");
        assertArrayEquals(new String[] {"a/b@c"}, quoted.getNameStrings());
        assertNull(quoted.getRealmString());
        assertEquals("a\\/b\\@c", quoted.toString());

        for (String bad : new String[] {"", "a//b@R", "/a", "a@", "@R"}) {
            try {
                new PrincipalName(bad);
                fail(bad);
            } catch (KrbException e) {
                assertEquals(60, e.returnCode());
            }
        }
    }
}
