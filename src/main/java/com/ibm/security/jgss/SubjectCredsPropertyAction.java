package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the system property that says whether credentials must come
 * from the caller's Subject.
 */
class SubjectCredsPropertyAction implements PrivilegedAction
{
    public Object run()
    {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
