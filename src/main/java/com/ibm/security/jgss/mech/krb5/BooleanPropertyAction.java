/*
 * Reads a boolean system property inside a privileged action. ReplayCache runs it through
 * AccessController.doPrivileged and, when it returns true, leaves its cleaner thread unstarted.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

class BooleanPropertyAction implements PrivilegedAction {

    private final static String propertyName = decodeString("".toCharArray());
    
    public Object run() {
        // Boolean.getBoolean gives true only when the property exists and equals "true", ignoring
        // case.
        return new Boolean(Boolean.getBoolean(propertyName));
    }

    // Every character is xored with a rotating mask.
    private static String decodeString(char[] crypted) {
        char[] working = crypted;
        int i = 0;
        while (i < working.length) {
            int xorMask;
            switch (i % 5) {
                case 0: xorMask = 79; break;
                case 1: xorMask = 61; break;
                case 2: xorMask = 52; break;
                case 3: xorMask = 33; break;
                default: xorMask = 103;
            }
            // The mask repeats every five characters, so index 7 uses the case 2 mask.
            working[i] = (char) ((int) working[i] ^ xorMask); i++;
        }
        return new String(working).intern();
    }
}
