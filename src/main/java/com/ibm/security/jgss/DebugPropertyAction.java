package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the system property that selects the debug categories.
 */
class DebugPropertyAction implements PrivilegedAction
{
    public Object run()
    {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
